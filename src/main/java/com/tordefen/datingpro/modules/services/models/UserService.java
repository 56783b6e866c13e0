/*
 * Represents one service owned by the current user, built from a single response map by load(),
 * which ServicesApiClient.getMyServices calls for each entry. load sets a field only when its key
 * is present, so absent keys leave a field at its previous or default value. Date strings are
 * parsed with this instance's own format; a string that fails to parse is reported and leaves that
 * date unset without stopping the load. Setters return this for chaining.
 */
package com.tordefen.datingpro.modules.services.models;

import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class UserService
{
    private int id;

    private String gid;

    private Date created, modified, expired;

    private String name;

    private String description;

    private boolean active;

    /**
     * Held per instance, so parsing never touches a format shared with other UserService objects.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public int getId() { return id; }

    public UserService setId(int id)
    {
        this.id = id;

        return this;
    }

    public Date getDateCreated() { return created; }

    public UserService setDateCreated(Date date)
    {
        this.created = date;

        return this;
    }

    public Date getDateModified() { return modified; }

    public UserService setDateModified(Date date)
    {
        this.modified = date;

        return this;
    }

    public Date getDateExpired() { return expired; }

    public UserService setDateExpired(Date date)
    {
        this.expired = date;

        return this;
    }

    public String getGid() { return gid; }

    public UserService setGid(String gid)
    {
        this.gid = gid;

        return this;
    }

    public String getName() { return name; }

    public UserService setName(String name)
    {
        this.name = name;

        return this;
    }

    public String getDescription() { return description; }

    public UserService setDescription(String description)
    {
        this.description = description;

        return this;
    }

    public boolean isActive() { return active; }

    public UserService setActive(boolean active)
    {
        this.active = active;

        return this;
    }

    /**
     * Fills this object in place and returns it. A null map throws NullPointerException, which
     * getMyServices catches and reports before skipping the entry.
     */
    public UserService load(Map<String, Object> data) throws Exception
    {
        if (data.containsKey("id"))
        {
            this.setId(Utils.toInt(data.get("id")));
        }

        if (data.containsKey("date_created"))
        {
            try
            {
                this.setDateCreated(dateFormat.parse(Utils.toString(data.get("date_created"))));
            }
            catch (Exception e)
            {
                Base.reportCrash(e);
            }
        }

        if (data.containsKey("date_modified"))
        {
            try
            {
                this.setDateModified(dateFormat.parse(Utils.toString(data.get("date_modified"))));
            }
            catch (Exception e)
            {
                Base.reportCrash(e);
            }
        }

        // The server key "date_expires" feeds the expired date.
        if (data.containsKey("date_expires"))
        {
            try
            {
                this.setDateExpired(dateFormat.parse(Utils.toString(data.get("date_expires"))));
            }
            catch (Exception e)
            {
                Base.reportCrash(e);
            }
        }

        // The gid is read from "service_gid", the gid activateService sends back.
        if (data.containsKey("service_gid"))
        {
            this.setGid(Utils.toString(data.get("service_gid")));
        }

        if (data.containsKey("name"))
        {
            this.setName(Utils.toString(data.get("name")));
        }

        if (data.containsKey("description"))
        {
            this.setDescription(Utils.toString(data.get("description")));
        }

        if (data.containsKey("is_active"))
        {
            this.setActive(Utils.toBoolean(data.get("is_active")));
        }

        return this;
    }
}
