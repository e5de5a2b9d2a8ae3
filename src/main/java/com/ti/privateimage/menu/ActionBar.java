/*
 * A custom LinearLayout that inflates a title and an actions container, then adds one button per
 * Action, with the action's drawable above its label. Each button's click is passed to its action.
 * IntentAction starts an activity, and uses startActivityForResult when its request code is
 * nonzero.
 */
package com.ti.privateimage.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ti.privateimage.R;

/**
 * A title with a row of action buttons, each showing its icon and a word.
 */
public class ActionBar extends LinearLayout {

	private final TextView mTitle;
	private final LinearLayout mActions;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.actionbar, this);
		mTitle = (TextView) findViewById(R.id.actionbar_title);
		mActions = (LinearLayout) findViewById(R.id.actionbar_actions);
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void addAction(final Action action) {
		// Inflated with attachToRoot false so the container's layout params apply; the button is
		// added explicitly at the end of the method.
		Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.actionbar_item, mActions, false);
		button.setCompoundDrawablesWithIntrinsicBounds(0, action.getDrawable(), 0, 0);
		// The word under the icon is the drawable's own name, e.g. "image add".
		button.setText(getResources().getResourceEntryName(action.getDrawable()).replace('_', ' '));
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				action.performAction(view);
			}
		});
		mActions.addView(button);
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	/**
	 * Stores the drawable resource id, so subclasses only implement performAction.
	 */
	public static abstract class AbstractAction implements Action {
		private final int mDrawable;

		public AbstractAction(int drawable) {
			mDrawable = drawable;
		}

		public int getDrawable() {
			return mDrawable;
		}
	}

	/**
	 * Starts its intent, for a result when the request code is not 0.
	 */
	public static class IntentAction extends AbstractAction {
		private final Context mContext;
		private final Intent mIntent;
		private final int mRequestCode;

		public IntentAction(Context context, Intent intent, int drawable, int requestCode) {
			super(drawable);
			mContext = context;
			mIntent = intent;
			mRequestCode = requestCode;
		}

		public void performAction(View view) {
			// A nonzero code requires the context to be an Activity, since the cast throws
			// ClassCastException otherwise. With 0 the plain Context startActivity is used.
			if (mRequestCode != 0) {
				((Activity) mContext).startActivityForResult(mIntent, mRequestCode);
			} else {
				mContext.startActivity(mIntent);
			}
		}
	}
}
