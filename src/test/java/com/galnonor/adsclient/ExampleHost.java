/*
 * Runs a host activity that registers an install and shows a popup from onCreate, then idles the
 * main looper until both the dialog and the server's install record appear. The loop allows up to
 * 250 rounds of 20 ms, about 5 seconds. The results are printed, not asserted.
 */
package com.galnonor.adsclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import adserver.AdServer;

/**
 * README's example: a host app's activity using BCFAds, run against the ad server stand-in. Left
 * out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** What a host app writes. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            BCFAds.registerInstall(this, "demo-app");
            BCFAds.showPopup(this, "demo-app");
        }
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer();
        server.serve("demo-app", "Rate us five stars?", "http://example.test/rate");
        System.setProperty("bcfads.server", server.getBaseUrl());
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");

        Robolectric.buildActivity(HostActivity.class).setup();
        for (int i = 0; i < 250 && (ShadowAlertDialog.getLatestAlertDialog() == null || server.getInstalls().isEmpty()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Popup shown: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        System.out.println("Installs recorded by the server: " + server.getInstalls());
        server.stop();
    }
}
