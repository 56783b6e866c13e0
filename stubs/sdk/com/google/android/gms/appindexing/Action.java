// Stand-in for the App Indexing action: a type, a title and an address.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    public static Action newAction(String type, String title, Uri uri) {
        return new Action();
    }
}
