/*
 * Persists app settings in a private SharedPreferences file. Maps are stored as JSON strings
 * through Gson, while strings and booleans are stored directly, and typed getters and setters wrap
 * fixed keys. save takes a map from the caller and, for each known key present, calls the matching
 * saveX or clearX method by reflection; a value whose text is "false" selects clear. Language keys
 * are passed to the LanguagePages, Language and Languages singletons rather than stored here.
 * Observers are notified when the user name or logo changes, and saving or clearing properties
 * also notifies UserTypes observers.
 */
package com.tordefen.application.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.tordefen.application.Base;
import com.tordefen.application.R;
import com.tordefen.application.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class Settings extends Observable {
    private static final String SHARED_KEY = "settings";
    /**
     * Logo URL and bitmap are static, so they belong to the class rather than to the singleton
     * instance.
     */
    public static Bitmap mUserLogoBitmap;
    public static String mUserLogoUrl;
    private static Settings instance;
    /**
     * Used only by get(key, shared). It is set by getInstance(Context), which has to be called
     * before that method.
     */
    private static Context context;

    private SharedPreferences sharedPreferences;

    private int AGE_MIN_DEFAULT = 18;
    private int AGE_MAX_DEFAULT = 80;
    public String userName = "";

    /**
     * Parsed JSON maps keyed by field or file name. set(field, Map) fills it, clear removes from
     * it, and get(key, shared) reads and fills it, while the private get(field) always parses from
     * preferences.
     */
    Map<String, Map<String, Object>> cache = new HashMap<>();

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public static Settings getInstance(Context c) {
        context = c;
        return getInstance();
    }

    public void save(final Map<String, Object> values) {
        final Gson gson = new Gson();
        for (String field : Settings.Key.getAll()) {
            String camelCase = "";
            // Each key's first letter is upper-cased to form a method suffix. For example,
            // "userData" becomes "UserData", so a present value calls saveUserData, or
            // clearUserData when its text is "false".
            for (String w : field.split("_")) {
                camelCase = Character.toString(w.charAt(0)).toUpperCase() + w.substring(1);
            }
            if (values.containsKey(field)) {
                // The clear path is chosen when Utils.toString of the value equals the text
                // "false".
                if (Utils.toString(values.get(field)).equals("" + false + "")) {
                    try {
                        // Reflection failures, including a key with no matching method, are
                        // reported as crashes, and the loop goes on to the next key.
                        Settings.class.getDeclaredMethod("clear" + camelCase).invoke(Settings.getInstance());
                    } catch (NoSuchMethodException e) {
                        Base.reportCrash(e);
                    } catch (IllegalAccessException e) {
                        Base.reportCrash(e);
                    } catch (InvocationTargetException e) {
                        Base.reportCrash(e);
                    }
                } else {
                    try {
                        // The save method is looked up with a Map parameter, so the value passed
                        // must be a Map at run time.
                        Settings.class.getDeclaredMethod("save" + camelCase, Map.class).invoke(Settings.getInstance(), values.get(field));
                    } catch (NoSuchMethodException e) {
                        Base.reportCrash(e);
                    } catch (IllegalAccessException e) {
                        Base.reportCrash(e);
                    } catch (InvocationTargetException e) {
                        Base.reportCrash(e);
                    }
                }
            }
        }
    }

    public void saveL(Map<String, String> strings) {
        LanguagePages.getInstance().set(strings);
    }

    public void clearL() {
        LanguagePages.getInstance().clear();
    }

    public Map<String, String> getL() {
        return LanguagePages.getInstance().get();
    }

    public void saveLanguage(Map<String, String> lang) {
        Language.getInstance().set(lang);
    }

    public Map<String, String> getLanguage() {
        return Language.getInstance().get();
    }

    public void saveLanguages(Map<String, Object> languages) {
        Languages.getInstance().set(languages);
    }

    public void clearLanguages() {
        Languages.getInstance().clear();
    }

    public Map<String, Object> getLanguages() {
        return Languages.getInstance().get();
    }

    public void saveModules(Map<String, Object> modules) {
        set(Settings.Key.MODULES, modules);
    }

    public void clearModules() {
        clear(Settings.Key.MODULES);
    }

    public Map<String, Object> getModules() {
        return get(Settings.Key.MODULES);
    }

    public void saveProperties(Map<String, Object> properties) {
        set(Settings.Key.PROPERTIES, properties);
        // UserTypes observers are told only after the new properties are written, so a re-read
        // sees the fresh value.
        UserTypes.getInstance().update();

    }

    public void clearProperties() {
        clear(Settings.Key.PROPERTIES);
        UserTypes.getInstance().update();
    }

    public Map<String, Object> getProperties() {
        return get(Settings.Key.PROPERTIES);
    }

    public void saveUserData(Map<String, Object> userData) {
        set(Settings.Key.USER_DATA, userData);
    }

    public void clearUserData() {
        clear(Settings.Key.USER_DATA);
    }

    public Map<String, Object> getUserData() {
        return get(Settings.Key.USER_DATA);
    }

    public void saveFcmRegToken(String token) {
        set(Settings.Key.FCMTOKEN, token);
    }

    public String getFcmRegToken() {
        return getString(Settings.Key.FCMTOKEN);
    }

    public void savePushNotification(String notification) {
        set(Settings.Key.PUSH_NOTIFICATIONS, notification);
    }

    public String getPushNotification() {
        return getString(Settings.Key.PUSH_NOTIFICATIONS);
    }

    public void setPushMessages(String push) {
        set(Settings.Key.PUSH_MESSAGES, push);
    }

    public String getPushMessages() {
        return getString(Settings.Key.PUSH_MESSAGES);
    }

    public void setPushViewProfile(String push) {
        set(Settings.Key.PUSH_VIEW_PROFILE, push);
    }

    public String getPushViewProfile() {
        return getString(Settings.Key.PUSH_VIEW_PROFILE);
    }

    /**
     * A user counts as logged in when stored user data exists and is not empty.
     */
    public static boolean isUserLogin() {
        Map<String, Object> data = Settings.getInstance().getUserData();
        return !(data == null || data.isEmpty());
    }

    /**
     * Falls back to 18 when there are no properties or no "age" entry. Otherwise "min" must be
     * held as a JSON string, e.g. {"age":{"min":"21"}} gives 21, because the String cast fails on
     * a number that Gson parsed as a Double.
     */
    public int getAgeMin() {
        Map<String, Object> prop = getProperties();
        if (prop == null) {
            return AGE_MIN_DEFAULT;
        }
        Map age = (Map) prop.get("age");
        if (age == null) {
            return AGE_MIN_DEFAULT;
        }
        return Integer.parseInt((String) age.get("min"));
    }

    /**
     * Same lookup as getAgeMin, reading the "max" entry and defaulting to 80.
     */
    public int getAgeMax() {
        Map<String, Object> prop = getProperties();
        if (prop == null) {
            return AGE_MAX_DEFAULT;
        }
        Map age = (Map) prop.get("age");
        if (age == null) {
            return AGE_MAX_DEFAULT;
        }
        return Integer.parseInt((String) age.get("max"));
    }

    /**
     * Reads one key from a named preferences file, whose name must be one of Key.getAll(); any
     * other name returns null. The first call for a file parses that key's JSON, defaulting to an
     * empty object, and caches the map under the file name. Later calls for the same file read
     * from that cached map.
     */
    public Object get(String key, String shared) {
        if (!Settings.Key.isValid(shared)) {
            return null;
        }
        if (!cache.containsKey(shared)) {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> value = gson.fromJson(context.getSharedPreferences(shared, Context.MODE_PRIVATE).getString(key, "{}"), type);
            cache.put(shared, value);
        }
        return cache.get(shared).get(key);
    }

    /**
     * Opens the preferences file once through Base and reuses it.
     */
    private SharedPreferences getPrefs() {
        if(sharedPreferences==null){
            sharedPreferences = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * apply writes to disk asynchronously, and the same map object is cached under the field name.
     */
    private void set(String field, Map<String, Object> value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(field, new Gson().toJson(value).toString());
        editor.apply();
        cache.put(field, value);
    }

    /**
     * String and boolean values skip the cache and go straight to preferences.
     */
    private void set(String field, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(field, value);
        editor.apply();
    }

    private void set(String field, Boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(field, value);
        editor.apply();
    }

    private void clear(String field) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(field);
        editor.apply();
        cache.remove(field);
    }

    /**
     * Parses the stored JSON on every call. A missing value gives null, and unparseable text is
     * reported and yields an empty map.
     */
    private Map<String, Object> get(String field) {
        String responce = getPrefs().getString(field, "");
        if (responce.isEmpty()) {
            return null;
        }

        Map<String, Object> data = new LinkedTreeMap<>();
        try {
            data = new Gson().fromJson(responce, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (Exception e) {
            Base.reportCrash("Settings::get " + responce, e);
        }
        return data;
    }

    /**
     * Turns the empty-string default into null, so callers can test for absence.
     */
    private String getString(String field) {
        String v = getPrefs().getString(field, "");
        if (v.isEmpty()) {
            return null;
        }
        return v;
    }

    public void setUserLogo(String _mUserLogoUrl) {
        mUserLogoUrl = _mUserLogoUrl;
        // Observable only notifies after setChanged, so both setters mark the object changed
        // first.
        setChanged();
        notifyObservers();
    }

    public void setUserName(String _userName) {
        userName = _userName;
        setChanged();
        notifyObservers();
    }
    /**
     * Ads are hidden if the stored flag is true or if the hide_ads string resource converts to
     * true through Utils.toBoolean.
     */
    public boolean isHideAds(){
        return getBoolean("hide_ads") || Utils.toBoolean(Base.getInstance().getApplicationContext().getString(R.string.hide_ads));
    }

    public void setHideAds(boolean isHide){
        set("hide_ads",isHide);
    }

    private Boolean getBoolean(String field) {
        return getPrefs().getBoolean(field, false);
    }

    /**
     * Downloads the logo bitmap off the main thread; any failure is reported and yields null.
     */
    private class DownloadLogoTask extends AsyncTask<Void, Void, Bitmap> {
        String logoUrl;

        public DownloadLogoTask(String _logoUrl) {
            logoUrl = _logoUrl;
        }

        @Override
        protected Bitmap doInBackground(Void... urls) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(new URL(logoUrl)));
            } catch (Exception e) {
                Base.reportCrash(e);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            mUserLogoBitmap = result;
            setChanged();
            notifyObservers();
        }
    }


    public static class Key {
        public static final String L = "l";
        public static final String LANGUAGE = "language";
        public static final String LANGUAGES = "languages";
        public static final String USER_DATA = "userData";
        public static final String PROPERTIES = "properties";
        public static final String MODULES = "modules";
        public static final String FCMTOKEN = "registrationId";
        public static final String PUSH_NOTIFICATIONS = "pushNotifications";
        public static final String PUSH_MESSAGES = "pushMessages";
        public static final String PUSH_VIEW_PROFILE = "pushProfile";

        /**
         * Linear match against getAll, which lists only the six keys handled by save and get(key,
         * shared); the token and push keys do not count as valid here.
         */
        public static boolean isValid(String s) {
            for (String f : getAll()) {
                if (f.equals(s)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Builds a new list on every call, so changing the returned list cannot alter the key set.
         */
        public static ArrayList<String> getAll() {
            return new ArrayList<String>() {{
                add(L);
                add(LANGUAGE);
                add(LANGUAGES);
                add(USER_DATA);
                add(PROPERTIES);
                add(MODULES);
            }};
        }
    }
}
