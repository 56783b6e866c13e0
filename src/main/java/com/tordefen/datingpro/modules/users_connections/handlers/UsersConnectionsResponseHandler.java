/*
 * Callback base for social login and registration results; every method is an empty default to
 * override.
 */
package com.tordefen.datingpro.modules.users_connections.handlers;

public class UsersConnectionsResponseHandler {

    public void onLogin() {
    }

    public void onRegister() {
    }

    public void onSuccess() {

    }

    public void onFailure(String[] errors) {
    }

}
