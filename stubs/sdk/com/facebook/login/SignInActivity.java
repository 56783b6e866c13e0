// Stand-in for the Facebook SDK's sign-in screen (see LoginManager): no Facebook account can sign
// in here, so as shipped it answers at once with a cancelled sign-in. Only test code may name the
// account that signs in next, by its Graph profile (id, first_name, last_name, email, ...),
// through the package-private field below (see the README).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends Activity {
    private static final String EXTRA_PROFILE = "profile";

    /** The profile of the account that signs in; null as shipped. */
    static JSONObject nextProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (nextProfile == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PROFILE, nextProfile.toString()));
        }
        finish();
    }

    /** The profile of the account signed in, or null when the sign-in was cancelled. */
    static JSONObject profileIn(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_PROFILE) == null) {
            return null;
        }
        try {
            return new JSONObject(data.getStringExtra(EXTRA_PROFILE));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
