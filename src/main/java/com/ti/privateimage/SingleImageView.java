/*
 * An Android activity that shows one image at a time from a list of file paths passed in the
 * intent, with next and previous arrows, double-tap zoom, panning, rotation from a popup menu, and
 * a slideshow option. Moving to an image goes through selectRandomImage. It shows a cached
 * full-size bitmap if there is one, otherwise the thumbnail and a spinner, and then flushes cached
 * bitmaps far from the new position. LoadBitMapAsync polls mCurrentPosition from a background
 * thread, decodes the current and next images, and publishes each one to the UI thread, which
 * swaps out the thumbnail and caches the result in mBitMapArry. onResume starts that task and
 * onStop cancels it and recycles every cached bitmap.
 */
package com.ti.privateimage;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.ti.privateimage.imagezoom.ImageViewTouch;
import com.ti.privateimage.imagezoom.RotateBitmap;
import com.ti.privateimage.imagezoom.ScaleGestureDetector;
import com.ti.privateimage.menu.ActionItem;
import com.ti.privateimage.menu.QuickAction;
import com.ti.privateimage.util.BitmapUtils;
import com.ti.privateimage.util.FileUtil;

import java.util.ArrayList;

public class SingleImageView extends ControlActivity implements
		OnClickListener, AdListener {

	/**
	 * Created in setupOnTouchListeners; the root touch listener feeds it every event and it calls
	 * back into MyGestureListener.
	 */
	GestureDetector mGestureDetector;
	protected float mScaleFactor;
	protected int mDoubleTapDirection;
	protected float mCurrentScaleFactor;
	protected int mTouchSlop;
	protected ScaleListener mScaleListener;
	/**
	 * Created in onCreate with a ScaleListener; onScroll and onFling return false while it reports
	 * a pinch in progress.
	 */
	protected ScaleGestureDetector mScaleDetector;
	protected ImageViewTouch.GestureListener mGestureListener;

	/**
	 * mCurrentPosition is the index into mAllImages of the image on screen, and the background
	 * task polls it to choose what to decode. angle is the running rotation in degrees, changed by
	 * 90 per rotate action.
	 */
	int mCurrentPosition, angle = 0;
	ImageView imgNext, imgPrevious;
	Intent intent;
	Bitmap bitmap;
	ProgressBar loadingProgressBar;
	ArrayList<String> mAllImages;
	LinearLayout layoutPopup, layoutSlideShow;
	ActionItem right, left;

	LoadBitMapAsync mBackTask = null;
	Button mBtnRotateLeft, mBtnRotateRight;

	/**
	 * Each arrow has its own show and hide animation, so the two arrows can fade independently;
	 * the 500 ms duration is set at each use.
	 */
	private final Animation mHideNextImageViewAnimation = new AlphaAnimation(
			1f, 0f);
	private final Animation mHidePrevImageViewAnimation = new AlphaAnimation(
			1f, 0f);
	private final Animation mShowNextImageViewAnimation = new AlphaAnimation(
			0f, 1f);
	private final Animation mShowPrevImageViewAnimation = new AlphaAnimation(
			0f, 1f);

	final Handler mHandler = new Handler();
	/**
	 * One slot per path in mAllImages, where null means not cached. It is used from the UI thread
	 * and from LoadBitMapAsync, always through the synchronized helpers below.
	 */
	ArrayList<Bitmap> mBitMapArry = new ArrayList<Bitmap>();
	private ImageViewTouch mImageView;

	static final int MODE_NORMAL = 1;
	static final int MODE_SLIDESHOW = 2;

	/**
	 * How many images past the current one are decoded ahead and kept by flushUnwantedBitmaps;
	 * with 1 that is just the next image.
	 */
	private int MAX_CACHED_IMAGE = 1;

	private final Runnable mDismissOnScreenControlRunner = new Runnable() {
		@Override
		public void run() {
			hideOnScreenControls();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		AdView ad = (AdView) findViewById(R.id.adView);
		ad.setAdListener(this);
		FolderList.setAdView(ad, this);
		layoutPopup = (LinearLayout) findViewById(R.id.layoutMore);
		layoutSlideShow = (LinearLayout) findViewById(R.id.layoutSlideShow);

		layoutPopup.setVisibility(View.GONE);
		layoutSlideShow.setVisibility(View.GONE);

		loadingProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		loadingProgressBar.setVisibility(View.GONE);

		mImageView = (ImageViewTouch) findViewById(R.id.imageView1);
		imgNext = (ImageView) findViewById(R.id.next_image);
		imgPrevious = (ImageView) findViewById(R.id.prev_image);
		imgPrevious.setOnClickListener(this);
		imgNext.setOnClickListener(this);

		// The index of the first image to show; the path list must be present, because the cache
		// below is sized from it.
		mCurrentPosition = getIntent().getIntExtra("imageId", 0);
		mAllImages = getIntent().getStringArrayListExtra("imageFileNames");

		left = new ActionItem();
		// Filling with nulls lets addBitmapInList use set(index) for any valid position.
		for (int i = 0; i < mAllImages.size(); i++)
			mBitMapArry.add(null);
		mCurrentScaleFactor = 1.0F;
		mScaleListener = new ScaleListener();
		mScaleDetector = new ScaleGestureDetector(this, mScaleListener);
		setupOnTouchListeners(mImageView);
		// This needs mAllImages and both arrow views in place, so it must come after the lookups
		// above.
		updateNextPrevControls();

		left.setTitle("Rotate left");
		left.setIcon(getResources().getDrawable(R.drawable.rotate_anticlockwise));

		left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The rotation passed on is the running total, not a single step: two right
				// rotations and then one left give 90.
				angle -= 90;
				mImageView.setImageRotateBitmapReset(new RotateBitmap(
						mImageView.getDisplayBitmap().getBitmap(), angle),
						false);
			}
		});

		right = new ActionItem();
		right.setTitle("Rotate right");
		right.setIcon(getResources().getDrawable(R.drawable.rotate_clockwise));

		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				angle += 90;
				mImageView.setImageRotateBitmapReset(new RotateBitmap(
						mImageView.getDisplayBitmap().getBitmap(), +angle),
						false);
			}
		});

		layoutPopup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A new popup is built on every click, holding both rotate actions.
				QuickAction qa = new QuickAction(layoutPopup);
				qa.addActionItem(left);
				qa.addActionItem(right);
				qa.show();
				
			}
		});
		layoutSlideShow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The whole content view is replaced by a Slideshow over the same path list,
				// starting at the current position, so the image view and its listeners leave the
				// screen.
				Slideshow slideshow = new Slideshow(SingleImageView.this);
				RandomDataSource mDataSource;
				mDataSource = new RandomDataSource(mAllImages);
				slideshow.setDataSource(mDataSource);
				slideshow.setPosition(mCurrentPosition);
				// Swallow touches so the slideshow is not interrupted
				slideshow.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {

						return true;
					}
				});
				
				setContentView(slideshow);				
			}
		});
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new task is built on every resume, because an AsyncTask can be executed only once and
		// onStop cancels the previous one.
		mBackTask = new LoadBitMapAsync();
		mBackTask.execute();

		// After onStop flushed the cache this shows the thumbnail first, until the task publishes
		// the full image.
		selectRandomImage(mCurrentPosition);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		getApp().touch();
		// cancel(false) does not interrupt the thread; the loop stops at its next isCancelled
		// check, within about 100 ms or after the decode in progress.
		mBackTask.cancel(false);

		mBackTask = null;
		// This recycles every slot, including the bitmap on screen.
		flushAllBitmaps();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

	}

	/**
	 * If the index is out of range, get throws at the log line, the exception is printed and
	 * mCurrentPosition keeps its old value.
	 */
	public void selectRandomImage(int index) {
		try {
			Log.d("SingleImage", index + "=" + mAllImages.get(index));
			Bitmap bitmap = getBitmapFromList(index);
			if (bitmap == null) {
				// Show the thumbnail until the full image has been decoded
				bitmap = BitmapFactory.decodeFile(FileUtil.getThumbFile(
						mAllImages.get(index),
						this));
				mImageView.setImageBitmapReset(bitmap, true);
				mImageView.invalidate();
				loadingProgressBar.setVisibility(View.VISIBLE);
			} else {
				mImageView.setImageBitmapReset(bitmap, true);
			}
			// Setting the position here is what makes the background loop start decoding this
			// index and the next.
			mCurrentPosition = index;
			flushUnwantedBitmaps(mCurrentPosition);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key reveals both option buttons; the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			layoutPopup.setVisibility(View.VISIBLE);
			layoutSlideShow.setVisibility(View.VISIBLE);			
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on the background thread and returns null on any failure. After running out of memory
	 * it frees cached bitmaps outside the window around index, so a later decode has room, and the
	 * null is still published.
	 */
	public Bitmap decodeBitmap(int index) {
		Bitmap decodeBitmap = null;
		try {
			decodeBitmap = BitmapUtils.getDecodedBitmap(
					mAllImages.get(index));

		} catch (OutOfMemoryError e) {
			flushUnwantedBitmaps(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodeBitmap;
	}

	private void updateNextPrevControls() {
		// With 5 images, position 0 hides previous and shows next, and position 4 shows previous
		// and hides next.
		boolean showPrev = mCurrentPosition > 0;
		boolean showNext = mCurrentPosition < mAllImages.size() - 1;
		boolean isPrevVisible = imgPrevious.getVisibility() == View.VISIBLE;
		boolean isNextVisible = imgNext.getVisibility() == View.VISIBLE;
		// Animations start only when the visibility actually changes, so repeated calls do not
		// replay them. INVISIBLE from hideOnScreenControls counts as hidden, so a tap shows the
		// arrows again.
		if (showPrev && !isPrevVisible) {
			Animation anim = mShowPrevImageViewAnimation;
			anim.setDuration(500L);
			imgPrevious.startAnimation(anim);
			imgPrevious.setVisibility(View.VISIBLE);
		} else if (!showPrev && isPrevVisible) {
			Animation anim = mHidePrevImageViewAnimation;
			anim.setDuration(500l);
			imgPrevious.startAnimation(anim);
			imgPrevious.setVisibility(View.GONE);
		}
		if (showNext && !isNextVisible) {
			Animation anim = mShowNextImageViewAnimation;
			anim.setDuration(500l);
			imgNext.startAnimation(anim);
			imgNext.setVisibility(View.VISIBLE);
		} else if (!showNext && isNextVisible) {
			Animation anim = mHideNextImageViewAnimation;
			anim.setDuration(500l);
			imgNext.startAnimation(anim);
			imgNext.setVisibility(View.GONE);
		}
	}

	private void setupOnTouchListeners(View rootView) {
		// Returning false lets the arrows' click listeners still receive the tap.
		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		final OnTouchListener buttonListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scheduleDismissOnScreenControls();
				return false;
			}
		};

		OnTouchListener rootListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Every event restarts the hide timer, then goes to the gesture detector and to
				// the image view's own handler. Returning true keeps the rest of the gesture
				// coming to this listener.
				buttonListener.onTouch(v, event);
				mGestureDetector.onTouchEvent(event);
				mImageView.onTouchEvent(event);

				return true;
			}
		};

		imgNext.setOnTouchListener(buttonListener);
		imgPrevious.setOnTouchListener(buttonListener);

		rootView.setOnTouchListener(rootListener);
	}

	private void scheduleDismissOnScreenControls() {

		// Removing before posting restarts the countdown, so the arrows hide 2 seconds after the
		// last touch, not the first.
		mHandler.removeCallbacks(mDismissOnScreenControlRunner);
		mHandler.postDelayed(mDismissOnScreenControlRunner, 2000);
	}

	private void hideOnScreenControls() {

		// The arrows are made INVISIBLE rather than GONE, and updateNextPrevControls treats both
		// as hidden.
		if (imgNext.getVisibility() == View.VISIBLE) {
			Animation anim = mHideNextImageViewAnimation;
			anim.setDuration(500l);
			imgNext.startAnimation(anim);
			imgNext.setVisibility(View.INVISIBLE);
		}
		if (imgPrevious.getVisibility() == View.VISIBLE) {
			Animation anim = mHidePrevImageViewAnimation;
			anim.setDuration(500l);
			imgPrevious.startAnimation(anim);
			imgPrevious.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.prev_image:
			moveNextOrPrevious(-1);
			break;
		case R.id.next_image:
			moveNextOrPrevious(1);
			break;
		default:
			break;
		}

	}

	/**
	 * Delta is -1 or +1; a move past either end is ignored.
	 */
	private void moveNextOrPrevious(int delta) {
		int nextImagePos = mCurrentPosition + delta;
		if (nextImagePos >= 0 && nextImagePos < mAllImages.size()) {
			selectRandomImage(nextImagePos);

			updateNextPrevControls();
		}
	}

	/**
	 * A bad index, an empty slot and a recycled bitmap all give null, so callers treat each of
	 * them as not cached and decode again.
	 */
	private synchronized Bitmap getBitmapFromList(int index) {
		Bitmap bit = null;
		try {
			bit = mBitMapArry.get(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bit != null && bit.isRecycled()) {
			bit = null;
		}
		return bit;
	}

	private synchronized void addBitmapInList(Bitmap image, int index) {
		// Any bitmap already in the slot is recycled first. If set fails, the new bitmap is
		// recycled, since no slot would hold it.
		removeBitmapFromList(index);
		try {
			Log.i("view", "Image added.:[" + index + "]");
			mBitMapArry.set(index, image);
		} catch (Exception e) {
			recycleImage(image);
			e.printStackTrace();
		}
	}

	// Keeps only the previous, current and next cached bitmaps
	private synchronized void flushUnwantedBitmaps(int index) {
		for (int i = 0; i < index - 1; i++) {
			Bitmap tmp = getBitmapFromList(i);
			// The bitmap on screen is skipped, so the view never draws a recycled bitmap. For
			// index 5 this loop clears slots 0 to 3 and keeps 4.
			if (tmp != null
					&& !tmp.equals(mImageView.getDisplayBitmap().getBitmap())) {
				removeBitmapFromList(i);
			}
		}
		// Clears from index + MAX_CACHED_IMAGE + 1 up; for index 5 that starts at 7, so 5 and the
		// next are kept.
		for (int i = index + MAX_CACHED_IMAGE + 1; i < mBitMapArry.size(); i++) {
			Bitmap tmp = getBitmapFromList(i);
			if (tmp != null
					&& !tmp.equals(mImageView.getDisplayBitmap().getBitmap())) {
				removeBitmapFromList(i);
			}
		}
	}

	private synchronized void flushAllBitmaps() {
		Log.i("view", "flushAllBitmaps");
		for (int i = 0; i < mBitMapArry.size(); i++) {
			removeBitmapFromList(i);
		}
	}

	private synchronized void removeBitmapFromList(int index) {
		try {
			// The slot is nulled after recycling, so getBitmapFromList reports it as missing.
			Bitmap bitmap = mBitMapArry.get(index);
			if (recycleImage(bitmap)) {
				Log.i("view", "Image recycled.:[" + index + "]");
			}
			mBitMapArry.set(index, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean recycleImage(Bitmap image) {
		// Returns whether a recycle happened; null and already recycled bitmaps are no-ops.
		if (null != image && !image.isRecycled()) {
			image.recycle();
			return true;
		} else {
			return false;
		}
	}

	private class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		/**
		 * The lowest scale a double tap may pick.
		 */
		static final float MIN_ZOOM = 0.9f;

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A single tap brings back the arrows that suit the current position and restarts the
			// hide timer.
			updateNextPrevControls();
			scheduleDismissOnScreenControls();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			float scale = mImageView.getScale();
			float targetScale = mImageView.onDoubleTapPost(scale,
					mImageView.getMaxZoom());
			// The target is clamped to 0.9 through getMaxZoom, so a suggested 0.5 becomes 0.9. The
			// zoom is centred on the tap and animated over 200 ms.
			targetScale = Math.min(mImageView.getMaxZoom(),
					Math.max(targetScale, MIN_ZOOM));
			mCurrentScaleFactor = targetScale;
			mImageView.zoomTo(targetScale, e.getX(), e.getY(), 200);
			mImageView.invalidate();
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			boolean result = false;
			if (e1 != null && e2 != null) {
				// Panning happens only with one finger, no pinch, and a zoomed image; at scale 1
				// the scroll is ignored.
				if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
					return false;
				if (mScaleDetector.isInProgress())
					return false;
				if (mImageView.getScale() == 1f)
					return false;
				// GestureDetector distances are the old position minus the new, so they are
				// negated to move the image with the finger.
				mImageView.scrollBy(-distanceX, -distanceY);
				mImageView.invalidate();
				result = super.onScroll(e1, e2, distanceX, distanceY);
			}
			return result;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			boolean result = false;
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
				return false;
			if (mScaleDetector.isInProgress())
				return false;
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			// A fling faster than 800 px/s on either axis pans by half the finger's travel over
			// 300 ms; a 200 px drag to the right pans 100 px.
			if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
				mImageView.scrollBy(diffX / 2, diffY / 2, 300);
				mImageView.invalidate();
			}
			result = super.onFling(e1, e2, velocityX, velocityY);
			return result;
		}

	}

	class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

	}

	// Decodes the current and next full-size images in the background
	class LoadBitMapAsync extends AsyncTask {
		/**
		 * The position this task last started decoding for. It starts at -1, so the first pass
		 * always runs.
		 */
		int mIndex = -1;

		public LoadBitMapAsync() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Object doInBackground(Object... arg0) {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
			while (!isCancelled()) {
				// While the position is unchanged the thread sleeps in 100 ms steps instead of
				// decoding again.
				if (mIndex == mCurrentPosition) {
					SystemClock.sleep(100);
					continue;
				} else {
					mIndex = mCurrentPosition;
				}
				// Decodes mIndex through mIndex + MAX_CACHED_IMAGE, so position 3 gives 3 and 4.
				// The loop breaks as soon as the user moves, so the new position comes first. For
				// the last image the index past the end produces a null that is published and then
				// dropped.
				for (int i = mIndex; i <= mIndex + MAX_CACHED_IMAGE; i++) {
					if (mIndex != mCurrentPosition)
						break;

					if (getBitmapFromList(i) == null) {
						Bitmap bitmap = decodeBitmap(i);
						// The index and the bitmap, which may be null, go to the UI thread; the
						// cache is written there, not here.
						publishProgress(new Integer(i), bitmap);
					}

				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			int index = (Integer) values[0];
			Bitmap bitmap = (Bitmap) values[1];
			Log.i("View", "onProgressUpdate: index:[" + index + "]");

			// Only the image still on screen replaces the thumbnail; results for a neighbour or an
			// earlier position are only cached. A failed decode leaves the thumbnail.
			if (index == mCurrentPosition) {
				loadingProgressBar.setVisibility(View.GONE);
				if (bitmap != null)
					mImageView.setImageBitmapReset(bitmap, true);
			}
			// A decoded bitmap is stored only if its slot is still empty.
			if (getBitmapFromList(index) == null)
				addBitmapInList(bitmap, index);
		}

		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);
		}
	}

	@Override
	public void onDismissScreen(Ad arg0) {

	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {

	}

	@Override
	public void onLeaveApplication(Ad arg0) {

	}

	@Override
	public void onPresentScreen(Ad arg0) {

	}

	@Override
	public void onReceiveAd(Ad arg0) {

	}

}
