// Stand-in for the Google Analytics tracker (a retired service): it sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
