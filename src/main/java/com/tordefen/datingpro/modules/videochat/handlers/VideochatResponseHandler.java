package com.tordefen.datingpro.modules.videochat.handlers;

import com.tordefen.backend.handlers.BackendResponseHandler;

/**
 * Callback of a video chat command: the chat map of the reply, then the plain onSuccess. Every
 * callback is empty, so a subclass overrides only the ones it needs.
 */
public class VideochatResponseHandler extends BackendResponseHandler {
}
