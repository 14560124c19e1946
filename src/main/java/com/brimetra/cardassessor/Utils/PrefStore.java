/*
 * Wraps one private SharedPreferences file for the app's settings. Each getInstance call creates a
 * new wrapper over the same file, so all instances see each other's writes. Setters use apply, so
 * a value can be read back at once while the disk write finishes in the background.
 */
package com.brimetra.cardassessor.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings of the app. A missing string reads as "" and a missing boolean as false.
 */
public class PrefStore {

    private final SharedPreferences mPreferences;

    private PrefStore(Context context) {
        mPreferences = context.getSharedPreferences("BrimeTraPrefs", Context.MODE_PRIVATE);
    }

    public static PrefStore getInstance(Context context) {
        return new PrefStore(context);
    }

    public String getStringData(String key) {
        return mPreferences.getString(key, "");
    }

    public void setStringData(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBooleanData(String key) {
        return mPreferences.getBoolean(key, false);
    }

    public void setBooleanData(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
