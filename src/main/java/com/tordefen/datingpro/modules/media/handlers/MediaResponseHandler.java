/*
 * Callback base for media requests; every method does nothing unless overridden, so callers
 * override only the forms they use.
 */
package com.tordefen.datingpro.modules.media.handlers;

import com.tordefen.datingpro.modules.media.models.Media;

public class MediaResponseHandler {

    public void onSuccess(Media[] medias) {}
    public void onSuccess(Media[] medias, int totalCount) {}
    public void onSuccess() {}
    public void onSuccess(String[] messages) {}
    public void onFailure(String[] errors) {}
}
