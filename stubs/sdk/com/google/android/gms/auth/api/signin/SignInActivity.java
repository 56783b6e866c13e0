// Stand-in for Google Sign-In's account chooser (see GoogleSignIn and GoogleSignInApi): no Google
// account can sign in here, so as shipped it answers at once with a cancelled sign-in. Only test
// code may name the account that signs in next, through the package-private field below (see the
// README).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    private static final String EXTRA_ACCOUNT = "account";

    /** The account that signs in; null as shipped. */
    static GoogleSignInAccount nextAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (nextAccount == null) {
            setResult(RESULT_CANCELED);
        } else {
            String serverClientId = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, nextAccount.forServer(serverClientId)));
        }
        finish();
    }

    /** The account signed in, or null when the sign-in was cancelled. */
    static GoogleSignInAccount accountIn(Intent data) {
        return data == null ? null : (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
    }
}
