/*
 * Inflates the popup layout once. Each added item becomes a row with its icon and title in the
 * tracks container, and show drops the window below the anchor view.
 */
package com.ti.privateimage.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ti.privateimage.R;

/**
 * A popup by its anchor that lists action items; tapping one runs its listener and closes the
 * popup.
 */
public class QuickAction {

	private final View mAnchor;
	private final PopupWindow mWindow;
	private final LinearLayout mTracks;

	public QuickAction(View anchor) {
		mAnchor = anchor;
		LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
		View root = inflater.inflate(R.layout.popup, null);
		mTracks = (LinearLayout) root.findViewById(R.id.tracks);
		// The last argument makes the window focusable, so it receives key events such as back.
		mWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public void addActionItem(final ActionItem item) {
		View view = LayoutInflater.from(mAnchor.getContext()).inflate(R.layout.action_item, mTracks, false);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
		((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissing first closes the popup on every tap, even for an item with no
				// listener.
				mWindow.dismiss();
				if (item.getListener() != null) {
					item.getListener().onClick(v);
				}
			}
		});
		mTracks.addView(view);
	}

	public void show() {
		mWindow.showAsDropDown(mAnchor);
	}
}
