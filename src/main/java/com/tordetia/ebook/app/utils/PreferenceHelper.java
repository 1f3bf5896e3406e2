/*
 * A lazily created singleton over the app's default SharedPreferences. Each setter commits with
 * apply, which writes in the background, while reads see the new value at once.
 */
package com.tordetia.ebook.app.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tordetia.ebook.app.app.AppContext;

/**
 * 应用的键值设置，保存在默认的 SharedPreferences 中。
 */
public class PreferenceHelper {

    private static PreferenceHelper instance;

    private final SharedPreferences preferences;

    private PreferenceHelper() {
        preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    }

    /**
     * synchronized so that two threads making the first call still share one instance.
     */
    public static synchronized PreferenceHelper getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper();
        }
        return instance;
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background and does not report a failure.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Removing a key that is not stored has no effect.
     */
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
