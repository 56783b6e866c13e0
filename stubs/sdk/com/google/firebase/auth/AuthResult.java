// Stand-in for the result of a Firebase sign-in (see FirebaseAuth); the app reads nothing of it.
package com.google.firebase.auth;

public class AuthResult {
}
