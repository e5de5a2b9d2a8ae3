/*
 * Static entry points that build a fresh AdFetcher or AppInstallTracker for each call and pass
 * along the activity and app ID. showPopup narrows to loadPopup, which narrows to
 * loadPopupWithUserAttributes.
 */
package com.galnonor.adsclient;

import android.app.Activity;

import com.galnonor.adsclient.ads.Popup;
import com.galnonor.adsclient.impl.AdFetcher;
import com.galnonor.adsclient.impl.AndroidInfo;
import com.galnonor.adsclient.impl.AppInstallTracker;

public class BCFAds {

    private static final String SDK_VERSION = "2.0.6";

    private static AndroidInfo androidInfo;

    public static void showPopup(Activity activity, String appId) {
        loadPopup(activity, appId, Popup.SHOW_IN_UI_THREAD_ON_SUCCESS_LISTENER);
    }

    public static void loadPopup(Activity activity, String appId, Popup.OnLoadListener listener) {
        // Zero gender and age mean unset, so AdFetcher falls back to its stored values for both.
        loadPopupWithUserAttributes(activity, appId, 0, 0, listener);
    }

    public static void loadPopupWithUserAttributes(Activity activity, String appId, int gender, int age, Popup.OnLoadListener listener) {
        AdFetcher fetcher = new AdFetcher(activity, appId, gender, age);
        fetcher.fetchPopUp(listener);
    }

    public static void registerInstall(Activity activity, String appId) {
        AppInstallTracker tracker = new AppInstallTracker(activity, appId);
        tracker.registerInstall();
    }

    /**
     * Creates the shared AndroidInfo on first use unless setAndroidInfo has already put one in
     * place; the field is not synchronized.
     */
    public static boolean isStagingMode() {
        if (androidInfo == null) {
            androidInfo = new AndroidInfo(null) ;
        }

        return androidInfo.isStagingFilePresent();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    static void setAndroidInfo(AndroidInfo androidInfo){
        BCFAds.androidInfo = androidInfo;
    }

}
