/*
 * Stores the available languages, a map of per-language maps, as JSON under the languages key of
 * the same settings preferences that Language uses. Observers are notified after each set or
 * clear. setActiveLanguage marks one language as the default and makes it the current Language.
 */
package com.tordefen.application.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;

import java.util.Map;
import java.util.Observable;

/**
 * Содержит все доступные языки
 */
public class Languages extends Observable {
    private static Languages instance;
    private SharedPreferences sharedPreferences;
    private static final String SHARED_KEY = "languages";

    public static Languages getInstance() {
        if(instance == null) {
            instance = new Languages();
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        if (this.sharedPreferences == null) {
            this.sharedPreferences = Base.getApplicationSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        return this.sharedPreferences;
    }

    public void set(Map<String, Object> languages) {
        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putString(Languages.SHARED_KEY, new Gson().toJson(languages));
        editor.apply();
        setChanged();
        notifyObservers();
    }

    public void clear() {
        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putString(Languages.SHARED_KEY, "{}");
        editor.apply();
        setChanged();
        notifyObservers();
    }

    /**
     * Returns an empty map until set is called, and again after clear.
     */
    public Map<String, Object> get() {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new Gson().fromJson(getPrefs().getString(Languages.SHARED_KEY, "{}"), new TypeToken<Map<String, Object>>() {}.getType());
        return result;
    }

    public void setActiveLanguage(int id) {
        // Edits the parsed map in place, then writes all of it back with set at the end, which
        // notifies this class's observers once.
        Map<String, Object> languages = get();

        for(Map.Entry<String, Object> entry : languages.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> langData = (Map<String, Object>)entry.getValue();
            // Gson reads ids in the untyped maps as Double, so they are compared through
            // Utils.toInt.
            if(Utils.toInt(langData.get("id")) == id) {
                // The matching language gets is_default 1 and becomes the current Language, which
                // notifies Language observers; all others get 0. If no id matches, every entry
                // gets 0 and the current Language stays unchanged.
                langData.put("is_default", "1");
                //noinspection unchecked
                Language.getInstance().set((Map) langData);
            } else {
                langData.put("is_default", "0");
            }
        }

        set(languages);
    }
}
