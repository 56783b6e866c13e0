package com.tordefen.api.models;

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
}
