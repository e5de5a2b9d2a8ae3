/*
 * Keeps a private gallery on external storage, stores files there in encrypted form with a
 * trailing "$" on each name, and keeps matching thumbnails in an app-private folder that mirrors
 * the gallery's folder layout. Paths are built from the mutable static MAINFOLDER, so chageDefault
 * must run before getDefaultFolder, getThumbFile or CopyAssets if the hidden folder is to be used.
 * encryptFile and decryptFile pipe data through EncOutputStream or DecInputStream via copyStream,
 * which can report byte progress to a CustomTask and stop when it is cancelled. ScanThumTask walks
 * the gallery in the background, sums file sizes into the task's total and then calls
 * createThumbFor on each file.
 */
package com.ti.privateimage.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;

import com.ti.privateimage.CustomTask;
import com.ti.privateimage.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FileUtil {
	/**
	 * Read at call time by every path helper here, so reassigning it in chageDefault changes where
	 * all later paths point.
	 */
	public static String MAINFOLDER = Environment.getExternalStorageDirectory()
			+ "/Private_Gallery/";

	/**
	 * Context.getDir resolves a folder inside the app's private storage, named by the thumbfolder
	 * string resource; the exists check and mkdirs make sure it is present before any caller
	 * builds a path under it.
	 */
	public static File getThumbFolder(Context context) {
		File folder = context.getDir(context.getString(R.string.thumbfolder), Context.MODE_PRIVATE);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}
	
    /**
     * Keeps the visible Private_Gallery folder if it already exists; otherwise it switches
     * MAINFOLDER to the dot-prefixed hidden folder and raises isnew.
     */
    public static void chageDefault(){
  	  
  	  File folder = new File (Environment.getExternalStorageDirectory() +"/Private_Gallery/");
  	  if ( folder.exists()){
  		  System.out.println("Change default director found, don't do anything");
  	  }else {
  		FileUtil.MAINFOLDER = Environment.getExternalStorageDirectory() +"/.Private_Gallery/";
  		isnew =true;
  	  }
    }
	
	
	
	/**
	 * Example: with MAINFOLDER "/sdcard/Private_Gallery/" this gives
	 * "/sdcard/Private_Gallery/default/".
	 */
	public static String getDefaultFolder() {
		return MAINFOLDER + "default" + "/";
	}
	
	
	public static File getThumbDefaultFolder(Context context) {
		File folder = new File(getThumbFolder(context).getAbsolutePath() + File.separator
				+ context.getString(R.string.defaultfolder));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}
	

	/**
	 * Returns true only when a new thumbnail was made; an existing thumbnail gives false. The
	 * trailing "$" is stripped first, so an encrypted file and its plain name map to the same
	 * thumb path.
	 */
	public static boolean createThumbFor(File orgFile, Context mContext,CustomTask task) {
		boolean sucess = false;
		Log.i("FileUtil", "File: [" + orgFile.getAbsolutePath() + "]");

		String org = orgFile.getAbsolutePath();
		if (org.endsWith("$")) {
			org = org.substring(0, org.length() - 1); // remove $ at the end
		}

		String thumbFile = FileUtil.getThumbFile(org, mContext);
		if (new File(thumbFile).exists() && new File(thumbFile).isFile()) { // if exist do not create other thumb.
			Log.w("FileUtil", "Thumb already exist...." + "File: [" + thumbFile + "]");
		} else {
			Bitmap bitmap = BitmapUtils.createThumbFromDecoded(new File(thumbFile), org,task,mContext);
			// The bitmap is recycled here, so the caller only gets the boolean and the thumbnail
			// stays on disk.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				sucess = true;
			}
		}
		return sucess;
	}

	/**
	 * Children are deleted before their parent because File.delete fails on a non-empty directory.
	 * The result only reflects the top-level delete.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		Log.i("FileUtil", "Deleting Folder:" + fileOrDirectory.getAbsolutePath());
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		return fileOrDirectory.delete();
	}

	/**
	 * Swaps the MAINFOLDER prefix for the thumb folder and keeps the relative path. For example
	 * "/sdcard/Private_Gallery/default/a.png" becomes "<thumbFolder>/default/a.png". Any missing
	 * parent folders are created. A path that already contains the thumb folder is returned
	 * unchanged.
	 */
	public static String getThumbFile(String fileWithPath, Context mContext) {
		String thumbFile = "";
		String thumbailFolder = FileUtil.getThumbFolder(mContext).getAbsolutePath();
		if (!fileWithPath.contains(thumbailFolder)) {
			thumbFile = fileWithPath.replace(MAINFOLDER, "");
			thumbFile = thumbailFolder + "/" + thumbFile;

			File thumbDir = new File(new File(thumbFile).getParent());
			String dirPath = thumbDir.getAbsolutePath();
			if (!thumbDir.exists()) {
				if (!thumbDir.mkdirs()) {
					Log.e("IV", "Fail to create folder:[" + dirPath + "]");
				}
			}

			Log.i("IV", "thumbFile Path:[" + thumbFile + "]");
		} else {
			thumbFile = fileWithPath;
		}
		return thumbFile;
	}

	/**
	 * The list starts with "/" and "../" entries unless dirPath is the root. After those come the
	 * names of writable subdirectories, each ending in "/". Plain files are left out of the
	 * returned list.
	 */
	public static List<String> getDir(String dirPath) {
		List<String> item = new ArrayList<String>();
		List<String> path = new ArrayList<String>();

		String root = "/";
		File f = new File(dirPath);
		File[] files = f.listFiles();

		if (!dirPath.equals(root)) {

			item.add(root);
			path.add(root);

			item.add("../");
			path.add(f.getParent());

		}

		// listFiles gives null for a non-directory or an unreadable one; the null check makes that
		// an empty listing.
		for (int i = 0; files != null && i < files.length; i++) {
			File file = files[i];
			path.add(file.getPath());
			if (file.isDirectory()) {
				if (file.canWrite()) {
					item.add(file.getName() + "/");
				}
			}

		}
		return item;
	}

	/**
	 * Accepts non-directories whose extension, as returned by BitmapUtils.getExtension, equals
	 * jpg, jpeg, png or gif exactly. This is the same image set getType uses.
	 */
	public static final FileFilter ImageFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			boolean ret = false;
			if (!pathname.isDirectory()) {
				String name = pathname.getName();
				String extention = BitmapUtils.getExtension(name);
				if (extention != null && (extention.equals("jpg") || extention.equals("jpeg") || extention.equals("png") || extention
						.equals("gif"))) {
					ret = true;
				}
			}

			return ret;
		}
	};

	/**
	 * Only the direct children of self are collected, with no descent into subfolders. Directories
	 * are always skipped, and a null filter accepts every file.
	 */
	public static File[] listFiles(File self, FileFilter filter) {
		Collection<File> files = new LinkedList<File>();
		innerListFiles(files, self, filter);
		return files.toArray(new File[files.size()]);
	}

	public static void innerListFiles(Collection<File> files, File self, FileFilter filter) {
		File[] found = self.listFiles();
		if (found != null) {
			for (File file : found) {
				if (!file.isDirectory()) {
					if (filter == null || filter.accept(file)) {
						files.add(file);
					}
				}
			}
		}
		return;
	}

	/**
	 * Camera URIs already carry a file path. Other URIs are resolved through ImageUtil.getPath.
	 * File.length returns 0 when the file does not exist.
	 */
	public static long getSize(Uri selectedImageUri, boolean isCamera,Context mContext) {
		File fSource = null;
		String selectedImagePath;
		long size = 0;

		if (isCamera) {
			selectedImagePath = selectedImageUri.getPath();
		} else {
			selectedImagePath = ImageUtil.getPath(selectedImageUri, mContext);
		}

		fSource = new File(selectedImagePath);
		size = fSource.length();
		return size;

	}

	/**
	 * Image extensions are matched with equals, video extensions with equalsIgnoreCase, so
	 * "clip.MP4" gives "video". Anything unmatched, or a null extension, gives "unknown".
	 */
	public static String getType(String name) {
		String type = "unknown";
		String extention = BitmapUtils.getExtension(name);
		if (extention != null) {
			if (extention.equals("jpg") || extention.equals("jpeg") || extention.equals("png") || extention.equals("gif")) {
				type ="image";
			} else if (extention.equalsIgnoreCase("3GPP2") || extention.equalsIgnoreCase("3GP") || extention.equalsIgnoreCase("3GPP")
					|| extention.equalsIgnoreCase("3G2") || extention.equalsIgnoreCase("mp4") || extention.equalsIgnoreCase("MPEG")
					|| extention.equalsIgnoreCase("M4V") || extention.equalsIgnoreCase("AVI")) {
				type ="video";
			}
			
		}
		return type;
	}

	public static File encryptFile(String srcFile, File dtFile) {
		return FileUtil.encryptFile(srcFile, dtFile, null);
	}
	
	/**
	 * The output name is the source name cut at its last "$" plus a new "$", so "a.png" and
	 * "a.png$" both give "a.png$" inside dtFile. Errors are only printed, and the target File is
	 * still returned.
	 */
	public static File encryptFile(String srcFile, File dtFile, CustomTask task) {
		EncOutputStream os;
		File srcF, finalEncryFile;
		finalEncryFile = null;
		try {
			srcF = new File(srcFile);

			finalEncryFile = new File(dtFile.getPath() + File.separator + getFileNameWithoutDoller(srcF.getName()) + "$");
			Log.i("FileUtil", "Encry: [" + srcF.getAbsolutePath() + "] ==> [" + finalEncryFile.getAbsolutePath() + "]");

			os = new EncOutputStream(finalEncryFile);
			FileInputStream is = new FileInputStream(srcF);
			// The finally block closes both streams even when the copy throws, so the encrypted
			// output is flushed and file handles are released.
			try {
				copyStream(is, os, task);
			} finally {
				is.close();
				os.close();
			}
			Log.i("FileUtil", "Encry: Source Size:[" + srcF.length() + "] ==> [" + finalEncryFile.length() + "]");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return finalEncryFile;
	}

	/**
	 * Cuts at the last "$" wherever it sits. "a.png$" gives "a.png", "a$b.png" gives "a", and a
	 * name without "$" comes back unchanged.
	 */
	public static String getFileNameWithoutDoller(String fileName) {

		int pos = fileName.lastIndexOf("$");
		String newFile = fileName;
		if (pos >= 0) {
			newFile = fileName.substring(0, pos);
		}
		return newFile;
	}

	public static File decryptFile(String srcFile, File dtFile) {
		return FileUtil.decryptFile(srcFile, dtFile, null);
	}
	
	/**
	 * srcFile is given without its "$"; the method appends it. When dtFile is a directory, the
	 * output goes inside it under the plain source name. If the encrypted source is missing,
	 * nothing is written and dtFile is returned as passed.
	 */
	public static File decryptFile(String srcFile, File dtFile, CustomTask task) {
		DecInputStream is;
		File srcF;
		OutputStream os;

		try {
			srcF = new File(srcFile + "$");
			if (srcF.exists()) {
				if (dtFile.isDirectory()) {
					dtFile = new File(dtFile.getAbsoluteFile(), getFileNameWithoutDoller(srcF.getName()));
				}
				is = new DecInputStream(srcF);
				Log.i("FileUtil", "Decrypt: [" + srcF.getAbsolutePath() + "] ==> [" + dtFile.getAbsolutePath() + "]");
				// mkdirs returns false when the folder already exists, so this log line also
				// appears then.
				if (!new File(dtFile.getParent()).mkdirs()) {
					Log.e("FileUtil", "decrypt: Fail to create Dir:" + dtFile.getParent());
				}

				try {
					if (!dtFile.createNewFile()) {
						Log.e("FileUtil", "decrypt: Fail to create File:{" + dtFile.getAbsolutePath() + "]");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				os = new FileOutputStream(dtFile);
				try {
					copyStream(is, os, task);
				} finally {
					is.close();
					os.close();
				}
				Log.i("FileUtil", "Decrypt: Source Size[" + srcF.length() + "] ==> out Size:[" + dtFile.length() + "]");

			} else {
				Log.e("FileUtil", "Fiel not found.. : Decrypt: [" + srcF.getAbsolutePath() + "]");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return dtFile;
	}

	/**
	 * Broadcasts ACTION_MEDIA_MOUNTED for the external storage root so that media scanning runs
	 * over it again.
	 */
	public static void rescanSdcard(Context context) throws Exception {

		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addDataScheme("file");

		context
				.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
						+ Environment.getExternalStorageDirectory())));

	}

	public static InputStream getdecryptStream(String srcFile) {
		return FileUtil.getdecryptStream(srcFile, false);
	}

	/**
	 * isPurePath true uses srcFile as given; false appends "$". The result is null when the file
	 * does not exist or the stream cannot be opened, so callers must check for null.
	 */
	public static InputStream getdecryptStream(String srcFile, boolean isPurePath) {
		long ttime = System.currentTimeMillis();
		DecInputStream is = null;
		File srcF;
		try {
			srcF = new File(srcFile + (isPurePath ? "" : "$"));
			if (srcF.exists()) {
				is = new DecInputStream(srcF);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ttime = System.currentTimeMillis() - ttime;

		Log.e("FileUtil", "getdecryptStream: processTime: " + ttime);
		return is;

	}

	/**
	 * Looks at images taken up to now, newest first, and deletes the first one whose byte size
	 * equals tempfile's. At most five rows are examined.
	 */
	public static void deleteLast(Context mContext, File tempfile) {

		String[] projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.DATE_TAKEN };

		Cursor managedCursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.ImageColumns.DATE_TAKEN + " <= " + System.currentTimeMillis(), null,
				MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

		if (managedCursor != null) {
			int counter = 0;
			if (managedCursor.moveToFirst()) {
				do {
					int idColumn = managedCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
					int pathNameColumn = managedCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					int dateColumn = managedCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
					Date mDate = new Date(managedCursor.getLong(dateColumn));

					Log.d("Log", managedCursor.getString(pathNameColumn));
					File galeryFile = new File(managedCursor.getString(pathNameColumn));
					// only the gallery copy with the same size is removed
					if (galeryFile.length() == tempfile.length()) {
						galeryFile.delete();
						break;
					}
					// Counts non-matching rows. After the fifth miss the counter reaches 5 and the
					// loop condition ends the search.
					counter++;

				} while (managedCursor != null && managedCursor.moveToNext() && counter < 5);

			}
			managedCursor.close();
		}
	}

	private static void copyStream(InputStream is, OutputStream os) {
		copyStream(is, os, null);
	}
	
	/**
	 * Each chunk is written before progress is reported. A cancelled task stops after the current
	 * chunk, leaving a shorter output that callers still close and return.
	 */
	private static void copyStream(InputStream is, OutputStream os, CustomTask task) {		
		byte[] mbuffer = new byte[100024];
		int count = 0;
		try {
			while ((count = is.read(mbuffer)) != -1) {
				os.write(mbuffer, 0, count);
				
		        if(task!=null) {
		        	// mProcessedBytes accumulates across files, so the total set by ScanThumTask
		        	// covers the whole scan, not one file.
		        	task.mProcessedBytes += count;
		    		task.pubProgress(null);
		    		if(task.isCancelled()) {
		    			break;
		    		}
		        	Log.i("FileUtil","copyStream-"+task.mProcessedBytes);
		        }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Set only by chageDefault when it falls back to the hidden gallery folder.
	 */
	public static boolean isnew = false;

	public static void checkForThumb(Activity act) {
		isSingle = false;
		ScanThumTask st = new ScanThumTask(act);
		st.execute((Object[]) null);
	}

	/**
	 * Shared with ScanThumTask: true makes the scan cover only currFolder under MAINFOLDER;
	 * onPostExecute resets it.
	 */
	public static boolean isSingle = false;
	public static String currFolder = "";

	/**
	 * Sets isSingle and currFolder before starting the task, because doInBackground reads them
	 * from the static fields.
	 */
	public static void checkForSingleThumb(Activity act, String folder) {
		isSingle = true;
		currFolder = folder;

		ScanThumTask st = new ScanThumTask(act);
		st.execute((Object[]) null);
	}

	static class ScanThumTask extends CustomTask {

		Context mContext;

		ScanThumTask(Activity act) {
			super(act);
			mContext = act;
		}

		/**
		 * Collects every file under the given folder into list and skips any folder named like the
		 * thumb folder. Returns true only when the argument itself is a file.
		 */
		public boolean recursiveCheckForThumb(File fileOrDirectory, List<File> list, Context mContext) {
			boolean sucess = false;
			Log.i("FileUtil", "Folder:" + fileOrDirectory.getAbsolutePath());

			if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
				/**
				 * This is thum folder skip it.
				 */
				if (fileOrDirectory.getName().equalsIgnoreCase(mContext.getString(R.string.thumbfolder))) {
					return sucess;
				}
				for (File child : fileOrDirectory.listFiles()) {
					recursiveCheckForThumb(child, list, mContext);
				}

			}
			if (fileOrDirectory != null && fileOrDirectory.isFile()) {
				list.add(fileOrDirectory);
				sucess = true;
			}

			return sucess;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable horizontal dialog scaled 0–100 shows scan progress; onPostExecute
			// dismisses it and clears pd.
			pd = new ProgressDialog(mContext);
			pd.setTitle("Scaning...");
			pd.setMessage("Working..");
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMax(100);
			pd.setCancelable(false);
			pd.show();

		}

		@Override
		protected Void doInBackground(Object... params) {
			super.doInBackground(params);
			Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
			List<File> list = new ArrayList<File>();
			if(isSingle) {
				recursiveCheckForThumb(new File(MAINFOLDER+"/"+currFolder), list, mContext);
			} else {
				recursiveCheckForThumb(new File(MAINFOLDER), list, mContext);
			}
			
			// Sizes are summed before any thumbnail is built, so progress from copyStream can be
			// measured against the full total from the first byte.
			for (int i = 0; i < list.size(); i++) {
				mTotalBytes += list.get(i).length();
			}

			for (int i = 0; i < list.size(); i++) {
				FileUtil.createThumbFor(list.get(i), mContext,this);
			}
			
			return null;
		}

		public void onProgressUpdate(Object...values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (pd != null) {
				pd.cancel();
				pd = null;
			}

			// Puts the scan back into whole-gallery mode for the next checkForThumb call.
			isSingle = false;
		}
	}

	/* 
	 * Copy files from asset and save in private folder
	 */
	public static void CopyAssets(Context context) {
		// Uses mkdir rather than mkdirs, so each folder is created one level at a time: MAINFOLDER
		// first, then its default subfolder.
		AssetManager assetManager = context.getAssets();
		// Check if public folder exists, else creat it
		String[] files = null;
		File folder = new File(MAINFOLDER);
		if (!folder.exists()) {
			folder.mkdir();
		}
		//if defaut folder doesn't exist then create it
		folder = new File(getDefaultFolder());
		if (!folder.exists()) {
			folder.mkdir();
		}
		try {
			// retrieve all files from assetManager.
			files = assetManager.list("");
		} catch (IOException e) {
			
			e.printStackTrace();
			Log.e("tag", e.getMessage());
		}

		//only copy file with given type(.png)
		for (String filename : files) {
			// Only asset names ending in ".png$" are copied; they keep that name inside the
			// default folder.
			if (!filename.endsWith(".png$"))
				continue;
			InputStream in = null;
			OutputStream out = null;
			try {
				// save every file in defaut folder
				in = assetManager.open(filename);
				File outFile = new File(getDefaultFolder(), filename);
				if (!outFile.getParentFile().exists()) {
					outFile.getParentFile().mkdirs();
				}

				outFile.createNewFile();

				// copyFile does not close streams, so this caller flushes and closes both after
				// the copy.
				out = new FileOutputStream(outFile);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (Exception e) {
				
				e.printStackTrace();
				Log.e("tag", e.getMessage());
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Both streams stay open and belong to the
	 * caller.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	
}
