/*
 * Shows a dialog titled with the app name and the version from SettingPreference. Its OK button
 * has no listener, so it only closes the dialog.
 */
package com.ti.privateimage;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The about dialog: the application's name and version.
 */
public class About {

	private final Context mContext;

	public About(Context context) {
		mContext = context;
	}

	public void showLicenseDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.app_name)
				.setMessage("Version: " + SettingPreference.getApplicationVersion(mContext))
				.setPositiveButton(R.string.ok, null)
				.show();
	}
}
