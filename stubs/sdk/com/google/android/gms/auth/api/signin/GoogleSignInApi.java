// Stand-in for Google Sign-In's API: no Google account is signed in here, so signing out has
// nothing to do.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public void signOut(GoogleApiClient client) {
    }
}
