/*
 * Package-private static helpers that run a FriendlistApiClient call and pass its result on to a
 * GeneralResponseHandler. Each method wraps the caller's handler in an anonymous
 * FriendlistResponseHandler that overrides only the callback shape its call produces. Any other
 * success overload the client invokes falls through to the base class's empty body and never
 * reaches the caller. Failures forward the error array unchanged.
 */
package com.tordefen.datingpro.modules.friendlist.models;

import com.tordefen.application.handlers.GeneralResponseHandler;
import com.tordefen.datingpro.modules.friendlist.api.FriendlistApiClient;
import com.tordefen.datingpro.modules.friendlist.handlers.FriendlistResponseHandler;

class Friendlist {

    public static void getStatus(int targetUserId, final GeneralResponseHandler handler) {
        FriendlistApiClient.getInstance().getStatuses(targetUserId, new FriendlistResponseHandler() {
            @Override
            public void onSuccess(boolean friend, boolean request, boolean pending, boolean accept, boolean declined) {
                // The five flags are packed by position, so readers must index them as 0 friend, 1
                // request, 2 pending, 3 accept and 4 declined.
                handler.onSuccess(new boolean[] {
                    friend,
                    request,
                    pending,
                    accept,
                    declined
                });
            }

            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }

    public static void delete(int targetUserId, final GeneralResponseHandler handler) {
        FriendlistApiClient.getInstance().deleteFriend(targetUserId, new FriendlistResponseHandler() {
            @Override
            public void onSuccess() {
                handler.onSuccess();
            }

            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }

    public static void accept(int targetUserId, final GeneralResponseHandler handler) {
        FriendlistApiClient.getInstance().acceptFriend(targetUserId, new FriendlistResponseHandler() {
            @Override
            public void onSuccess() {
                handler.onSuccess();
            }

            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }

    public static void decline(int targetUserId, final GeneralResponseHandler handler) {
        FriendlistApiClient.getInstance().declineFriend(targetUserId, new FriendlistResponseHandler() {
            @Override
            public void onSuccess() {
                handler.onSuccess();
            }

            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }
}
