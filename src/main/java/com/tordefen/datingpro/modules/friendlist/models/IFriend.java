/*
 * Read-only contract shared by Friend and Request, exposing the fields their load methods fill
 * from API maps.
 */
package com.tordefen.datingpro.modules.friendlist.models;

import com.tordefen.datingpro.modules.users.models.User;

import java.util.Date;

/**
 * Class base interface.
 */
public interface IFriend {

    public int getId();

    public Date getDateCreated();

    public Date getDateModified();

    public String getComment();

    public boolean getStatus();

    public boolean getNotified();

    public User getUser();

}
