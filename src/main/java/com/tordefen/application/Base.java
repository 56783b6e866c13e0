/*
 * Extends Application so one instance lives for the whole process: onCreate stores it in
 * mInstance, and the static helpers reach resources, preferences and the abstract hooks through
 * getInstance. The concrete application class supplies its modules, menus, sliders and package
 * name through those hooks, and the start methods join that package with a module and screen name
 * into a full class name. The activity stored by setActivity is the context that start launches
 * from and compares against. All starts except startActivityWithoutFinishing close that activity
 * afterwards. The backend and sign-in settings are plain fields that start as empty strings.
 */
package com.tordefen.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;
import android.widget.ImageView;

import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Slider;

import java.util.Random;

/**
 * The application's base: settings of the backend, the current activity, starting screens by
 * name, and the hooks that the application class fills in.
 */
public abstract class Base extends Application {
    private static final String TAG = "Base";

    /**
     * Set in onCreate. Before that, getInstance returns null and the static helpers that call it
     * throw a NullPointerException.
     */
    protected static Base mInstance;

    /**
     * The screen that start launches from and compares against. While it is null, start uses the
     * application as its context and finishes nothing.
     */
    private Activity mActivity;
    /**
     * Empty rather than null until the setter runs; the same holds for the other settings fields.
     */
    private String mApiUrl = "";
    private String mFacebookAppId = "";
    private String mGoogleAppId = "";
    private String mFirebaseSignId = "";
    private String mApplicationName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static Base getInstance() {
        return mInstance;
    }

    // Hooks of the application class.

    public abstract String[] getDependencies();

    public abstract void init(MobileResponseHandler handler);

    public abstract void onNavigationItemSelected(MenuItem item, Activity current);

    public abstract void buildMainMenu(Menu menu, MenuInflater inflater);

    public abstract void refreshMainMenu(Menu menu);

    public abstract void refreshSettingsMenu(Menu menu);

    public abstract boolean onOptionsItemSelected(int itemId);

    public abstract Slider getMediaSlider(int position, String target, ViewStub stub);

    public abstract String getApplicationPackageName();

    public abstract void setUserLogo(ImageView imageView);

    /**
     * The modules of this build.
     */
    public static String[] getActiveModules() {
        // Delegates to the application class's getDependencies; SettingsAdapter searches this
        // array for "users" to decide how its rows map to screens.
        return getInstance().getDependencies();
    }

    public static String[] getApiError() {
        // A one-element array, so it can go straight to handlers that take a list of error texts.
        // The bundled R.string.error_api is the default handed to LanguagePages for the
        // "error_api" key.
        return new String[]{LanguagePages.getInstance().get("error_api", getInstance().getString(R.string.error_api))};
    }

    public static void reportCrash(Throwable e) {
        Log.e(TAG, e.toString(), e);
    }

    public static void reportCrash(String message) {
        Log.e(TAG, message);
    }

    public static void reportCrash(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static SharedPreferences getApplicationSharedPreferences(String name, int mode) {
        return getInstance().getSharedPreferences(name, mode);
    }

    public static int dipToPixels(Context context, int dip) {
        // Multiplies by the screen density and rounds to the nearest pixel. At density 1.5, 10 dip
        // gives 15 px, and 3 dip gives 4.5, which rounds to 5.
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    public static int getRandomInteger(int max) {
        // The result lies in 0 to max - 1. max must be positive, or Random.nextInt throws
        // IllegalArgumentException.
        return new Random().nextInt(max);
    }

    public static Bitmap getBitmapFromFile(String path) {
        // BitmapFactory.decodeFile returns null when the file is missing or can't be decoded, so
        // callers get null in those cases.
        return BitmapFactory.decodeFile(path);
    }

    public void trackEvent(String category, String action) {
        Log.i(TAG, category + ": " + action);
    }

    public void trackActivity(String screen) {
        Log.i(TAG, "Screen: " + screen);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    // Starting screens by name. Each start finishes the current screen, and a request for the
    // screen that is already in front does nothing.

    public void startModuleActivity(String module, String name) {
        startModuleActivity(module, name, null);
    }

    public void startModuleActivity(String module, String name, Bundle extras) {
        // Builds <package>.modules.<module>.<name>. With package "p", module "users" and name
        // "LogoutActivity", the class is p.modules.users.LogoutActivity.
        startActivity(getApplicationPackageName() + ".modules." + module + "." + name, extras);
    }

    public void startActivityWithoutFinishing(String module, String name, Bundle extras) {
        // The same class name as startModuleActivity, but the current screen stays open
        // underneath.
        start(getApplicationPackageName() + ".modules." + module + "." + name, extras, false);
    }

    public void startApplicationActivity(String name) {
        startApplicationActivity(name, null);
    }

    public void startApplicationActivity(String name, Bundle extras) {
        startActivity(getApplicationPackageName() + "." + name, extras);
    }

    public void startBaseActivity(String name) {
        // Looks the screen up in this class's own package, com.tordefen.application, not in the
        // application's package.
        startActivity(Base.class.getPackage().getName() + "." + name, null);
    }

    public void startActivity(String className, Bundle extras) {
        start(className, extras, true);
    }

    private void start(String className, Bundle extras, boolean finishCurrent) {
        // Copied to a local so the check, the launch and the finish all use one value.
        Activity current = mActivity;
        // A finishing screen of the same class doesn't count, so in that case a new one is
        // started.
        if (current != null && !current.isFinishing() && current.getClass().getName().equals(className)) {
            return;
        }
        try {
            // Launches from the current screen when there is one, otherwise from the application
            // context.
            Context context = current != null ? current : this;
            Intent intent = new Intent(context, Class.forName(className));
            if (extras != null) {
                intent.putExtras(extras);
            }
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-activity context, and throws without it.
            if (current == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            // Finishing comes after startActivity, so the old screen is not closed if the launch
            // throws.
            if (finishCurrent && current != null) {
                current.finish();
            }
        } catch (ClassNotFoundException e) {
            // An unknown class name is only logged: nothing is started and the current screen
            // stays open.
            reportCrash("No screen " + className, e);
        }
    }

    // Settings of the backend and the sign-in services.

    public String getApiUrl() {
        return mApiUrl;
    }

    public void setApiUrl(String apiUrl) {
        mApiUrl = apiUrl;
    }

    public String getFacebookAppId() {
        return mFacebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        mFacebookAppId = facebookAppId;
    }

    public String getGoogleAppId() {
        return mGoogleAppId;
    }

    public void setGoogleAppId(String googleAppId) {
        mGoogleAppId = googleAppId;
    }

    public String getFirebaseSignId() {
        return mFirebaseSignId;
    }

    public void setFirebaseSignId(String firebaseSignId) {
        mFirebaseSignId = firebaseSignId;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    public void setApplicationName(String applicationName) {
        mApplicationName = applicationName;
    }
}
