// Stand-in for the Crashlytics kit (a retired SDK); crashes are logged by Base.reportCrash.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
