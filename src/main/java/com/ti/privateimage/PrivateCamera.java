package com.ti.privateimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * "Private Camera" launcher entry: takes a photo straight into the gallery's camera folder.
 */
public class PrivateCamera extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, ShareActivity.class).putExtra("iscamera", true));
		// Finishes at once. ShareActivity does the capture and knows it is the camera case from
		// the "iscamera" extra.
		finish();
	}
}
