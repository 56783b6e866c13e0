// Stand-in for the user signed in to Firebase (see FirebaseAuth); the app reads nothing of it.
package com.google.firebase.auth;

public class FirebaseUser {
}
