package com.ti.privateimage.imagezoom;

import android.content.Context;

/**
 * The platform's pinch detector under the name the viewer uses; its SimpleOnScaleGestureListener
 * is inherited.
 */
public class ScaleGestureDetector extends android.view.ScaleGestureDetector {

	/**
	 * Adds nothing, and takes the platform's OnScaleGestureListener.
	 */
	public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
		super(context, listener);
	}
}
