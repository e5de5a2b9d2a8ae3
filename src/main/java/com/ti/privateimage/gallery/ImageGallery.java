/*
 * Loads image file paths from the media store, newest taken first, into a grid. Each cell's
 * checkbox mirrors a list of selected file uris. Tapping a cell toggles its uri in that list. The
 * add button returns the list with RESULT_OK and closes the screen.
 */
package com.ti.privateimage.gallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.ti.privateimage.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the device's images; the ticked ones are returned as an EXTRA_STREAM list of uris.
 */
public class ImageGallery extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private final ArrayList<String> mPaths = new ArrayList<String>();
	private final ArrayList<Uri> mSelected = new ArrayList<Uri>();
	private BaseAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_gallery);
		// Only the DATA column, the file path, is read; a null cursor leaves the grid empty.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mPaths.add(cursor.getString(0));
			}
			cursor.close();
		}
		mAdapter = new ImageAdapter();
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
		findViewById(R.id.addimage).setOnClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The uri is rebuilt from the path on each tap. Equal paths give equal uris, so remove
		// finds an earlier selection.
		Uri uri = Uri.fromFile(new File(mPaths.get(position)));
		// remove returns false when the uri was not selected, which is the cue to add it. One tap
		// selects a cell and the next deselects it.
		if (!mSelected.remove(uri)) {
			mSelected.add(uri);
		}
		// Redraws the cells so each checkbox re-reads the selection.
		mAdapter.notifyDataSetChanged();
	}

	public void onClick(View view) {
		Intent result = new Intent();
		result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mSelected);
		setResult(RESULT_OK, result);
		finish();
	}

	private class ImageAdapter extends BaseAdapter {

		public int getCount() {
			return mPaths.size();
		}

		public Object getItem(int position) {
			return mPaths.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Cells are recycled, so every field, the checkbox state included, is set again on each
		 * call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(ImageGallery.this).inflate(R.layout.imagegrid_item, parent, false);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one eighth of each side, one sixty-fourth of the pixels. This decode runs
			// on the UI thread for every cell bound.
			options.inSampleSize = 8;
			Bitmap bitmap = BitmapFactory.decodeFile(mPaths.get(position), options);
			ImageView icon = (ImageView) view.findViewById(R.id.ivIcon);
			if (bitmap != null) {
				icon.setImageBitmap(bitmap);
			} else {
				icon.setImageResource(R.drawable.ic_missing_thumbnail_picture);
			}
			view.findViewById(R.id.ivPlay).setVisibility(View.GONE);
			CheckBox check = (CheckBox) view.findViewById(R.id.checkBox);
			check.setVisibility(View.VISIBLE);
			// The checkbox takes no clicks or focus, so taps reach the grid's item listener.
			check.setClickable(false);
			check.setFocusable(false);
			check.setChecked(mSelected.contains(Uri.fromFile(new File(mPaths.get(position)))));
			return view;
		}
	}
}
