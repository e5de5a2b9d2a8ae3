/*
 * Gathers device identities and user attributes into a JSON request, posts it on a new thread, and
 * turns the reply into a Popup for a listener. The constructor takes a snapshot of locale, build
 * fields, connection type, and gender and age with stored fallbacks. fetchPopUp refuses to start
 * without a device identifier and otherwise reports one outcome from the worker thread: download
 * error, parse failure, or the popup.
 */
package com.galnonor.adsclient.impl;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.galnonor.adsclient.BCFAds;
import com.galnonor.adsclient.ads.Popup;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdFetcher {

    private Activity activity;
    private String appId;
    private HTTPHelper httpHelper;
    private DeviceInformation device;
    private Thread fetchThread;

    private int gender;
    private int age;
    private String locale;
    private String model;
    private String manufacturer;
    private String osVersion;
    private String connectionSpeed;

    public AdFetcher(Activity activity, String appId, int gender, int age) {
        this(activity, appId, gender, age, new HTTPHelper(activity),
                             new DeviceInformation(activity), new StoredData(activity));
    }

    public AdFetcher(Activity activity, String appId, int gender, int age, HTTPHelper httpHelper,
                     DeviceInformation device, StoredData storedData) {
        Log.i("BCFAds", "Fetching Ad with SDK version " + BCFAds.getSDKVersion());
        this.appId = appId;
        this.activity = activity;
        this.httpHelper = httpHelper;
        this.device = device;
        // Uses a hyphen in the locale string, so en_US becomes en-US.
        locale = Locale.getDefault().toString().replace('_', '-');
        // A zero argument means unset and is replaced by the stored legacy value, which may itself
        // be zero and is then left out of the request.
        this.gender = gender != 0 ? gender : storedData.getLegacyStoredGender();
        this.age = age != 0 ? age : storedData.getLegacyStoredAge();
        this.model = Build.MODEL;
        this.manufacturer = Build.MANUFACTURER;
        this.osVersion = Build.VERSION.RELEASE;

        // Without ACCESS_NETWORK_STATE, connectionSpeed stays null.
        if(PermissionChecker.isPermissionEnabled(activity, "ACCESS_NETWORK_STATE")) {
            this.connectionSpeed = ConnectionSpeedGetter.connectionSpeed(activity);
        }
    }

    public void fetchPopUp(final Popup.OnLoadListener listener) {
        // Checked on the calling thread before any network work, so this failure reaches the
        // listener synchronously on that thread.
        if (!device.hasIdentifier()) {
            Log.i("BCFAds", "Ad retrieval failed: Device Not Identified");
            listener.onAdNotReceived(Popup.OnLoadListener.LoadError.DEVICE_NOT_IDENTIFIED, null);
        }
        else {
            final String path = "api/v4/mobile_apps/" + appId +"/pop_ups/fetch.json";
            // Built on the calling thread, so the request reflects state at call time; it is null
            // if building the JSON failed.
            final String entity = getFetchEntity();

            fetchThread = new Thread() {
                    @Override
                    public void run() {
                        // The blocking post runs here, off the caller's thread; every listener
                        // callback below therefore arrives on this worker thread, not the UI
                        // thread.
                        String popupAsJSONString = httpHelper.postAndGetResponse(path, entity);

                        if (popupAsJSONString == null) {
                            Log.i("BCFAds", "Ad retrieval failed: Popup couldn't be fetched");
                            listener.onAdNotReceived(Popup.OnLoadListener.LoadError.DOWNLOAD_ERROR, null);
                        }
                        else {
                            Popup popup = Popup.fromJSON(activity, popupAsJSONString, httpHelper);
                            if (popup == null) {
                                Log.i("BCFAds", "No ad retrieved: did you set a valid App ID? If not, collect one at http://adnetwork.example");
                                // The raw response is passed along so the caller can inspect why
                                // parsing failed.
                                listener.onAdNotReceived(Popup.OnLoadListener.LoadError.PARSE_FAILED, popupAsJSONString);
                            }
                            else {
                                Log.i("BCFAds", "Ad retrieved");
                                listener.onAdReceived(popup);
                            }
                        }
                    }
                };

            fetchThread.start();
        }
    }

    /**
     * Produces {"device": {"identities": {...}, "gender", "age", "locale", ...}, "sdk":
     * {"version": ...}}; a JSONException leaves the result null.
     */
    String getFetchEntity(){
        String entity = null;
        try {
            JSONObject fetchRequestJSON = new JSONObject();
            JSONObject deviceJSON = addUserData(device.getDeviceJSON());
            fetchRequestJSON.put("device", deviceJSON);
            JSONObject sdkJSON = new JSONObject().put("version", BCFAds.getSDKVersion());
            fetchRequestJSON.put("sdk", sdkJSON);
            entity = fetchRequestJSON.toString();
        } catch (JSONException e) {
        }
        return entity;
    }

    private JSONObject addUserData(JSONObject deviceJSON) throws JSONException {
        putIfNotEmpty(deviceJSON, "gender", gender);
        putIfNotEmpty(deviceJSON, "age", age);
        putIfNotEmpty(deviceJSON, "locale", locale);
        putIfNotEmpty(deviceJSON, "model", model);
        putIfNotEmpty(deviceJSON, "manufacturer", manufacturer);
        putIfNotEmpty(deviceJSON, "os_version", osVersion);
        // The permission is checked again here; connectionSpeed can still be null when neither
        // mobile nor wifi is up, and putIfNotEmpty then drops it.
        if(PermissionChecker.isPermissionEnabled(activity, "ACCESS_NETWORK_STATE")) {
            putIfNotEmpty(deviceJSON, "connection_speed", connectionSpeed);
        }
        return deviceJSON;
    }

    private void putIfNotEmpty(JSONObject object, String key, String value) throws JSONException{
        if (value != null && !value.equals("")) {
            object.put(key, value);
        }
    }

    private void putIfNotEmpty(JSONObject object, String key, int value) throws JSONException {
        // Zero is treated as absent, so a gender or age of 0 is never sent.
        if (value != 0) {
            object.put(key, value);
        }
    }

    public void setHttpHelper(HTTPHelper httpHelper) {
        this.httpHelper = httpHelper;
    }

}
