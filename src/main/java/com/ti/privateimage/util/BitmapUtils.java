/*
 * Decodes images for display and for thumbnails in two passes: a bounds-only pass picks a
 * power-of-two sample size, then the real decode runs. Stored files are read through FileUtil's
 * decrypting stream and plain files directly. Thumbnails are shrunk so the longer side is at most
 * 128 and saved as JPEG at quality 85. Video thumbnails are taken from a temporary decrypted copy.
 */
package com.ti.privateimage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.ti.privateimage.CustomTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	private static final int THUMB_SIZE = 128;
	private static final int MAX_DECODED_SIZE = 1024;

	/**
	 * The text after the last ".", case kept; null when the name has none.
	 */
	public static String getExtension(String name) {
		int pos = name.lastIndexOf('.');
		// For example, "a.b.jpg" gives "jpg", "a." gives "" and "abc" gives null.
		return pos < 0 ? null : name.substring(pos + 1);
	}

	public static boolean isVideoFile(String path) {
		return FileUtil.getType(path).equals("video");
	}

	/**
	 * Decodes the stored file path + "$", scaled down so that neither side is much over 1024.
	 */
	public static Bitmap getDecodedBitmap(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Each pass opens a new stream, because decode closes the one it reads.
		decode(FileUtil.getdecryptStream(path), options);
		options.inSampleSize = sampleSize(options, MAX_DECODED_SIZE);
		options.inJustDecodeBounds = false;
		return decode(FileUtil.getdecryptStream(path), options);
	}

	public static Bitmap createThumb(File thumbFolder, File source) {
		File thumbFile = new File(thumbFolder, FileUtil.getFileNameWithoutDoller(source.getName()));
		try {
			// The source is read as a plain file. An I/O failure is logged and gives null, and so
			// does an undecodable image.
			return writeThumb(thumbFile, decodeThumb(source.getPath(), false));
		} catch (IOException e) {
			Log.e("BitmapUtils", "Thumb failed for " + source, e);
			return null;
		}
	}

	public static Bitmap createThumb(File thumbFolder, File source, Context context) {
		return createThumb(thumbFolder, source);
	}

	/**
	 * Makes the thumbnail of a stored file (given without its "$"), decrypting it first, and counts
	 * the stored file's bytes as processed by the task.
	 */
	public static Bitmap createThumbFromDecoded(File thumbFile, String storedPath, CustomTask task, Context context) {
		try {
			Bitmap thumb;
			if (isVideoFile(storedPath)) {
				File plain = FileUtil.decryptFile(storedPath, context.getCacheDir(), task);
				thumb = createVideoThumb(plain);
				// The decrypted copy stays in the cache folder only while its frame is taken.
				plain.delete();
			} else {
				thumb = decodeThumb(storedPath, true);
				if (task != null) {
					// Counts the stored file's size (its path plus "$") as processed, then asks
					// the task to refresh its percentage.
					task.mProcessedBytes += new File(storedPath + "$").length();
					task.pubProgress((Object[]) null);
				}
			}
			return writeThumb(thumbFile, thumb);
		} catch (IOException e) {
			Log.e("BitmapUtils", "Thumb failed for " + storedPath, e);
			return null;
		}
	}

	/**
	 * A frame of the video, or null when it has none.
	 */
	public static Bitmap createVideoThumb(File video) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(video.getAbsolutePath());
			return retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Decodes a thumbnail-sized bitmap of a plain file, or of a stored one.
	 */
	private static Bitmap decodeThumb(String path, boolean stored) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(open(path, stored), options);
		options.inSampleSize = sampleSize(options, THUMB_SIZE);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = decode(open(path, stored), options);
		if (bitmap == null) {
			return null;
		}
		// Capped at 1 so small images are not enlarged: a 512x256 decode gives scale 0.25 and a
		// 128x64 thumbnail.
		float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		// Math.max(1, ...) stops a very thin image from rounding a side down to 0 pixels.
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		// createScaledBitmap can return the same bitmap when the size is unchanged, so the source
		// is recycled only when a new one was made.
		if (thumb != bitmap) {
			bitmap.recycle();
		}
		return thumb;
	}

	private static InputStream open(String path, boolean stored) throws IOException {
		return stored ? FileUtil.getdecryptStream(path) : new FileInputStream(path);
	}

	private static Bitmap decode(InputStream in, BitmapFactory.Options options) throws IOException {
		// A null stream from the decrypting opener becomes an IOException, so callers handle it
		// like any other I/O failure.
		if (in == null) {
			throw new IOException("Cannot open the file");
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private static int sampleSize(BitmapFactory.Options options, int size) {
		int sample = 1;
		// Doubles while one more halving still leaves the longer side at or above the target. With
		// 3000 wide and a target of 128, 3000/32 = 93 stops the loop at 16, so the decode is about
		// 187 wide.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap writeThumb(File thumbFile, Bitmap thumb) throws IOException {
		if (thumb == null) {
			return null;
		}
		FileOutputStream out = new FileOutputStream(thumbFile);
		try {
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
		}
		return thumb;
	}
}
