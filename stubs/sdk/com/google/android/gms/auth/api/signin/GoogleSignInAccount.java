// Stand-in for a Google account signed in with Google Sign-In (see SignInActivity): its id, e-mail,
// name and photo, and an ID token when the sign-in asked for one.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {
    private final String id;
    private final String email;
    private final String displayName;
    private final String photoUrl;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String displayName, String photoUrl, String idToken) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
    }

    /** This account with an ID token for the server of that client id; none when that is null. */
    GoogleSignInAccount forServer(String serverClientId) {
        return new GoogleSignInAccount(id, email, displayName, photoUrl,
                serverClientId == null ? null : serverClientId + ":" + id);
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getIdToken() {
        return idToken;
    }
}
