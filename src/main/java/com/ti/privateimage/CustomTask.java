package com.ti.privateimage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Background file work with a progress dialog whose percentage follows the bytes processed.
 */
public class CustomTask extends AsyncTask<Object, Object, Object> {

	public Activity mActivity;
	public ProgressDialog pd;
	public long mTotalBytes;
	public long mProcessedBytes;
	public int mProgress;

	public CustomTask(Activity activity) {
		mActivity = activity;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return null;
	}

	/**
	 * Lets the file helpers publish progress from the background thread.
	 */
	public void pubProgress(Object... values) {
		publishProgress(values);
	}

	@Override
	public void onProgressUpdate(Object... values) {
		// Skipped until a dialog is set and the total is known, which also avoids dividing by
		// zero.
		if (pd != null && mTotalBytes > 0) {
			// Percent from the byte counts, e.g. 3000 of 12000 bytes gives 25. The product is
			// taken in long before the division.
			pd.setProgress((int) (mProcessedBytes * 100 / mTotalBytes));
		}
	}
}
