/*
 * Moves media into a private, encrypted folder, either from a camera shot or from files shared to
 * the app. A shared send first shows a picker of the non-hidden subfolders of the main folder. A
 * camera launch captures straight into a temp file and uses a fixed folder. Either way a
 * CopyFileTask runs copyFile for each item: it saves a thumbnail, encrypts the source into the
 * chosen folder, and deletes the source only when the encrypted copy matches its length. The
 * static currentFolder must be set before the task starts, and the activity finishes when the task
 * ends.
 */
package com.ti.privateimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.ti.privateimage.util.BitmapUtils;
import com.ti.privateimage.util.FileUtil;
import com.ti.privateimage.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ShareActivity extends ControlActivity {
	/**
	 * Camera capture target, set in performCameraAction and removed by copyFile once the capture
	 * has been encrypted.
	 */
	private static File tempfile = null;
	private static File thumbDataFolder = null;
	/**
	 * Destination subfolder name shared by the picker, the camera path and copyFile; static, so it
	 * outlives this instance.
	 */
	private static String currentFolder;
	private String[] folders;
	/**
	 * Task started from the picker; onDestroy detaches it from this activity.
	 */
	private CopyFileTask task = null;
	private AlertDialog alert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String TAG = "ShareActivity";
		Log.i(TAG, "onCreate");
		final Intent intent = getIntent();
		File mainfolder = new File(FileUtil.MAINFOLDER);
		thumbDataFolder = FileUtil.getThumbFolder(getApplicationContext());

		boolean ispCam = intent.getBooleanExtra("iscamera", false);
		if (ispCam) {
			// Clears the flag on the launching intent so the intent no longer reads as a camera
			// request.
			intent.putExtra("iscamera", false);
			currentFolder = "PIB_Camara";
			performCameraAction();
		} else if (Intent.ACTION_SEND.equals(intent.getAction())
				&& intent.hasExtra(Intent.EXTRA_STREAM)
				|| Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())
				&& intent.hasExtra(Intent.EXTRA_STREAM)) {
			//we have intent better to ask user that in which folder he/she want to move.
			folders = mainfolder.list(fileFilter);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pick a folder where u want to move");
			builder.setSingleChoiceItems(folders, -1,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							// The folder must be stored before the task starts, because copyFile
							// reads currentFolder on the background thread.
							ShareActivity.currentFolder = folders[item];
							alert.cancel();
							alert = null;
							intent.putExtra("selectedFolder", currentFolder);
							String TAG = "ShareActivity";
							Log.i(TAG, "Picked folder..." + currentFolder);
							task = new CopyFileTask(false);
							task.execute(intent);

						}
					});
			alert = builder.create();
			alert.show();
		}

	}
	@Override
	protected void onStart() {
		super.onStart();
		String TAG = "ShareActivity";
		Log.i(TAG, "onStart");
	}
	@Override
	protected void onStop() {
		super.onStop();
		String TAG = "ShareActivity";
		Log.i(TAG, "onStop");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(task!=null)
		task.mActivity = null;
		if(alert!=null)
		alert.cancel();
		String TAG = "ShareActivity";
		Log.i(TAG, "onDestory");
	}
	/**
	 * Encrypts the given file into the current folder and returns its
	 * thumbnail, or null if the file was not moved.
	 */
	public Bitmap copyFile(Uri imgUri, boolean isFromCamera, CustomTask task) {
		String selectedImagePath = null;
		if (isFromCamera)
			selectedImagePath = imgUri.getPath();
		else {
			selectedImagePath = ImageUtil.getPath(imgUri, this);
		}
		// The source length is read up front; it serves both the size limit and the final length
		// check after encryption.
		long sizeOfFile = new File(selectedImagePath).length();
		long maxSize = SettingPreference.getIntValue(SettingPreference.KEY_MAX_FILE_SIZE, 100, this);
		// The setting is in megabytes; the default 100 gives 100 * 1024 * 1024 = 104857600 bytes.
		maxSize = maxSize * 1024 * 1024;
		String TAG = "ShareActivity";
		Log.d(TAG, "Size of source File:" + sizeOfFile+ ", Size in settings: [" + maxSize+"]");
		Bitmap tempBit = null;
		if (sizeOfFile > maxSize) {
			// not to copy rather show msg to user
			final String msg = "File [" + selectedImagePath
					+ "] is to large:[" + (sizeOfFile / 1024/1024)
					+ " MB]";
			final Activity activity = this;
			// Toasts must be shown on the UI thread, and this method runs inside the background
			// task.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(activity, msg,
							Toast.LENGTH_LONG);
					toast.show();
				}
			});
		} else {

			File dtFile = new File(FileUtil.MAINFOLDER + "/" + currentFolder);
			dtFile.mkdirs();
			File thumbFile = new File(thumbDataFolder.getPath()
					+ File.separator + currentFolder);
			if (!thumbFile.exists()) {
				thumbFile.mkdir();
			}

			File mediafile = new File(selectedImagePath);
			File targetFile = new File(dtFile.getPath() + File.separator
					+ FileUtil.getFileNameWithoutDoller(mediafile.getName()));
			if (BitmapUtils.isVideoFile(selectedImagePath)) {
				String[] proj = { MediaStore.Video.Media._ID,
						MediaStore.Video.Media.DISPLAY_NAME,
						MediaStore.Video.Media.DATA };
				// Looks up the video by display name only; when several rows match, the first
				// one's id supplies the micro thumbnail.
				Cursor cursor = managedQuery(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
						MediaStore.Video.Media.DISPLAY_NAME + "=?",
						new String[] { (new File(selectedImagePath))
								.getName() }, null);
				if (cursor != null && cursor.moveToFirst()) {
					long fileid = cursor
							.getLong(cursor
									.getColumnIndex(MediaStore.Video.Media._ID));
					// Get thumbnail
					ContentResolver crThumb = getContentResolver();
					tempBit = MediaStore.Video.Thumbnails.getThumbnail(crThumb,
							fileid, MediaStore.Video.Thumbnails.MICRO_KIND,
							null);
					cursor.close();
				}

				// Falls back to building a thumbnail from the file itself when MediaStore has
				// none.
				if (tempBit == null)

					tempBit = BitmapUtils
							.createVideoThumb(new File(selectedImagePath));
				try {
					// Save to File
					File tFile = new File(thumbFile, targetFile.getName());
					// The thumbnail is written as JPEG at quality 100 into the per-folder
					// thumbnail directory; failures are only logged.
					FileOutputStream fos = new FileOutputStream(tFile);
					try {
						tempBit.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					} finally {
						fos.close();
					}
					Log.i(TAG, "Thumb Name:[" +
					tFile.getAbsolutePath() + "] Size:" + tFile.length());

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Image file
				tempBit = BitmapUtils.createThumb(thumbFile, new File(
						selectedImagePath), this);

				if (tempBit == null)
					tempBit = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_missing_thumbnail_picture);
			}

			File encryptedFile = null;
			try {

				// The task is passed through to the encryption step; an exception leaves
				// encryptedFile null, which triggers the rollback below.
				encryptedFile = FileUtil.encryptFile(selectedImagePath, dtFile,
						task);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// For a camera shot the temp capture file is also cleaned up, whether or not the move
			// succeeds.
			if (isFromCamera && tempfile != null && tempfile.exists()) {

				try {
					FileUtil.deleteLast(this, tempfile);
				} catch (Exception e) {

					e.printStackTrace();
				}

			}
			File forgetFile = new File(selectedImagePath);

			// Compared with the size measured before the camera's copies were cleared.
			if (forgetFile != null && encryptedFile != null
					&& encryptedFile.length() == sizeOfFile) {
				forgetFile.delete();
			} else {
				// encrypted copy is incomplete: keep the source and undo
				Log.e(TAG, "Will not delete file as encry file lenght not match");
				if (encryptedFile != null)
					encryptedFile.delete();
				if (thumbFile != null)
					new File(thumbFile, targetFile.getName()).delete();
				// Recycling and clearing the bitmap makes the method return null, which tells the
				// caller this item was not moved.
				if (tempBit != null && !tempBit.isRecycled()) {
					tempBit.recycle();
					tempBit = null;
				}
			}

		}
		return tempBit;
	}
	/**
	 * Launches the camera with output into a timestamped temp file in external storage; the result
	 * comes back to onActivityResult with request code 2.
	 */
	public void performCameraAction() {
		// Let camera know about the intent
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// capture image and delete after processing
		String fileName = System.currentTimeMillis() + ".jpg$";
		tempfile = new File(Environment.getExternalStorageDirectory(), fileName);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempfile));
		cameraIntent.putExtra("return-data", true);
		startActivityForResult(cameraIntent, 2);

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Camera", "Request " + requestCode + "Result " + resultCode);

		if (resultCode == RESULT_OK && requestCode == 2) {
			Log.e("Camera", "else part");
			if (data == null) {
				data = new Intent();
			}
			// The path is handed to the task as the "selectedImage" extra, which the camera branch
			// of doInBackground reads.
			if (tempfile != null) {
				String selectedImagePath = tempfile.getAbsolutePath();
				data.putExtra("selectedImage", selectedImagePath);
				CopyFileTask task = new CopyFileTask(true);
				task.execute(data);
			}
		}
	}
	FilenameFilter fileFilter = new FilenameFilter() {

		public boolean accept(File dir, String name) {
			return new File(dir.getAbsoluteFile(), name).isDirectory()
					&& !name.startsWith(".");
		}
	};

	/**
	 * Background mover: it shows a progress dialog, runs copyFile per item, updates the dialog's
	 * message, then finishes the activity.
	 */
	class CopyFileTask extends CustomTask {
		/**
		 * Chooses between reading the shared stream extras and reading the camera's
		 * "selectedImage" path.
		 */
		boolean isCamera;
		ArrayList<Parcelable> list = null;

		CopyFileTask(boolean fromCamera) {
			super(ShareActivity.this);
			isCamera = fromCamera;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String TAG = "ShareActivity";
			Log.i(TAG, "onPreExecute");
			pd = new ProgressDialog(ShareActivity.this);
			pd.setTitle("Moving...");
			pd.setMessage("Working..");
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMax(100);
			pd.setCancelable(false);
			pd.show();
		}
		@Override
		protected Void doInBackground(Object... params) {
			super.doInBackground(params);
			String TAG = "ShareActivity";
			Log.i(TAG, "doInBackground");
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			try {
				// The intent is either the picker's original share intent or the camera result
				// intent.
				Intent intent = (Intent) params[0];
				if (!isCamera) {
					 Log.i(TAG, "Intent: ACTION:" +intent);
					if (Intent.ACTION_SEND.equals(intent.getAction())
							&& intent.hasExtra(Intent.EXTRA_STREAM)) {

						list = new ArrayList<Parcelable>();
						 Log.i(TAG, "Single:" +String.valueOf(intent
						 .getParcelableExtra(Intent.EXTRA_STREAM)));

						// A single send is wrapped in a one-item list, so both send actions share
						// the loop below.
						list.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
					} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent
							.getAction())
							&& intent.hasExtra(Intent.EXTRA_STREAM)) {
						list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					}
					 Log.i(TAG, "List Size:"+(list != null ? list.size() : 0));

					if (list != null && list.size() > 0) {
						// Progress is split evenly across items; with 3 items count is 33, so the
						// values published before each copy are 0, 33 and 66.
						int count = 100 / list.size();
						int prog = 0;
						long fileSize = 0;
						// Sizes of all items are summed into mTotalBytes before any copy starts.
						for (int i = 0; i < list.size(); i++) {
							fileSize = FileUtil.getSize((Uri) list.get(i), false,
									ShareActivity.this);
							mTotalBytes += fileSize;
						}
						for (int i = 0; i < list.size(); i++) {
							fileSize = FileUtil.getSize((Uri) list.get(i), false,
									ShareActivity.this);
							String msg = "Moving: "
									+ ((Uri) list.get(i)).getLastPathSegment()
									+ ",Size:[" + (fileSize / 1024) + " KB]";
							// The warning is appended once the combined size passes 25,000,000
							// bytes.
							if (mTotalBytes>(25*1000*1000))
								
								msg += "\n Warning: Total size is very large may take more couple of minutes or even more";
								
							mProgress = prog;
							publishProgress(new Integer(prog), msg, null);
							// Runs on this background thread; a null result means the item was too
							// large or its encrypted copy did not match.
							Bitmap bt = copyFile((Uri) list.get(i), isCamera, this);
							prog += count;
							if (bt != null)
								publishProgress(new Integer(prog), "Working");
						}
						return null;
					}
				} else {
					File imgFile = new File(intent
							.getStringExtra("selectedImage"));
					// For a camera shot the total is the one captured file, and progress is
					// reported as a fixed 10.
					mTotalBytes=imgFile.length();	
					String pathOfFile="Moving: " + imgFile.getName()+ ",Size:[" + (imgFile.length() / 1024) + " KB]";
					if (imgFile.length()>(25*1000*1000))					
						pathOfFile += "\n Warning: File is large may take more couple of minutes or even more";
					publishProgress(new Integer(10),pathOfFile,null);					
					Log.i(TAG, "calling copyFile file...");
					Bitmap bt = copyFile(Uri.fromFile(imgFile), isCamera, this);

					if (bt != null)
						pubProgress(new Integer(10), "Working");

				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			return null;
		}
		@Override
		public void onProgressUpdate(Object... value) {
			super.onProgressUpdate(value);
			// update UI

			if (value != null && value.length >= 1 && value[1] != null) {
				String msg = (String) value[1];
				if (pd != null)
					pd.setMessage(msg);

			}

			super.onProgressUpdate(value);
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {

				if (!isCamera) {
					// A media rescan is requested only for shared files, which were removed from
					// their original locations.
					FileUtil.rescanSdcard(ShareActivity.this);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The activity finishes whether the moves succeeded or failed.
			ShareActivity.this.finish();
		}
	}
}
