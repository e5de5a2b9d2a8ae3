package com.ti.privateimage;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the gallery's screens: each is counted open from onCreate to onDestroy, so the idle
 * timer can close it, and every user interaction restarts that timer.
 */
public class ControlActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getApp().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with addActivity in onCreate. Without it, the list would keep finished screens and
		// finish them again.
		getApp().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch or key on any gallery screen restarts the idle timer.
		getApp().touch();
	}

	public MyApplication getApp() {
		return (MyApplication) getApplication();
	}
}
