/*
 * Collects device identifiers once, at construction: phone device ID, Wi-Fi MAC address and
 * account email, each only when its permission is granted, plus the Android ID. Each lookup is
 * wrapped so that a failure leaves that field null instead of aborting. hasIdentifier tells
 * AdFetcher whether any was found, and getDeviceJSON nests the non-empty ones under "identities".
 */
package com.galnonor.adsclient.impl;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInformation {

    private String macAddress;
    private String mobile_id;
    private String email;
    private String android_id;

    public DeviceInformation(Context context) {
        this(context, new AndroidInfo(context));
    }

    public DeviceInformation(Context context, AndroidInfo androidInfo) {

        if (PermissionChecker.isPermissionEnabled(context, "READ_PHONE_STATE")) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                // Catching Throwable also covers a null service or a SecurityException despite the
                // permission check.
                mobile_id = telephonyManager.getDeviceId();
            } catch (Throwable e) {}
        }
        if (PermissionChecker.isPermissionEnabled(context, "ACCESS_WIFI_STATE")) {
            try {
                WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                macAddress = manager.getConnectionInfo().getMacAddress();
            } catch (Throwable e) {}
        }

        if (PermissionChecker.isPermissionEnabled(context, "GET_ACCOUNTS")) {
            try {
                String email = androidInfo.getDeviceEmail();
                // Values without an @ are discarded; a null return throws inside contains and is
                // swallowed, leaving email null.
                if (email.contains("@")) {
                    this.email = email;
                }
            } catch (Throwable e) {}
        }

        try {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {}
    }

    public boolean hasIdentifier() {
        // An empty string still counts as present here, though getIdentitiesJSON would leave it
        // out of the JSON.
        return macAddress != null || email != null || mobile_id != null || android_id != null;
    }

    public String getMACAddress() {
        return macAddress;
    }

    public String getMobileID() {
        return mobile_id;
    }

    public String getEmail() {
        return email;
    }

    public String getAndroidID() {
        return android_id;
    }

    public JSONObject getDeviceJSON() throws JSONException {
        return new JSONObject().put("identities", getIdentitiesJSON());
    }

    /**
     * Only non-null, non-empty values are added, so the object may be empty.
     */
    private JSONObject getIdentitiesJSON() throws JSONException {
        JSONObject identities = new JSONObject();

        putIfNotEmpty(identities, "email", email);
        putIfNotEmpty(identities, "mac_address", macAddress);
        putIfNotEmpty(identities, "mobile_id", mobile_id);
        putIfNotEmpty(identities, "android_id", android_id);

        return identities;
    }

    private void putIfNotEmpty(JSONObject object, String key, String value) throws JSONException {
        if (value != null && !value.equals("")) {
            object.put(key, value);
        }
    }
}
