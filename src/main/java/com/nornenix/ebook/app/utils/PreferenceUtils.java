/*
 * A lazily created singleton wraps the default SharedPreferences of AppContext.getContext(), so
 * that context must be ready before the first getInstance call. Reads return the given default
 * when a key is missing. Writes use apply, so they update memory at once and reach disk later
 * without blocking or reporting failure.
 */
package com.nornenix.ebook.app.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nornenix.ebook.app.app.AppContext;

/**
 * The app's default SharedPreferences, reached without a Context.
 */
public class PreferenceUtils {

    private static PreferenceUtils instance;

    private final SharedPreferences preferences;

    private PreferenceUtils() {
        preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    }

    public static synchronized PreferenceUtils getInstance() {
        if (instance == null) {
            instance = new PreferenceUtils();
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
