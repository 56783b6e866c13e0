package com.tordefen.application.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.application.Base;

import java.util.Map;
import java.util.Observable;

/**
 * Переводы для страниц (локализация)
 */
public class LanguagePages extends Observable {
    /**
     * Translations live in their own preferences file "l", with one entry per translation code.
     */
    private static LanguagePages instance;
    private static final String SHARED_KEY = "l";

    public static synchronized LanguagePages getInstance() {
        if(instance == null) {
            instance = new LanguagePages();
        }
        return instance;
    }

    /**
     * The unchecked cast holds because this class writes only strings to the file.
     */
    public Map<String, String> get() {
        @SuppressWarnings("unchecked")
        Map<String, String> prefs = (Map<String, String>)Base.getApplicationSharedPreferences(LanguagePages.SHARED_KEY, Context.MODE_PRIVATE).getAll();
        return prefs;
    }

    /**
     * Возвращает перевод по текущему языку приложения
     * @param code Код перевода
     * @return Если локализация не установлена, то будет возвращен сам код
     */
    public String get(String code) {
        return Base.getApplicationSharedPreferences(LanguagePages.SHARED_KEY, Context.MODE_PRIVATE).getString(code, code);
    }

    /**
     * Возвращает перевод по текущему языку приложения
     * @param code Код перевода
     * @param def Значение, если перевод не нашелся
     * @return
     */
    public String get(String code, String def) {
        return Base.getApplicationSharedPreferences(LanguagePages.SHARED_KEY, Context.MODE_PRIVATE).getString(code, def);
    }

    /**
     * Adds or replaces this one code and keeps the other stored translations.
     */
    public void set(String code, String value) {
        SharedPreferences.Editor editor = Base.getApplicationSharedPreferences(LanguagePages.SHARED_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(code, value);
        editor.apply();
        setChanged();
        notifyObservers();
    }

    /**
     * Replaces the whole translation set with the given map.
     */
    public void set(Map<String, String> language) {
        SharedPreferences.Editor editor = Base.getApplicationSharedPreferences(LanguagePages.SHARED_KEY, Context.MODE_PRIVATE).edit();
        editor.clear();

        for(Map.Entry<String, String> lang : language.entrySet()) {
            editor.putString(lang.getKey(), lang.getValue());
        }

        editor.apply();
        setChanged();
        notifyObservers();
    }

    /**
     * Unlike set, this does not notify observers.
     */
    public void clear() {
        SharedPreferences.Editor editor = Base.getApplicationSharedPreferences(LanguagePages.SHARED_KEY, Context.MODE_PRIVATE).edit();

        editor.clear();
        editor.apply();
    }
}
