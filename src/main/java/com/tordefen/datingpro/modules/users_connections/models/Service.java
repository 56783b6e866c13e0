/*
 * Holds one external account's credentials: service GID, OAuth token and secret, expiry date and
 * the service-side user id. Each setter returns the same object so calls can be chained, as
 * UsersConnections.register does when it fills the object from a Bundle.
 */
package com.tordefen.datingpro.modules.users_connections.models;

import java.util.Date;

public class Service {

    private String gid;
    private String token;
    private String tokenSecret;
    /**
     * Expiry of the token; register sets it, but the API client does not send it.
     */
    private Date expired;
    private String userId;

    public String getGID() {
        return gid;
    }

    public Service setGID(String newGid) {
        gid = newGid;
        return this;
    }

    public String getToken() {
        return token;
    }

    public Service setToken(String newToken) {
        token = newToken;
        return this;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public Service setTokenSecret(String newTokenSecret) {
        tokenSecret = newTokenSecret;
        return this;
    }

    public Date getDateExpired() {
        return expired;
    }

    public Service setDateExpired(Date newDateExpired) {
        expired = newDateExpired;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public Service setUserId(String newUserId) {
        userId = newUserId;
        return this;
    }

}
