package com.ti.privateimage.imagezoom;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation, in degrees, that it is to be drawn with.
 */
public class RotateBitmap {

	private final Bitmap mBitmap;
	private final int mRotation;

	public RotateBitmap(Bitmap bitmap, int degrees) {
		mBitmap = bitmap;
		// Normalised to 0..359 for any input, e.g. -90 becomes 270 and 450 becomes 90.
		mRotation = ((degrees % 360) + 360) % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	boolean isOrientationChanged() {
		// 90 and 270 swap the drawn width and height.
		return mRotation % 180 != 0;
	}

	/**
	 * Turns the bitmap about its centre and moves it back to the origin.
	 */
	Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (mBitmap != null && mRotation != 0) {
			// Centre to the origin, rotate, then move the centre to the middle of the rotated
			// size, so the result starts at 0,0.
			matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
			matrix.postRotate(mRotation);
			matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return matrix;
	}

	int getWidth() {
		// Requires a bitmap; callers check getBitmap() first.
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	int getHeight() {
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}
}
