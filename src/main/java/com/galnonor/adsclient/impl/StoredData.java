/*
 * Wraps the SDK's private preferences file. It holds two legacy ints, read as 0 when absent, and
 * the install-registered flag, which this class sets and never clears.
 */
package com.galnonor.adsclient.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the SDK keeps in its own preferences.
 */
public class StoredData {

    static final String PREFERENCES = "bcfads";

    private SharedPreferences preferences;

    public StoredData(Activity activity) {
        preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public int getLegacyStoredGender() {
        return preferences.getInt("gender", 0);
    }

    public int getLegacyStoredAge() {
        return preferences.getInt("age", 0);
    }

    boolean isInstallRegistered() {
        return preferences.getBoolean("install_registered", false);
    }

    void setInstallRegistered() {
        // commit() writes synchronously on the caller's thread, so the flag is on disk before this
        // returns.
        preferences.edit().putBoolean("install_registered", true).commit();
    }
}
