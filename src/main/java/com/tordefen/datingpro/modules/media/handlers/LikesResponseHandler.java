/*
 * Callback base for like actions; each method is an empty default meant to be overridden.
 */
package com.tordefen.datingpro.modules.media.handlers;

public class LikesResponseHandler {

    public void onSuccess(String[] messages) {}
    public void onSuccess() {}
    public void onFailure(String[] errors) {}
}
