/*
 * Checks BCFAds against a local AdServer that each test instance starts in its constructor and
 * stops after the test. The library finds the server through the bcfads.server system property and
 * the device through Settings.Secure ANDROID_ID, so both are set before any BCFAds call. Loads
 * report back through Result, whose latch lets a test block until one of the two callbacks fires.
 * Dialogs are found by polling Robolectric's latest AlertDialog while idling the main looper,
 * which covers the time between the call and the dialog appearing.
 */
package com.galnonor.adsclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.galnonor.adsclient.ads.Popup;
import com.galnonor.adsclient.ads.Popup.OnLoadListener.LoadError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

/** BCFAds's calls from a host activity, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own server, serving
     * only app1; other app ids get an error body back.
     */
    private final AdServer server;
    /**
     * Field initializers run before the constructor body, so the activity exists when the
     * constructor writes ANDROID_ID through its content resolver.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    public AdsTest() throws Exception {
        server = new AdServer();
        server.serve("app1", "Try our new game", "http://games.test/new");
        // Must be set before any BCFAds call; stopServer clears it so later test classes in the
        // same JVM don't inherit a dead address.
        System.setProperty("bcfads.server", server.getBaseUrl());
        // registerInstallIsRecordedOncePerInstall expects exactly this value in the install's
        // device.identities.android_id.
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("bcfads.server");
    }

    /** What a load reported. */
    static class Result implements Popup.OnLoadListener {
        /**
         * A count of one means whichever callback fires first releases await; a second callback
         * would not be waited for.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Popup popup;
        LoadError error;
        String response;

        public void onAdReceived(Popup popup) {
            this.popup = popup;
            done.countDown();
        }

        public void onAdNotReceived(LoadError error, String response) {
            this.error = error;
            this.response = response;
            done.countDown();
        }

        Result await() throws InterruptedException {
            // Fails the test after 10 seconds instead of returning a Result with neither popup nor
            // error set.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private Result load(String appId) throws Exception {
        Result result = new Result();
        BCFAds.loadPopup(host, appId, result);
        return result.await();
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each round so a show posted
     * to it can run. On timeout it returns null, so callers then fail with a NullPointerException
     * rather than an assertion.
     */
    private AlertDialog shownDialog() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showPopupShowsTheServersMessageAndYesOpensItsLink() throws Exception {
        BCFAds.showPopup(host, "app1");
        AlertDialog dialog = shownDialog();
        assertEquals("Try our new game", shadowOf(dialog).getTitle());

        // As this test and the next one show, the negative button is the one that opens the link;
        // the positive one only closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the looper above lets the click handler start its activity before the shadow is
        // asked for it.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://games.test/new", opened.getDataString());
    }

    @Test
    public void aClickedPopupIsNotShownAgainAndNoOnlyCloses() throws Exception {
        Popup popup = load("app1").popup;
        popup.show(null);
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the latest dialog so the assertNull below sees only what the second show
        // produced.
        ShadowAlertDialog.reset();
        popup.show(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Drains the activity started by the click above, so the final assertNull sees only what
        // the positive button starts.
        shadowOf(host).getNextStartedActivity();
        // A fresh load returns a popup that is shown again, unlike the one already clicked.
        load("app1").popup.show(null);
        AlertDialog dialog = shownDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void loadPopupReportsThePopupOrWhatWentWrong() throws Exception {
        Result received = load("app1");
        assertEquals("Try our new game", received.popup.getMessage());
        assertEquals("http://games.test/new", received.popup.getTargetURL());

        // app2 is not served, so the server answers with an error body that the library reports as
        // PARSE_FAILED together with the raw response.
        Result unknown = load("app2");
        assertEquals(LoadError.PARSE_FAILED, unknown.error);
        assertEquals("{\"error\":\"unknown mobile app app2\"}", unknown.response);

        // There is no await here, so the callback must already have run inside loadPopup. The
        // fetch count staying at 2, the two loads above, shows no request was sent.
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        Result anonymous = new Result();
        BCFAds.loadPopup(host, "app1", anonymous);
        assertEquals(LoadError.DEVICE_NOT_IDENTIFIED, anonymous.error);
        assertEquals(2, server.getFetches().size());

        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // With the server down the connection fails, giving DOWNLOAD_ERROR; stopServer then calls
        // stop a second time.
        server.stop();
        assertEquals(LoadError.DOWNLOAD_ERROR, load("app1").error);
    }

    /**
     * Parses the most recent request body the server recorded and returns its device object; with
     * no fetch recorded the index is -1 and get throws.
     */
    private JSONObject sentDevice() throws Exception {
        return new JSONObject(server.getFetches().get(server.getFetches().size() - 1)).getJSONObject("device");
    }

    @Test
    public void userAttributesReachTheServerOrFallBackToStoredOnes() throws Exception {
        Result result = new Result();
        BCFAds.loadPopupWithUserAttributes(host, "app1", 1, 30, result);
        result.await();
        assertEquals(1, sentDevice().getInt("gender"));
        assertEquals(30, sentDevice().getInt("age"));

        // The attributes passed above are not carried over: a plain load with nothing stored sends
        // neither gender nor age.
        load("app1");
        assertFalse(sentDevice().has("gender"));
        assertFalse(sentDevice().has("age"));

        // commit writes synchronously, so the next load already reads gender 2 and age 40 from the
        // bcfads preferences.
        host.getSharedPreferences("bcfads", 0).edit().putInt("gender", 2).putInt("age", 40).commit();
        load("app1");
        assertEquals(2, sentDevice().getInt("gender"));
        assertEquals(40, sentDevice().getInt("age"));
    }

    @Test
    public void registerInstallIsRecordedOncePerInstall() throws Exception {
        // registerInstall has no callback, so the loop below polls the server's install list for
        // up to 10 seconds.
        BCFAds.registerInstall(host, "app1");
        long end = System.currentTimeMillis() + 10000;
        while (server.getInstalls().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        JSONObject install = new JSONObject(server.getInstalls().get(0));
        assertEquals("a1b2c3", install.getJSONObject("device").getJSONObject("identities").getString("android_id"));
        assertEquals(BCFAds.getSDKVersion(), install.getJSONObject("sdk").getString("version"));

        // The fixed sleeps give a second report time to reach the server if one were sent, so the
        // count of 1 is meaningful.
        Thread.sleep(500);
        BCFAds.registerInstall(host, "app1");
        Thread.sleep(500);
        assertEquals(1, server.getInstalls().size());
    }

    @Test
    public void stagingModeFollowsTheMarkerFile() throws Exception {
        // isStagingMode is asked after each change to the marker file, so it is expected to check
        // the file on every call.
        File marker = new File(Environment.getExternalStorageDirectory(), "bcfads_staging");
        assertFalse(BCFAds.isStagingMode());
        marker.createNewFile();
        assertTrue(BCFAds.isStagingMode());
        marker.delete();
        assertFalse(BCFAds.isStagingMode());
    }
}
