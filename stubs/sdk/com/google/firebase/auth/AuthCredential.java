// Stand-in for a Firebase Auth credential (see GoogleAuthProvider): here a Google account's ID token.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
