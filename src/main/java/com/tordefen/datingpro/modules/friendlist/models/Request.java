/*
 * Holds one friend request parsed from an API map, with the same fields and parsing rules as
 * Friend. load copies each present key through chained setters and turns nested user data into a
 * User, and the getters expose the values through IFriend. Keys that are absent leave their field
 * at its current value.
 */
package com.tordefen.datingpro.modules.friendlist.models;

import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Request implements IFriend {
    /**
     * Kept per object and shared by both date keys; the text must match year-month-day and 24-hour
     * time with seconds, read in the default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private int id;
    private Date dateCreated;
    private Date dateModified;
    private String comment;
    private boolean status;
    private boolean notified;
    private User user;

    @Override
    public int getId() {
        return id;
    }

    public Request setId(int id) {
        this.id = id;
        return this;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    public Request setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
        return this;
    }

    @Override
    public Date getDateModified() {
        return dateModified;
    }

    public Request setDateModified(Date dateModified) {
        this.dateModified = dateModified;
        return this;
    }

    @Override
    public String getComment() {
        return comment;
    }

    public Request setComment(String comment) {
        this.comment = comment;
        return this;
    }

    @Override
    public boolean getStatus() {
        return status;
    }

    public Request setStatus(boolean status) {
        this.status = status;
        return this;
    }

    @Override
    public boolean getNotified() {
        return notified;
    }

    public Request setNotified(boolean notified) {
        this.notified = notified;
        return this;
    }

    @Override
    public User getUser() {
        return user;
    }

    public Request setUser(User user) {
        this.user = user;
        return this;
    }

    /**
     * Returns this so parsing can be chained; on a fresh object an empty map leaves id zero, the
     * dates, comment and user null, and both flags false.
     */
    public Request load(Map<String, Object> userData) {
        // Load user
        if (userData.containsKey("user")) {
            // A user value that is not a map throws ClassCastException here, before id or any
            // other key is read.
            setUser(new User().load((Map<String, Object>) userData.get("user")));
        }

        if (userData.containsKey("id")) {
            setId(Utils.toInt(userData.get("id")));
        }

        if (userData.containsKey("date_add")) {
            try {
                setDateCreated(dateFormat.parse(Utils.toString(userData.get("date_add"))));
            } catch (ParseException ex) {
                Base.reportCrash(ex);
            }
        }

        if (userData.containsKey("date_update")) {
            try {
                setDateModified(dateFormat.parse(Utils.toString(userData.get("date_update"))));
            } catch (ParseException ex) {
                Base.reportCrash(ex);
            }
        }

        if (userData.containsKey("comment")) {
            setComment(Utils.toString(userData.get("comment")));
        }

        if (userData.containsKey("status")) {
            setStatus(Utils.toBoolean(userData.get("status")));
        }

        if (userData.containsKey("notified")) {
            setNotified(Utils.toBoolean(userData.get("notified")));
        }

        return this;
    }
}
