// Stand-in for Google Sign-In's API of the Play services client: the sign-in opens the stand-in's
// sign-in screen (SignInActivity) and reads the account from its answer. No Google session is
// kept, so signing out has nothing to do.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(SignInActivity.accountIn(data));
    }

    public void signOut(GoogleApiClient client) {
    }
}
