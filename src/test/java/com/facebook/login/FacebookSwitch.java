package com.facebook.login;

import org.json.JSONObject;

/**
 * Test-side switch of the Facebook SDK stand-in (stubs/sdk): names the account, by its Graph
 * profile, that its sign-in screen signs in, or with null lets it cancel again. Main code has no
 * way to it.
 */
public class FacebookSwitch {
    public static void signInNext(JSONObject profile) {
        SignInActivity.nextProfile = profile;
    }
}
