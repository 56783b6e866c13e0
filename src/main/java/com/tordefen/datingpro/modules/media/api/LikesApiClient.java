/*
 * Sends like and unlike requests for a media item through the shared ApiClient and turns each
 * server reply into calls on a LikesResponseHandler. Both operations post to the same endpoint and
 * differ only in the action field. A reply that arrives as a success but carries error messages is
 * reported to the caller as a failure, with the message texts collected into a string array. After
 * the caller's handler runs, each callback is also passed on to the base response handler.
 */
package com.tordefen.datingpro.modules.media.api;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.datingpro.modules.media.handlers.LikesResponseHandler;

import java.util.ArrayList;
import java.util.Map;

public class LikesApiClient {

    /**
     * Endpoint path shared by like and unlike; the two requests differ only in their action
     * parameter.
     */
    private static final String likeMethod = "likes/like";
    private static LikesApiClient instance;

    /**
     * Creates the single client on first call; synchronized so concurrent first calls cannot
     * create two instances.
     */
    public static synchronized LikesApiClient getInstance() {
        if (instance == null) {
            instance = new LikesApiClient();
        }

        return instance;
    }

    /**
     * Posts like_id with action "like". Each reply callback ends in exactly one of onSuccess() or
     * onFailure(String[]) on the handler.
     */
    public void like(String likeId, final LikesResponseHandler handler) {
        RequestParams reqParams = new RequestParams();
        reqParams.put("like_id", likeId);
        reqParams.put("action", "like");

        ApiClient.getInstance().post(likeMethod, reqParams, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> successMessages) {
                // A transport-level success can still carry server errors, so a non-empty
                // errorMessages list goes to onFailure instead of onSuccess.
                if (!errorMessages.isEmpty()) {
                    ArrayList<String> errorStrings = new ArrayList<>();
                    for (ApiMessage error : errorMessages) {
                        errorStrings.add(error.getText());
                    }

                    handler.onFailure(errorStrings.toArray(new String[errorStrings.size()]));
                    errorStrings.clear();
                } else {
                    handler.onSuccess();
                }

                // Forwarded to the base handler only after the module handler has been notified.
                super.onSuccess(data, errorMessages, successMessages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> successMessages) {
                ArrayList<String> errorStrings = new ArrayList<>();
                for (ApiMessage error : errorMessages) {
                    errorStrings.add(error.getText());
                }

                // Error texts are passed on even when the list is empty, in which case the handler
                // receives an empty array.
                handler.onFailure(errorStrings.toArray(new String[errorStrings.size()]));
                super.onFailure(data, errorMessages, successMessages);
            }
        });
    }

    public void unlike(String likeId, final LikesResponseHandler handler) {
        RequestParams reqParams = new RequestParams();
        reqParams.put("like_id", likeId);
        // Same request as like except for this action value; reply handling mirrors like.
        reqParams.put("action", "unlike");

        ApiClient.getInstance().post(likeMethod, reqParams, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> successMessages) {
                if (!errorMessages.isEmpty()) {
                    ArrayList<String> errorStrings = new ArrayList<>();
                    for (ApiMessage error : errorMessages) {
                        errorStrings.add(error.getText());
                    }

                    handler.onFailure(errorStrings.toArray(new String[errorStrings.size()]));
                    errorStrings.clear();
                } else {
                    handler.onSuccess();
                }

                super.onSuccess(data, errorMessages, successMessages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> successMessages) {
                ArrayList<String> errorStrings = new ArrayList<>();
                for (ApiMessage error : errorMessages) {
                    errorStrings.add(error.getText());
                }

                handler.onFailure(errorStrings.toArray(new String[errorStrings.size()]));
                super.onFailure(data, errorMessages, successMessages);
            }
        });
    }
}
