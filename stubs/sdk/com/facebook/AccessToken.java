// Stand-in for the Facebook SDK's access token (see com.facebook.login.LoginManager): issued for
// the account signed in on the stand-in's sign-in screen, whose profile the Graph request reads.
package com.facebook;

import org.json.JSONObject;

import java.util.Date;
import java.util.UUID;

public class AccessToken {
    private static final long LIFETIME = 60L * 24 * 60 * 60 * 1000;

    final JSONObject profile;
    private final String token = UUID.randomUUID().toString();
    private final Date expires = new Date(System.currentTimeMillis() + LIFETIME);

    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public String getUserId() {
        return profile.optString("id");
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }
}
