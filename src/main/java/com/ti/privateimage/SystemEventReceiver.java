/*
 * Listens for system broadcasts and acts only on outgoing calls: when the dialed number matches
 * the stored PIN, the call is cancelled and the folder list opens instead.
 */
package com.ti.privateimage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

public class SystemEventReceiver extends BroadcastReceiver {

	static final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
	static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String OUTGOING_CALL_ACTION = "android.intent.action.NEW_OUTGOING_CALL";
	private static final String INTENT_PHONE_NUMBER = "android.intent.extra.PHONE_NUMBER";
	
	private static final String TAG = "SystemEvent";	

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.i(TAG,"SystemEvent: Action:"+action);
		if (action.equals(OUTGOING_CALL_ACTION)) {

			try {

				Bundle bundle;
				String phoneNumber;

				if (null != (bundle = intent.getExtras())) {
					phoneNumber = bundle.getString(INTENT_PHONE_NUMBER);
					// The PIN defaults to "#555" when none is stored; the match ignores case, and
					// a missing number never matches.
					if(SettingPreference.getValue(SettingPreference.KEY_PIN, "#555", context).equalsIgnoreCase(phoneNumber)){
												
						Intent i = new Intent(context, FolderListEx.class);
						// The new-task flag is needed to start an activity from a receiver's
						// context.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);											
						// Clearing the result data cancels the dialed call, and aborting the
						// ordered broadcast keeps later receivers from seeing it.
						setResultData(null);
						abortBroadcast();
					}
				}
			} catch (Exception e) {

			}

		} else if (action.equals(SMS_RECEIVED)) {

		} else if ((action.equals(ACTION_BOOT))) {

		} else if ((action
				.equals(ConnectivityManager.CONNECTIVITY_ACTION))) {

		}
	}

}
