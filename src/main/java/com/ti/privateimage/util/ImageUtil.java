package com.ti.privateimage.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageUtil {

	/**
	 * The file path behind a picked uri: a file uri's own path, or the MediaStore DATA column of a
	 * content uri (null when the provider has none).
	 */
	public static String getPath(Uri uri, Context context) {
		// A file uri already carries the path; only content uris need the resolver.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null,
				null);
		if (cursor != null) {
			// An empty cursor leaves the path null.
			if (cursor.moveToFirst()) {
				// Throws if the provider's cursor has no DATA column, rather than returning null.
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
			// Closed on both the empty and the found path.
			cursor.close();
		}
		return path;
	}
}
