/*
 * Callback base class for friend list API calls: every overload has an empty body, so a caller
 * subclasses it and overrides only the success shape its request delivers, plus onFailure.
 */
package com.tordefen.datingpro.modules.friendlist.handlers;

import com.tordefen.datingpro.modules.friendlist.models.Friend;
import com.tordefen.datingpro.modules.friendlist.models.Request;

public class FriendlistResponseHandler {
    public void onSuccess() {}
    public void onSuccess(int total) {}
    public void onSuccess(boolean friend, boolean request, boolean pending, boolean accept, boolean declined) {}
    public void onSuccess(Friend[] friends) {}
    public void onSuccess(Friend[] friends, int total) {}
    public void onSuccess(Request[] requests) {}
    public void onSuccess(Request[] requests, int total) {}

    public void onFailure(String[] errors) {}
}
