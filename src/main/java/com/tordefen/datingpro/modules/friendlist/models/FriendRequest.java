/*
 * Parses friend notification entries from API maps into an object with public fields, and picks
 * the newest entry from a list.
 */
package com.tordefen.datingpro.modules.friendlist.models;

import com.tordefen.api.models.IApiResponseParser;

import java.util.ArrayList;
import java.util.Map;

public class FriendRequest implements IApiResponseParser {

    public String title;
    public String text;
    public int id;
    public boolean notified;
    public String comment;
    public int userId;
    public String userName;
    public String userIcon;
    public String userLink;

    /**
     * Returns the entry with the largest numeric id, or null when the list is empty or no id is
     * above zero; with ids 3, 7 and 5 the loop keeps index 1, and a tie keeps the earlier entry.
     */
    public static FriendRequest getLastRequest(ArrayList<Map<String, Object>> requests) {
        int key = -1;
        int maxValue = 0;
        int currentValue = 0;
        int index = 0;

        for (Map<String, Object> message : requests) {
            // Each id must be a String holding an integer, or the cast or the parse throws.
            currentValue = Integer.parseInt((String) message.get("id"));

            if (currentValue > maxValue) {
                maxValue = currentValue;
                key = index;
            }

            index++;
        }

        if (key < 0) {
            return null;
        } else {
            return new FriendRequest().fromApiResponse(requests.get(key));
        }
    }

    @Override
    public FriendRequest fromApiResponse(Map<String, Object> data) {
        // Every key is required, since a missing one makes toString or the String cast fail; a
        // notified value of "0" becomes false and any other integer becomes true.
        this.title = data.get("title").toString();
        this.text = data.get("text").toString();
        this.id = Integer.valueOf((String) data.get("id"));
        this.notified = Integer.valueOf((String) data.get("notified")) != 0;
        this.comment = data.get("comment").toString();
        this.userId = Integer.valueOf((String) data.get("user_id"));
        this.userName = data.get("user_name").toString();
        this.userIcon = data.get("user_icon").toString();
        this.userLink = data.get("user_link").toString();
        return this;
    }

}
