/*
 * Plays one video from a list of encrypted files by first decrypting it to a file in the app's
 * cache directory and pointing a VideoView at that copy. onCreate sets up the window and listeners
 * and starts WriteFileTask, whose background step copies the decrypted stream while a progress
 * dialog is shown. Its post-execute step attaches the copy to the view, and the prepared listener
 * then starts playback. The decrypted copy is deleted when playback completes, when the screen
 * pauses or is destroyed, or when the copy fails, and pausing also finishes the activity.
 */
package com.ti.privateimage;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ti.privateimage.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Application Activity: plays an encrypted video file
 * by decrypting it to a temporary file first.
 */
public class VideoPlayActivity extends ControlActivity
{
	File tempFile;	
   private VideoView mVideoView;
	private ArrayList<String> mLstVideoPath;
	private int currentPosition;
	private MediaController mMediaController;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);     
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN
							);     
		setContentView(R.layout.videoplayer);
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		mLstVideoPath = getIntent().getStringArrayListExtra("videoFileNames");
		// Index into the path list of the video to play.
		currentPosition = getIntent().getIntExtra("videoId", 0);
		mMediaController = new MediaController(this);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			public void onPrepared(MediaPlayer mp) {
				
				mVideoView.start();
				
			}
		});
		
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
				VideoPlayActivity.this.finish();			
			}
		});
		this.setProgressBarIndeterminateVisibility(true);
	
			// An offset of 0 plays the video at the index given in the intent.
			new WriteFileTask().execute(0);
	}
	
	/**
	 * Shifts currentPosition by i and, if it stays inside the list, decrypts that path into the
	 * cache directory; an out-of-range position writes nothing, so no file is left to play.
	 */
	private void writeTempfile(int i, CustomTask task) {
		boolean written = false;
		try {

			currentPosition = currentPosition + i;
			if (currentPosition >= 0 && currentPosition < mLstVideoPath.size()) {
				String fileName = mLstVideoPath.get(currentPosition);
				if (task != null) {
					File tmp = new File(fileName + "$");
					if (tmp.exists()) {

					}
					task.mTotalBytes = tmp.length();
				}
				// Named after the last path segment plus "$": "/x/clip.mp4" becomes "clip.mp4$" in
				// the cache directory, so two videos with the same file name map to the same copy.
				tempFile = new File(getCacheDir(),
						fileName.substring(fileName.lastIndexOf("/") + 1)
						+ "$");
				tempFile.createNewFile();
				InputStream inStream = FileUtil.getdecryptStream(fileName);
				OutputStream outStrm = new FileOutputStream(tempFile);
				// Copies in 100024-byte chunks, adding each count to the task's processed bytes
				// and publishing progress after each chunk.
				byte[] readByte = new byte[100024];
				int byteRead;
				try {
					while ((byteRead = inStream.read(readByte)) > 0) {
						outStrm.write(readByte, 0, byteRead);
						task.mProcessedBytes = task.mProcessedBytes + byteRead;
						if (task != null) {
							task.pubProgress(null);
						}
					}
				} finally {
					// Both streams are closed even when a read or write fails.
					outStrm.close();
					inStream.close();
				}
				written = true;
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A copy that failed part way is not played.
		if (!written && tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}
	}

	class WriteFileTask extends CustomTask {

		public WriteFileTask() {
			super(null);			
		}

		protected void onPreExecute() {
			super.onPreExecute();

			// Non-cancelable horizontal dialog scaled from 0 to 100, shown while decryption runs.
			pd = new ProgressDialog(VideoPlayActivity.this);
			pd.setTitle("Decrypting...");
			pd.setMessage("Working..");
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMax(100);
			pd.setCancelable(false);
			pd.show();
		}

		protected Void doInBackground(Object... params) {

			super.doInBackground(params);
			writeTempfile((Integer) params[0], this);
			return null;
		}

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (pd != null) {
				pd.cancel();
				pd = null;
			}
			pd = null;
			VideoPlayActivity.this.setProgressBarIndeterminateVisibility(false);
			// A screen already left deletes the copy, which nothing will play.
			if(isFinishing() && tempFile != null) {
				tempFile.delete();
				tempFile = null;
			}
			// Playback is set up only if a temp file was written; it starts in onPrepared.
			if(tempFile!=null){
			mVideoView.setVideoPath(tempFile.getPath());
	     mVideoView.setMediaController(mMediaController);
	     mVideoView.requestFocus();
			}
		}

	}

	protected void onPause() {
		super.onPause();
		// delete the decrypted temporary file
		if(tempFile != null && tempFile.exists()) {
			tempFile.delete();
			tempFile = null;
		}
		getApp().touch();
		// Leaving the screen ends playback, because the decrypted copy has already been deleted.
		finish();
	}

	protected void onDestroy() {
		super.onDestroy();
		getApp().touch();
		if(tempFile != null && tempFile.exists()) {
			tempFile.delete();
			tempFile = null;
		}
	}
}
