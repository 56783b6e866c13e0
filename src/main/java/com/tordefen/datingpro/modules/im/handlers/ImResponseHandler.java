/*
 * Empty callback base for instant-messaging calls: every success and failure method does nothing,
 * so a subclass overrides only the results it needs and ignores the rest.
 */
package com.tordefen.datingpro.modules.im.handlers;

import com.tordefen.datingpro.modules.im.models.ChatMessage;
import com.tordefen.datingpro.modules.im.models.Contact;
import com.tordefen.datingpro.modules.im.models.ImStatus;

public class ImResponseHandler {

    public void onSuccess(Contact[] contacts, ImStatus imStatus) {}

    public void onSuccess(ChatMessage[] chatMessages, ImStatus imStatus) {}

    public void onSuccess(String[] chatMessages) {}

    public void onSuccess(ImStatus imStatus) {}

    public void onSuccess() {}

    public void onFailure(String[] errors) {}
}
