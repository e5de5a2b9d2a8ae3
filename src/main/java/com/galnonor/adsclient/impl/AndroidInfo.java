package com.galnonor.adsclient.impl;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AndroidInfo {

    /** A file of this name in external storage puts the SDK in staging mode. */
    static final String STAGING_FILE = "bcfads_staging";

    private Context context;

    public AndroidInfo(Context context) {
        this.context = context;
    }

    /**
     * True only while a file named STAGING_FILE exists directly in the external storage root; its
     * contents are never read.
     */
    public boolean isStagingFilePresent() {
        return new File(Environment.getExternalStorageDirectory(), STAGING_FILE).exists();
    }

    public String getDeviceEmail() {
        return AccountManager.get(context).getAccounts()[0].name;
    }
}
