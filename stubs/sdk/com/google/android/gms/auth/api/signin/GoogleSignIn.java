// Stand-in for Google Sign-In, a sign-in service that can't be had here: the client opens the
// stand-in's sign-in screen (SignInActivity), whose answer becomes a finished task with the
// account, or failed with an ApiException when the sign-in was cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = SignInActivity.accountIn(data);
        return new Task<>(account, account == null ? new ApiException("The sign-in was cancelled") : null);
    }
}
