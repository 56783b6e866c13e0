// Stand-in for the Google Play services client's connection failure (see api.GoogleApiClient);
// there is no Play services app, so no connection fails.
package com.google.android.gms.common;

public class ConnectionResult {
}
