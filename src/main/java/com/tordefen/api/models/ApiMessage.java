package com.tordefen.api.models;

import java.util.List;

/**
 * One message of an API reply: its name (a field or an index) and its text.
 */
public class ApiMessage {
    private final String name;
    private final String text;

    public ApiMessage(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    /** The texts of the messages, in order. */
    public static String[] texts(List<ApiMessage> messages) {
        String[] texts = new String[messages.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = messages.get(i).getText();
        }
        return texts;
    }
}
