// Stand-in for the Google Sign-In client (see GoogleSignIn): opens the stand-in's sign-in screen,
// asking for an ID token when the options do.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInActivity.class).putExtra(SignInActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }
}
