// Stand-in for the Facebook SDK's set-up: nothing to set up, as no Facebook app is reached here.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
