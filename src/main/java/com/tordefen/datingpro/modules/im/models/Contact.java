/*
 * Holds one conversation partner for the contact list: online status, unread count, last change
 * time and the other user. load fills it from a map of response data, and setUser also copies that
 * user's name into the name field. All state sits in public fields, so callers can read or write
 * them directly as well as through the setters.
 */
package com.tordefen.datingpro.modules.im.models;

import android.graphics.Bitmap;

import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Contact {
    /**
     * Per-instance formatter that only load uses, to parse "date_update".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public User user;
    public boolean siteStatus;
    public Date modified;
    public int unreadCount;

    public String lastMessage;
    public String name;
    public String messageDirection;
    public Bitmap  lastMessageIcon;

    /**
     * modified is not set here, so it stays null until load parses a date or setDateModified is
     * called.
     */
    public Contact() {
        this.user = null;
        this.siteStatus = false;
        this.unreadCount = 0;
        this.lastMessage = "";
        this.name = "";
        this.messageDirection = "";
        this.lastMessageIcon = null;
    }

    public User getUser() {
        return this.user;
    }

    /**
     * Calls getName on the argument, so a null user throws instead of clearing the contact.
     */
    public Contact setUser(User user) {
        this.user = user;
        this.name = user.getName();

        return this;
    }

    public void setLastMessage(String text) {
        this.lastMessage = text;
    }

    public boolean isOnline() {
        return this.siteStatus;
    }

    public boolean isOffline() {
        return !this.siteStatus;
    }

    public Contact setStatus(boolean status) {
        this.siteStatus = status;

        return this;
    }

    public Date getDateModified() {
        return this.modified;
    }

    public Contact setDateModified(Date date) {
        this.modified = date;

        return this;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public Contact setUnreadCount(int count) {
        this.unreadCount = count;

        return this;
    }

    /**
     * Each key is optional and leaves the current value when absent. A date that does not parse is
     * reported and leaves modified unchanged.
     */
    public Contact load(Map<String, Object> data) {
        if(data.containsKey("site_status")) {
            setStatus(Utils.toBoolean(data.get("site_status")));
        }

        if(data.containsKey("count_new")) {
            setUnreadCount(Utils.toInt(data.get("count_new")));
        }

        if(data.containsKey("date_update")) {

            try {
                setDateModified(this.dateFormat.parse(Utils.toString(data.get("date_update"))));
            } catch (ParseException e) {
                Base.reportCrash(e);
            }

        }

        if(data.containsKey("contact_user")) {
            // The nested value is cast to a map without a check; setUser then takes the display
            // name from the loaded user.
            setUser(new User().load((Map<String, Object>) data.get("contact_user")));
        }

        return this;
    }


}
