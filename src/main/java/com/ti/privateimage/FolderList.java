/*
 * Rebuilds the folder list on each resume from the top-level directories under the main folder,
 * skipping dot-named ones and sorting by name. A tap starts ShowPhotosGrid with the folder name
 * and its file count, passed as extras keyed by string resources. onCreate copies assets and
 * requests an ad before the grid gets its listener.
 */
package com.ti.privateimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.ti.privateimage.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Launcher screen: lists the gallery's folders and opens a tapped one in ShowPhotosGrid.
 */
public class FolderList extends ControlActivity implements AdapterView.OnItemClickListener {

	private final List<String> mFolders = new ArrayList<String>();
	private GridView mGrid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foldergrid);
		setAdView((AdView) findViewById(R.id.adView), this);
		FileUtil.CopyAssets(this);
		mGrid = (GridView) findViewById(R.id.gvMain);
		mGrid.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared and refilled on every resume, so folders added or removed in the meantime show
		// up. The list indexes must match the adapter set below, because onItemClick reads from
		// this list.
		mFolders.clear();
		File[] files = new File(FileUtil.MAINFOLDER).listFiles();
		// listFiles returns null when the folder is missing or unreadable; the grid then shows no
		// folders.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && !file.getName().startsWith(".")) {
					mFolders.add(file.getName());
				}
			}
		}
		Collections.sort(mFolders);
		mGrid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mFolders));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String folder = mFolders.get(position);
		Intent intent = new Intent(this, ShowPhotosGrid.class);
		intent.putExtra(getString(R.string.folderinfo), folder);
		intent.putExtra(getString(R.string.count),
				FileUtil.listFiles(new File(FileUtil.MAINFOLDER + folder), null).length);
		startActivity(intent);
	}

	public static void setAdView(AdView adView, Activity activity) {
		adView.loadAd(new AdRequest());
	}
}
