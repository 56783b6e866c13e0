/*
 * Wraps three server methods around one private post helper, which sends the ApiClient request and
 * reads the reply for a UsersResponseHandler. The list flag chooses how a good reply is read:
 * getList needs a data map with users and page_data, while add and remove only signal success.
 * Error messages inside a delivered reply are routed into the same onFailure that the client calls
 * for failed requests, so the handler gets error texts the same way in both cases. The instance
 * holds no state beyond the method names, and getInstance creates it lazily under a lock.
 */
package com.tordefen.datingpro.modules.blacklist.api;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The "blacklist/..." server methods: one page of the users the current user has blocked,
 * blocking a user and unblocking some. The code named no paths for them; these are this build's,
 * the same in the backend replacement.
 */
public class BlacklistApiClient {
    private static final String listMethod = "blacklist/get_list",
            addMethod = "blacklist/add",
            removeMethod = "blacklist/remove";

    private static BlacklistApiClient instance;

    /**
     * Synchronized so that two threads can't each create an instance.
     */
    public static synchronized BlacklistApiClient getInstance() {
        if (instance == null) {
            instance = new BlacklistApiClient();
        }
        return instance;
    }

    /**
     * One page (1-based) of blocked users with the total: {data:{users:[...], page_data:{total_rows:N}}}
     * goes to handler.onSuccess(User[], total).
     */
    public void getList(int page, UsersResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Sent as given; the caller counts pages from 1.
        params.put("page", page);
        post(listMethod, params, handler, true);
    }

    public void add(int userId, UsersResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The single user to block, sent as id.
        params.put("id", userId);
        post(addMethod, params, handler, false);
    }

    public void remove(Integer[] ids, UsersResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The ids are copied into an ArrayList and put into RequestParams as one list value.
        params.put("ids", new ArrayList<>(Arrays.asList(ids)));
        post(removeMethod, params, handler, false);
    }

    /**
     * Errors go to handler.onFailure; otherwise the list's users and total, or onSuccess() for a
     * change.
     */
    @SuppressWarnings("unchecked")
    private void post(String method, RequestParams params, final UsersResponseHandler handler, final boolean list) {
        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                // Read before the error check but used only on the list path; a null result is
                // handled below.
                Map<String, Object> data = Utils.getMapItem(response, "data");
                if (!errors.isEmpty()) {
                    // Calls this handler's own onFailure, which passes the texts on and runs
                    // super.onFailure; the return skips super.onSuccess.
                    onFailure(response, errors, infos);
                    return;
                }
                if (!list) {
                    // Add and remove ignore data, so a change succeeds on any reply without
                    // errors.
                    handler.onSuccess();
                } else if (data == null) {
                    // A list reply without a data map gets the generic API error.
                    handler.onFailure(Base.getApiError());
                } else {
                    ArrayList<User> users = new ArrayList<>();
                    // A missing or non-list users value gives an empty page rather than a failure;
                    // each entry is read by User.load.
                    if (data.get("users") instanceof ArrayList) {
                        for (Map<String, Object> userData : (ArrayList<Map<String, Object>>) data.get("users")) {
                            users.add(new User().load(userData));
                        }
                    }
                    Map<String, Object> pageData = Utils.getMapItem(data, "page_data");
                    // Without page_data the total is 0. For example, two users with total_rows 12
                    // give onSuccess a two-element array and 12.
                    handler.onSuccess(users.toArray(new User[users.size()]), pageData == null ? 0 : Utils.toInt(pageData.get("total_rows")));
                }
                super.onSuccess(response, errors, infos);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                // Only the error texts are passed on; the response and infos are dropped.
                handler.onFailure(ApiMessage.texts(errors));
                super.onFailure(response, errors, infos);
            }
        });
    }
}
