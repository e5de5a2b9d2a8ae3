/*
 * Sends JSON POST requests to the ad server and reads the whole reply into a UTF-8 string, and
 * builds ACTION_VIEW intents for URLs. The server base is read from a system property on each call
 * and falls back to a built-in default. The request path is appended to that base directly.
 */
package com.galnonor.adsclient.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPHelper {

    /** System property that points the SDK at another ad server, e.g. http://127.0.0.1:8080/ */
    private static final String SERVER_PROPERTY = "bcfads.server";

    private static final String DEFAULT_SERVER = "http://adnetwork.example/";

    private Activity activity;

    public HTTPHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * POSTs the JSON to the ad server and returns the body, an error body too; null when no answer
     * came.
     */
    public String postAndGetResponse(String path, String json) {
        try {
            // No separator is added, so the base needs its trailing slash: a base ending in
            // "8080/" plus "api/v4/x" gives "8080/api/v4/x".
            URL url = new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // For status 400 and above the error stream is read, and it may be null. In that case
            // the body stays empty and the method returns an empty string, not null.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                in.close();
            }
            connection.disconnect();
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.i("BCFAds", "No answer from the ad server: " + e);
            return null;
        }
    }

    public Intent createIntentThatOpensURL(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
