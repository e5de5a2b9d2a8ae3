/*
 * Reports this app's install to the ad server until one attempt gets an answer. A stored flag is
 * checked before posting and is set whenever any body comes back, even an error response. Only an
 * I/O failure, which makes the POST return null, leaves the flag clear, so the next
 * registerInstall call tries again.
 */
package com.galnonor.adsclient.impl;

import android.app.Activity;
import android.util.Log;

public class AppInstallTracker {

    private Activity activity;
    private String appId;

    public AppInstallTracker(Activity activity, String appId) {
        this.activity = activity;
        this.appId = appId;
    }

    /**
     * Tells the server of this install in the background, once: after the server has answered,
     * later calls send nothing.
     */
    public void registerInstall() {
        final StoredData storedData = new StoredData(activity);
        if (storedData.isInstallRegistered()) {
            return;
        }
        final String path = "api/v4/mobile_apps/" + appId + "/installs.json";
        final String entity = new AdFetcher(activity, appId, 0, 0).getFetchEntity();
        final HTTPHelper httpHelper = new HTTPHelper(activity);
        // The POST runs on its own thread because postAndGetResponse blocks until it is answered
        // or its connect or read timeout runs out.
        new Thread() {
            @Override
            public void run() {
                if (httpHelper.postAndGetResponse(path, entity) != null) {
                    storedData.setInstallRegistered();
                    Log.i("BCFAds", "Install registered");
                }
            }
        }.start();
    }
}
