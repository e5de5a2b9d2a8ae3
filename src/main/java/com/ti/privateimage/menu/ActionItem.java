/*
 * A plain holder of a title, icon and click listener, which QuickAction reads through the
 * package-private getters when it builds a row. Any of the three may be left null; a null listener
 * is skipped on tap.
 */
package com.ti.privateimage.menu;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction popup.
 */
public class ActionItem {

	private String mTitle;
	private Drawable mIcon;
	private View.OnClickListener mListener;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	String getTitle() {
		return mTitle;
	}

	Drawable getIcon() {
		return mIcon;
	}

	View.OnClickListener getListener() {
		return mListener;
	}
}
