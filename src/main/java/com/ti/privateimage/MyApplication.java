package com.ti.privateimage;

import android.app.Application;
import android.os.Handler;

import com.ti.privateimage.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens and the idle timer that closes them after the exit timer's minutes
 * without use.
 */
public class MyApplication extends Application {

	private final List<ControlActivity> mActivities = new ArrayList<ControlActivity>();
	private Waiter mWaiter;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any path is built from MAINFOLDER.
		FileUtil.chageDefault();
		mWaiter = new Waiter(getExitPeriod(), this);
		mWaiter.start();
	}

	private long getExitPeriod() {
		// Minutes to milliseconds, e.g. 5 gives 300000. The 1000L keeps the final product in long.
		return SettingPreference.getExitTimer(this) * 60 * 1000L;
	}

	/**
	 * Restarts the idle count, with the exit timer as it is set now.
	 */
	public void touch() {
		// The period is read again on every touch, so a changed exit timer applies from the next
		// interaction.
		mWaiter.setPeriod(getExitPeriod());
		mWaiter.touch();
	}

	synchronized void addActivity(ControlActivity activity) {
		mActivities.add(activity);
	}

	synchronized void removeActivity(ControlActivity activity) {
		mActivities.remove(activity);
	}

	public void finishAllActivity() {
		// Posted to the main looper, so this can be called from any thread while finish() still
		// runs on the main thread.
		new Handler(getMainLooper()).post(new Runnable() {
			public void run() {
				List<ControlActivity> open;
				synchronized (MyApplication.this) {
					// Copied under the lock because the list changes as the finished screens are
					// destroyed.
					open = new ArrayList<ControlActivity>(mActivities);
				}
				for (ControlActivity activity : open) {
					activity.finish();
				}
			}
		});
	}
}
