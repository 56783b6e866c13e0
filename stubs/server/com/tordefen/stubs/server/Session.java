// Part of the stand-in for the dating site's backend (see BackendServer): what a token stands
// for, a guest (user 0) or a user, and the language chosen.
package com.tordefen.stubs.server;

public class Session {
    public final String token;
    public int userId;
    public String languageId;

    Session(String token, int userId, String languageId) {
        this.token = token;
        this.userId = userId;
        this.languageId = languageId;
    }
}
