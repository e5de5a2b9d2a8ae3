package com.ti.privateimage.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image view that fits its (rotated) bitmap to the view and lets the user zoom, by double tap or
 * pinch, and pan the zoomed image.
 */
public class ImageViewTouch extends ImageView {

	private static final float MAX_ZOOM = 4f;
	private static final long FRAME_MS = 16;

	/**
	 * The base matrix fits the rotated bitmap to the view. The supp matrix holds the user's zoom
	 * and pan, and the shown matrix is base followed by supp.
	 */
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final Handler mHandler = new Handler();
	private final ScaleGestureDetector mScaleDetector;
	private RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);

	/** The viewer's tap gestures; its zoom runs through this view's methods. */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(android.view.ScaleGestureDetector detector) {
				// Pinch zoom stays between the fit (1) and getMaxZoom().
				float scale = Math.min(getMaxZoom(), Math.max(1f, getScale() * detector.getScaleFactor()));
				zoomTo(scale, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		setImageRotateBitmapReset(new RotateBitmap(bitmap, 0), reset);
	}

	/**
	 * Shows the bitmap fitted to the view; without reset the zoom and pan stay.
	 */
	public void setImageRotateBitmapReset(RotateBitmap bitmap, boolean reset) {
		mBitmapDisplayed = bitmap;
		setImageBitmap(bitmap.getBitmap());
		if (reset) {
			mSuppMatrix.reset();
		}
		updateBaseMatrix();
		setImageMatrix(getImageViewMatrix());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateBaseMatrix();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Never null; its bitmap is null while nothing is shown.
	 */
	public RotateBitmap getDisplayBitmap() {
		return mBitmapDisplayed;
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		// The user's zoom only; 1 means fitted. The supp matrix holds only scales and
		// translations, so MSCALE_X is the scale.
		return mValues[Matrix.MSCALE_X];
	}

	public float getMaxZoom() {
		return MAX_ZOOM;
	}

	/**
	 * The next double-tap zoom: twice the current one up to the maximum, then back to the fit.
	 */
	public float onDoubleTapPost(float scale, float maxZoom) {
		// With maximum 4: 1 gives 2, 2 gives 4, 3 gives 4, and 4 goes back to 1.
		return scale >= maxZoom ? 1f : Math.min(scale * 2, maxZoom);
	}

	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final long start = SystemClock.uptimeMillis();
		final float from = getScale();
		mHandler.post(new Runnable() {
			public void run() {
				// Linear in time from the scale at the start. t is capped at 1, so the last frame
				// lands exactly on the target.
				float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
				zoomTo(from + (scale - from) * t, centerX, centerY);
				if (t < 1f) {
					mHandler.postDelayed(this, FRAME_MS);
				}
			}
		});
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		// postScale multiplies, so the factor is the ratio to the current scale, e.g. going from 2
		// to 3 uses 1.5.
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		center();
	}

	public void scrollBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
	}

	public void scrollBy(final float dx, final float dy, final float durationMs) {
		final long start = SystemClock.uptimeMillis();
		mHandler.post(new Runnable() {
			float mDoneX, mDoneY;

			public void run() {
				float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
				// Each frame moves only the part not yet moved by earlier frames, so the total
				// comes to exactly dx, dy.
				scrollBy(dx * t - mDoneX, dy * t - mDoneY);
				mDoneX = dx * t;
				mDoneY = dy * t;
				if (t < 1f) {
					mHandler.postDelayed(this, FRAME_MS);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only pinches are handled here. Returning true keeps the rest of each gesture coming to
		// this view.
		mScaleDetector.onTouchEvent(event);
		return true;
	}

	private Matrix getImageViewMatrix() {
		Matrix matrix = new Matrix(mBaseMatrix);
		matrix.postConcat(mSuppMatrix);
		return matrix;
	}

	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		// Stays identity until there is a bitmap and a laid-out size.
		if (mBitmapDisplayed.getBitmap() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float w = mBitmapDisplayed.getWidth();
		float h = mBitmapDisplayed.getHeight();
		// Uses the rotated size, e.g. 1000x500 in a 500x500 view fits by 0.5 and is moved 125
		// down.
		float scale = Math.min(getWidth() / w, getHeight() / h);
		// Order matters: rotation into the bitmap's own box first, then the scale, then the
		// centring shift.
		mBaseMatrix.postConcat(mBitmapDisplayed.getRotateMatrix());
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
	}

	/**
	 * Keeps the image on screen: centred along a side where it is smaller than the view, and with no
	 * gap at an edge where it is larger.
	 */
	private void center() {
		if (mBitmapDisplayed.getBitmap() != null) {
			RectF rect = new RectF(0, 0, mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight());
			getImageViewMatrix().mapRect(rect);
			mSuppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(getImageViewMatrix());
		invalidate();
	}

	private static float shift(float start, float end, int size) {
		if (end - start < size) {
			// Smaller than the view: centre it, e.g. 100 wide starting at 10 in a 300 view shifts
			// by 90.
			return (size - (end - start)) / 2f - start;
		}
		// Larger than the view: close a gap at the start first, otherwise at the end.
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
