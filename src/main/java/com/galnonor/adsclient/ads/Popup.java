/*
 * A popup ad built from a server reply by fromJSON. show puts an AlertDialog on the UI thread, and
 * the accepting button calls click, which opens the ad URL once through an intent from HTTPHelper.
 * OnLoadListener error codes cover both fetch failures and a dialog that cannot attach to its
 * activity.
 */
package com.galnonor.adsclient.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import com.galnonor.adsclient.impl.HTTPHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Popup extends Ad {

    /**
     * AdFetcher reports on its background thread, so show handles the hop to the UI thread;
     * failures are ignored silently.
     */
    public static final OnLoadListener SHOW_IN_UI_THREAD_ON_SUCCESS_LISTENER = new OnLoadListener() {
                @Override
                public void onAdReceived(Popup popup) {
                    popup.show(this);
                }

                @Override
                public void onAdNotReceived(LoadError error, String response) {
                }
            };

    private String message;

    public Popup(String message, String url, Activity activity, HTTPHelper httpHelper){
        this.message = message;
        this.adURL = url;
        this.activity = activity;
        this.httpHelper = httpHelper;
    }

    public void show(final OnLoadListener listener) {
        // Once clicked, the popup is never shown again; the flag is read on the caller's thread,
        // before posting.
        if (!clicked) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildAndDisplayDialog(listener);
                }
            });
        }
    }

    /**
     * A BadTokenException means the activity window cannot host the dialog; it is reported to the
     * listener as INVALID_ACTIVITY rather than thrown.
     */
    private void buildAndDisplayDialog(OnLoadListener listener) {
        try {
            new AlertDialog.Builder(activity)
                    .setTitle(message)
                    .setPositiveButton("No, thanks.", popupDialogListener)
                    .setNegativeButton("Yes, sure!", popupDialogListener)
                    .show();
        }
        catch (WindowManager.BadTokenException e){
            Log.i("BCFAds", "Invalid activity as argument: is there an activity running?");
            listener.onAdNotReceived(OnLoadListener.LoadError.INVALID_ACTIVITY, null);
        }
    }

    public String getMessage(){
        return message;
    }

    public String getTargetURL(){
        return adURL;
    }

    public void click(){
        // Guards against a null URL and a second launch; clicked is set only after startActivity
        // returns, so a throw leaves it false.
        if (adURL != null && !clicked) {
            activity.startActivity(httpHelper.createIntentThatOpensURL(adURL));
            clicked = true;
        }
    }

    /**
     * Expects {"pop_up": {"message": ..., "links": [{"href": ...}]}} and uses only the first link;
     * a missing key, empty links array or malformed JSON yields null, which AdFetcher reports as
     * PARSE_FAILED.
     */
    public static Popup fromJSON(Activity activity, String json, HTTPHelper httpHelper){
        Popup popup = null;
        try{
            JSONObject receivedPopUp = new JSONObject(json);
            String message = receivedPopUp.getJSONObject("pop_up").getString("message");
            String url = receivedPopUp.getJSONObject("pop_up").getJSONArray("links").getJSONObject(0).getString("href");
            popup = new Popup(message, url, activity, httpHelper);
        }
        catch(JSONException e){}
        return popup;
    }

    private DialogInterface.OnClickListener popupDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The negative button carries the accepting "Yes, sure!" label
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                click();
            }
            // Either button dismisses the dialog; only the accepting one opens the link.
            dialog.dismiss();
        }
    };

    public interface OnLoadListener {
        void onAdReceived(Popup popup);
        void onAdNotReceived(LoadError error, String response);

        static enum LoadError {
            DEVICE_NOT_IDENTIFIED,
            DOWNLOAD_ERROR,
            PARSE_FAILED,
            INVALID_ACTIVITY
        }
    }

}
