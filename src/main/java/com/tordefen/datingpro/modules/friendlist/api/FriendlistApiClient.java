/*
 * Each public method appends the user id to a fixed method path and passes it to one shared post
 * helper with empty request parameters. Only getStatuses asks that helper to read flags from the
 * reply. The helper hands an anonymous ApiResponseHandler to the shared ApiClient. It turns any
 * reply errors into the handler's onFailure, and otherwise calls either the no-argument onSuccess
 * or the five-flag one. One lazily made instance serves all callers.
 */
package com.tordefen.datingpro.modules.friendlist.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.friendlist.handlers.FriendlistResponseHandler;

import java.util.ArrayList;
import java.util.Map;

/**
 * The "friendlist/..." server methods: friendship status with a user, and removing, accepting or
 * declining that friendship. The module is not among this build's active modules.
 */
public class FriendlistApiClient {
    private static FriendlistApiClient instance;
    /**
     * Each path ends with a slash, so appending the id gives, for user 42,
     * "friendlist/get_statuses/42".
     */
    private static final String getStatusesMethod = "friendlist/get_statuses/";
    private static final String removeMethod = "friendlist/remove/";
    private static final String acceptMethod = "friendlist/accept/";
    private static final String declineMethod = "friendlist/decline/";

    /**
     * Synchronized so that two threads arriving first at the same time cannot make two instances.
     */
    public static synchronized FriendlistApiClient getInstance() {
        if (instance == null) {
            instance = new FriendlistApiClient();
        }
        return instance;
    }

    /**
     * Friendship flags with the user: friend, request sent, request pending, accepted, declined.
     */
    public void getStatuses(int userId, final FriendlistResponseHandler handler) {
        post(getStatusesMethod + userId, handler, true);
    }

    public void deleteFriend(int userId, final FriendlistResponseHandler handler) {
        post(removeMethod + userId, handler, false);
    }

    public void acceptFriend(int userId, final FriendlistResponseHandler handler) {
        post(acceptMethod + userId, handler, false);
    }

    public void declineFriend(int userId, final FriendlistResponseHandler handler) {
        post(declineMethod + userId, handler, false);
    }

    /**
     * Errors go to handler.onFailure; otherwise the statuses in "data", or no result at all.
     */
    private void post(String method, final FriendlistResponseHandler handler, final boolean statuses) {
        // The user id travels in the path, so the parameters stay empty.
        ApiClient.getInstance().post(method, new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // A reply carrying errors is routed to this handler's own onFailure, so the caller
                // gets only onFailure. The return skips the superclass onSuccess, since onFailure
                // calls the superclass onFailure itself.
                if (!errors.isEmpty()) {
                    onFailure(data, errors, warnings);
                    return;
                }
                if (!statuses) {
                    handler.onSuccess();
                } else if (data.get("data") instanceof LinkedTreeMap) {
                    Map<String, Object> flags = (Map<String, Object>) data.get("data");
                    // The argument order is friend, request, pending, accept, declined, matching
                    // the flag keys of the reply.
                    handler.onSuccess(Utils.toBoolean(flags.get("friend")), Utils.toBoolean(flags.get("request")),
                            Utils.toBoolean(flags.get("pending")), Utils.toBoolean(flags.get("accept")),
                            Utils.toBoolean(flags.get("declined")));
                } else {
                    handler.onFailure(Base.getApiError());
                }
                // Reached on every path that passed the error check, including the generic-error
                // branch.
                super.onSuccess(data, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // ApiMessage.texts turns the error messages into the plain strings the handler
                // takes.
                handler.onFailure(ApiMessage.texts(errors));
                super.onFailure(data, errors, warnings);
            }
        });
    }
}
