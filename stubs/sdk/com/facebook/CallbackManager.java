// Stand-in for the Facebook SDK's callback manager: hands the result of the sign-in screen to the
// sign-in that started it (see com.facebook.login.LoginManager).
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    /** What a sign-in does with the result of its screen. */
    public interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    private int requestCode;
    private ResultHandler handler;

    public void register(int requestCode, ResultHandler handler) {
        this.requestCode = requestCode;
        this.handler = handler;
    }

    /** True when the result was one of a sign-in of this manager. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (handler == null || requestCode != this.requestCode) {
            return false;
        }
        handler.onResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
