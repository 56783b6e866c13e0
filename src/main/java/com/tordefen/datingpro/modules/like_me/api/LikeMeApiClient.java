package com.tordefen.datingpro.modules.like_me.api;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.like_me.handlers.LikeMeResponseHandler;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

/**
 * Wraps the shared ApiClient for the "like_me/..." server methods: the users to rate, a like
 * (which answers whether it made a match) and the pages of matches.
 */
public class LikeMeApiClient {
    private static final String getUsersMethod = "like_me/get_users",
            likeMethod = "like_me/like",
            matchesMethod = "like_me/matches";

    private static LikeMeApiClient instance;

    public static synchronized LikeMeApiClient getInstance() {
        if (instance == null) {
            instance = new LikeMeApiClient();
        }
        return instance;
    }

    /**
     * Users not rated yet, as {data:{users:[...]}}. refresh is true when the user reloads the
     * empty stack.
     */
    public void getUsers(Boolean refresh, final LikeMeResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("refresh", refresh ? 1 : 0);

        post(getUsersMethod, params, handler, new DataHandler() {
            @Override
            public void onData(Map<String, Object> data) {
                handler.onSuccess(users(data));
            }
        });
    }

    /**
     * Likes the user; {data:{match:bool}} tells whether that user liked the current one too.
     */
    public void likeUser(User user, final LikeMeResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("user_id", user.getId());

        post(likeMethod, params, handler, new DataHandler() {
            @Override
            public void onData(Map<String, Object> data) {
                handler.onSuccess(Utils.toBoolean(data.get("match")));
            }
        });
    }

    /**
     * One page (1-based) of matches with the total: {data:{users:[...], page_data:{total_rows:N}}}.
     */
    public void getMatches(int page, final LikeMeResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("page", page);

        post(matchesMethod, params, handler, new DataHandler() {
            @Override
            public void onData(Map<String, Object> data) {
                Map<String, Object> pageData = Utils.getMapItem(data, "page_data");
                handler.onSuccess(users(data), pageData == null ? 0 : Utils.toInt(pageData.get("total_rows")));
            }
        });
    }

    private interface DataHandler {
        void onData(Map<String, Object> data);
    }

    /**
     * Posts the request; messages under errors go to onFailure, a reply without a data map gives
     * the generic API error, and the data map goes to onData.
     */
    private void post(String method, RequestParams params, final LikeMeResponseHandler handler, final DataHandler dataHandler) {
        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                Map<String, Object> data = Utils.getMapItem(response, "data");
                if (!errors.isEmpty()) {
                    handler.onFailure(ApiMessage.texts(errors));
                } else if (data == null) {
                    handler.onFailure(Base.getApiError());
                } else {
                    dataHandler.onData(data);
                }
                super.onSuccess(response, errors, infos);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                handler.onFailure(ApiMessage.texts(errors));
                super.onFailure(response, errors, infos);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static User[] users(Map<String, Object> data) {
        ArrayList<User> users = new ArrayList<>();
        if (data.get("users") instanceof ArrayList) {
            for (Map<String, Object> userData : (ArrayList<Map<String, Object>>) data.get("users")) {
                users.add(new User().load(userData));
            }
        }
        return users.toArray(new User[users.size()]);
    }
}
