/*
 * Process-wide buffer of text messages: add and set append to it, and get returns everything
 * gathered so far as an array and then empties the buffer, so each message is handed out once.
 */
package com.tordefen.application.models;

import java.util.ArrayList;
import java.util.Collections;

public class Messages {

    private static Messages instance;
    private ArrayList<String> messages = new ArrayList<String>();

    public static synchronized Messages getInstance() {
        if (instance == null) {
            instance = new Messages();
        }
        return instance;
    }

    public void add(String message) {
        messages.add(message);
    }

    public void set(String[] _messages) {
        Collections.addAll(messages, _messages);
    }

    public void clear() {
        messages.clear();
    }

    public String[] get() {
        String[] msg = messages.toArray(new String[]{});
        clear();
        return msg;
    }

}
