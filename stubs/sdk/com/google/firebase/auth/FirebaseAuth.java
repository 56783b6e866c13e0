// Stand-in for Firebase Auth, a sign-in service that can't be had here: a Google credential signs
// in when it carries an ID token, which the Google Sign-In stand-in issues to an account it signed
// in with an ID token asked for; else the sign-in fails. The user stays signed in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null) {
            return new Task<>(null, new IllegalArgumentException("The credential has no ID token"));
        }
        currentUser = new FirebaseUser();
        return new Task<>(new AuthResult(), null);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
