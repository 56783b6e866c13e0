/*
 * Describes a backend poll named friend_responses that asks the friendlist model for accept
 * notifications and turns the newest returned entry into a notification.
 */
package com.tordefen.datingpro.modules.friendlist.models;

import com.tordefen.application.models.Notifications;
import com.tordefen.backend.models.ARequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FriendlistBackendResponse extends ARequest {

    @Override
    public Map<String, Object> getData() {
        // Each call returns a fresh map built by an anonymous HashMap subclass with an instance
        // initializer.
        return new HashMap<String, Object>() {{
            put("module", "friendlist");
            put("model", "friendlist_model");
            put("method", "get_accept_notifications");
        }};
    }

    @Override
    public String getName() {
        return "friend_responses";
    }

    @Override
    public void handler(Map<String, Object> response) {
        if (!response.containsKey("friends")) {
            return;
        }

        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) response.get("friends");

        if (list.size() == 0) {
            return;
        }

        // Entries are parsed as FriendRequest, so each one needs every key fromApiResponse reads;
        // an absent or empty list, or no id above zero, leaves nothing pushed.
        FriendRequest friendRequest = FriendRequest.getLastRequest(list);

        if (friendRequest == null) {
            return;
        }

        Notifications.getInstance().push(
            friendRequest.title,
            this.getName(),
            friendRequest.id
        );
    }

}
