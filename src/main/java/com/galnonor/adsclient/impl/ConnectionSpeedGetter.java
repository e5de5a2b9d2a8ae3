/*
 * Reports the link type as "wwan" or "wifi", checking mobile data first, so a device with both
 * connected reports wwan. Returns null when neither is connected or connecting.
 */
package com.galnonor.adsclient.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionSpeedGetter {
    public static String connectionSpeed(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            // CONNECTING counts as connected for both types; a missing NetworkInfo for one type
            // moves on to the next.
            NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null) {
                NetworkInfo.State mobile = info.getState();
                if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                    return "wwan";
                }
            }

            info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                NetworkInfo.State wifi = info.getState();
                if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                    return "wifi";
                }
            }
        }

        return null;
    }
}
