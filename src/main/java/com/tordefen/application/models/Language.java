/*
 * Stores the current interface language, a string map, as one JSON string under the language key
 * of the settings preferences. Observers are notified after each set or clear.
 * Languages.setActiveLanguage writes it, and get parses it back.
 */
package com.tordefen.application.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordefen.application.Base;

import java.util.Map;
import java.util.Observable;

/**
 * Текущий язык интерфейса
 */
public class Language extends Observable {
    private static Language instance;
    private static final String SHARED_KEY = "language";
    private SharedPreferences sharedPreferences;

    public static synchronized Language getInstance() {
        if(instance == null) {
            instance = new Language();
        }
        return instance;
    }

    /**
     * The preferences are fetched on first use and cached.
     */
    private SharedPreferences getPrefs() {
        if (this.sharedPreferences == null) {
            this.sharedPreferences = Base.getApplicationSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        return this.sharedPreferences;
    }

    public Map<String, String> get() {
        // A missing key reads as {}, so get returns an empty map before any set.
        @SuppressWarnings("unchecked")
        Map<String, String> result = new Gson().fromJson(getPrefs().getString(Language.SHARED_KEY, "{}"), new TypeToken<Map<String, String>>() {}.getType());
        return result;
    }

    public void set(Map<String, String> language) {
        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putString(Language.SHARED_KEY, new Gson().toJson(language));
        // apply updates the in-memory preferences at once and writes to disk later, so observers
        // notified next already read the new value.
        editor.apply();
        setChanged();
        notifyObservers();
    }

    public void clear() {
        SharedPreferences.Editor editor = getPrefs().edit();

        // Clearing writes {} instead of removing the key, so get then returns an empty map.
        editor.putString(Language.SHARED_KEY, "{}");
        editor.apply();
        setChanged();
        notifyObservers();
    }
}
