package com.google.android.gms.auth.api.signin;

/**
 * Test-side switch of the Google Sign-In stand-in (stubs/sdk): names the account that its sign-in
 * screen signs in, or with a null id lets it cancel again. Main code has no way to it.
 */
public class GoogleSwitch {
    public static void signInNext(String id, String email, String displayName) {
        SignInActivity.nextAccount = id == null ? null : new GoogleSignInAccount(id, email, displayName, null, null);
    }
}
