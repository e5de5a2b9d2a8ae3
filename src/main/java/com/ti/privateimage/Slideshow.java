/*
 * A custom view that draws one bitmap at a time, fitted and centred on black. It advances through
 * a runnable that reposts itself every 3 seconds from the moment the view is attached until it is
 * detached. setDataSource must be called before the first tick, because the runnable reads the
 * source's size.
 */
package com.ti.privateimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

/**
 * Shows the data source's bitmaps one after another from the set position, looping, each for a
 * fixed interval.
 */
public class Slideshow extends View {

	static final int INTERVAL_MS = 3000;

	public interface DataSource {
		int getSize();

		Bitmap getBitmapForIndex(Context context, int position);
	}

	private final Handler mHandler = new Handler();
	private DataSource mDataSource;
	private int mPosition;
	private Bitmap mBitmap;

	private final Runnable mNextSlide = new Runnable() {
		public void run() {
			// Wraps to 0 after the last index: with 5 slides, position 4 goes to 0.
			setPosition((mPosition + 1) % mDataSource.getSize());
			mHandler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Slideshow(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}

	public void setDataSource(DataSource dataSource) {
		mDataSource = dataSource;
	}

	public void setPosition(int position) {
		mPosition = position;
		if (mBitmap != null) {
			// The previous bitmap is recycled before the next one is fetched, so the data source
			// has to hand out a new bitmap on each call.
			mBitmap.recycle();
		}
		mBitmap = mDataSource.getBitmapForIndex(getContext(), position);
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mHandler.postDelayed(mNextSlide, INTERVAL_MS);
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(mNextSlide);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null) {
			// Fit scale: a 2000x1000 bitmap in a 1000x1000 view gives min(0.5, 1) = 0.5, so it is
			// drawn 1000x500 starting 250 from the top.
			float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
			float w = mBitmap.getWidth() * scale;
			float h = mBitmap.getHeight() * scale;
			RectF dst = new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
			canvas.drawBitmap(mBitmap, null, dst, null);
		}
	}
}
