// Stand-in for a failed Google Play services call, such as a cancelled Google sign-in.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
