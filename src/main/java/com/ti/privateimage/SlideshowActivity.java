/*
 * Runs a full-screen slideshow over the image paths passed in the launching intent by cross-fading
 * two stacked ImageViews. onCreate decodes the first two images and starts a background loader.
 * onResume schedules the first transition, and each finished fade loads the following image and
 * starts the next fade, so the cycle keeps itself going until playingSlides is cleared. Decoded
 * bitmaps live in a list with one slot per path, which the UI thread and the loader share through
 * synchronized helpers that lock on the activity. Slots behind the displayed image are recycled as
 * the show advances, and all of them are recycled on destroy.
 */
package com.ti.privateimage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ti.privateimage.util.BitmapUtils;

import java.util.ArrayList;

/**
 * Application Activity: Implements Slidshow functionality.
 */
public class SlideshowActivity extends Activity
{
   /**
    * Created with the activity on the main thread, so posted runnables run there; Stop and
    * onDestroy clear all of its pending callbacks.
    */
   private Handler handler = new Handler();
   /**
    * Checked when each fade ends; once it is false, no further slide is loaded or animated.
    */
   private boolean playingSlides = true;
   private ArrayList<String> images;
   /**
    * Length of each fade in milliseconds, parsed from the interval preference string; the default
    * "2000" gives a 2000 ms fade plus the 100 ms start offset, about 2.1 s per slide.
    */
   private int timePerSlide;

   // ImageView to hold the current image being slideshown.
   private ImageView frontSlide;
   private Bitmap currentImage = null;
   int current = -1;
   private Bitmap nextImage = null;

   // ImageView to hold the next image being slideshown.
   private ImageView backSlide;

   // Index of the next image to load.
   int currentPosition;

   // Direction of the next fade: true fades the front slide out.
   boolean fadingOut;
   /**
    * One slot per image path, null when the image is not decoded or has been freed; onCreate fixes
    * its size so indices match the path list, and an index past the end makes get and set throw.
    */
   ArrayList<Bitmap> mBitMapArry = new ArrayList<Bitmap>();
   /**
    * The loader prefetches from currentPosition through currentPosition plus this value, so three
    * images with a value of 2.
    */
   private int MAX_CACHED_IMAGE = 2;
   LoadBitMapAsync  mBackTask = new LoadBitMapAsync();

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      setContentView(R.layout.slideshow);

      this.frontSlide = (ImageView) findViewById(R.id.slide0);
      this.backSlide = (ImageView) findViewById(R.id.slide1);

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

      String state = Environment.getExternalStorageState();
      // Paths are read and images loaded only when storage is mounted, even read-only.
      if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
      {
         fadingOut = true;
         SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
         String interval = pref.getString("interval_preference", "2000");
         this.timePerSlide = Integer.parseInt(interval);
         this.images = getIntent().getStringArrayListExtra("imageFileNames");
         this.currentPosition = getIntent().getIntExtra("currentPosition", 0);

         // Pre-fills the cache with nulls so that set(index) works for every path index.
         for(int i= 0; i< images.size(); i++){
        	 mBitMapArry.add(null);
         }
         // get first image
         
         try
         {
            // Decodes the first two images on the UI thread and advances currentPosition, so the
            // loader starts from the following index and the first fade reveals the second image.
            this.currentImage = getNextImage();
            this.nextImage = getNextImage();
            
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         // The loader starts after the first two images are cached, so its first pass begins at
         // the already advanced currentPosition.
         mBackTask.execute();
         frontSlide.setImageBitmap(currentImage);
         backSlide.setImageBitmap(nextImage);
         backSlide.setVisibility(View.VISIBLE);                
         
      }
   }
 
   /**
    * Adds a single Stop item; onOptionsItemSelected matches it by its title.
    */
   public boolean onCreateOptionsMenu(Menu menu)
   {
      menu.add("Stop");
      return true;
   }

   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = true;

      if (item.getTitle().equals("Stop"))
      {
         // Removing callbacks drops only a pending first transition; a fade already running still
         // finishes, and the cleared flag stops it from chaining.
         handler.removeCallbacksAndMessages(null);
         playingSlides = false;
         Intent slide = new Intent(this, SingleImageView.class);
         slide.putStringArrayListExtra("imageFileNames", this.getIntent().getStringArrayListExtra("imageFileNames"));
         // Passes the position the slideshow was launched with, not the slide now shown.
         slide.putExtra("currentPosition", this.getIntent().getIntExtra("currentPosition", 0));
         slide.putExtra("imageId", this.getIntent().getStringExtra("imageId"));
         startActivity(slide);
      }
      else
      {
         result = super.onOptionsItemSelected(item);
      }
      return result;
   }


   @Override
   public void onResume()
   {
      super.onResume();

      final DissolveTransition animation = new DissolveTransition();
      // Waits 100 ms before the first fade; each later fade is started from the previous
      // animation's end listener, not through the handler.
      handler.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            animation.nextSlide();
         }
      }, 100);
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // Finishing on stop ends the slideshow when it leaves the screen and makes isFinishing true,
      // which ends the loader's loop.
      this.finish();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      handler.removeCallbacksAndMessages(null);
      playingSlides = false;
      // recycle all images.
      flushAllBitmaps();
   }
   
   /**
    * Returns true only when a live bitmap was recycled by this call; a null or already recycled
    * bitmap returns false.
    */
   private boolean recycleImage(Bitmap image)
   {
      boolean isDone = false;
      
      if((image != null) && (image.isRecycled() != true))
      {
         image.recycle();
         isDone = true;
      }
      return isDone;
   }

   /**
    * It will get desired image from buffer if exist
    * otherwise decoded from stream and return.
    * @param index - index of desired image.
    */
   private Bitmap getImage(int index) throws Exception
   {
      // Callers pass currentPosition++, so currentPosition is already index plus one here and the
      // flush bound is normally index - 1. For index 5, slots 0 to 3 are freed and 4 and 5 are
      // kept. After a wrap to index 0 the bound is -1, and nothing is freed.
      Bitmap bit = getBitmapFromList(index);
      if(bit == null)
      {
         // decodeBitmap returns null on failure, and a stored null is an empty slot, so a later
         // request decodes again.
         bit = decodeBitmap(index);         
         addBitmapInList(bit, index);
      }
      // Frees every cached slot below the image before the smaller of index and currentPosition,
      // keeping only the image still on screen and those after it.
      flushUnwantedBitmaps(
         ((index > currentPosition) ? currentPosition : index) - 1);
      return bit;
   }
   
   /**
    * This API used to decode the image.
    * @param index - index of desired image for decoding
    */
   private Bitmap decodeBitmap(int index)
   {
      Bitmap bit = null;
      try
      {
         // Any decoding error, including an index past the end of the list, is swallowed and
         // yields null.
         bit = BitmapUtils.getDecodedBitmap(images.get(index));
      }
      catch(Exception e)
      {         
      }
      return bit;
   }


   /**
    * When there is need of next image then this API will be called.
    */
   public Bitmap getNextImage() throws Exception
   {
	   Bitmap bit = null;
	   
	   // Wraps to the start once the position has run past the end: with 3 paths and position 3,
	   // it loads index 0 and leaves the position at 1.
	   if (this.currentPosition < this.images.size())
	   {
         bit = getImage(this.currentPosition++);
	   }
      else
      {
         this.currentPosition = 0;
		   bit = getImage(this.currentPosition++);
      }
      return bit;
   }

   /**
    * Synchronized like the other cache helpers, because the loader thread reads slots while the UI
    * thread fills and frees them. An out-of-range index is caught and treated like an empty slot.
    */
   private synchronized Bitmap getBitmapFromList(int index)
   {
      Bitmap bit = null;
      try
      {
         bit =  mBitMapArry.get(index);//get this bitmap from the list
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      // A recycled bitmap cannot be drawn, so it counts as missing and is decoded again.
      if((bit == null) || bit.isRecycled())
      {
         bit = null;
      }
      return bit;
   }

   private synchronized void addBitmapInList(Bitmap bit, int index)
   {
      // Recycles any bitmap already in the slot before replacing it.
      removeBitmapFromList(index);
      try
      {
         Log.i("view", "Image added.:[" + index + "]");
         mBitMapArry.set(index, bit);
      }
      catch(Exception e)
      {
         // If setting the slot throws, as it does for an index past the end, the new bitmap is
         // recycled instead of stored.
         recycleImage(bit);
         e.printStackTrace();
      }
   }

   private synchronized void flushUnwantedBitmaps(int index)
   {      
      // Frees slots 0 through index - 1; a bound of zero or less frees nothing.
      for(int i = 0; i < index; i++)
      {
         removeBitmapFromList(i);         
      }
   }

   private synchronized void  removeBitmapFromList(int index)
   {
      try
      {
         Bitmap bit = mBitMapArry.get(index);
         if(recycleImage(bit))
         {
            Log.i("view","Image recycled.:[" + index + "]");
         }
         // The slot is cleared even when its bitmap was null or already recycled.
         mBitMapArry.set(index, null);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   private synchronized void  flushAllBitmaps()
   {
      Log.i("view","flushAllBitmaps");
      for(int i = 0; i < mBitMapArry.size(); i++)
      {
         removeBitmapFromList(i);
      }
   }



/********************************************************************
 * Internal classes
 ********************************************************************/
   private class Sliderun implements Runnable
   {
      final DissolveTransition animation = new DissolveTransition();
      
      @Override
      public void run()
      {
         animation.nextSlide();
      }
   }

   private class DissolveTransition
   {
      /**
       * Each call animates only the front view over the back one, alternating fade out and fade
       * in. The end listener calls nextSlide again, so the show runs as a chain of animations
       * rather than as timed posts.
       */
      private void nextSlide()
      {
         //////////////////////////////////
         // Fade/dissolve nextSlide -> backSlide -> frontSlide
         AlphaAnimation fadeAnimation;

         if (fadingOut)
         {
            fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
         }
         else
         {
            fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
         }

         fadeAnimation.setStartOffset(100);
         fadeAnimation.setDuration(timePerSlide);
         // Keeps the final alpha once the fade ends, so after a fade out the front view stays
         // hidden until the next fade in raises it.
         fadeAnimation.setFillAfter(true);
         fadeAnimation.setAnimationListener(new Animation.AnimationListener()
         {
            public void onAnimationStart(Animation arg0)
            {
               System.out.println("Animation start");
               
            }

            public void onAnimationRepeat(Animation animation)
            {
               System.out.println("Animation repeat");
            }

            public void onAnimationEnd(Animation arg0)
            {
               System.out.println("Animation end");
               if (playingSlides)
               {
                  // The image that just faded in becomes the current one, and the following path
                  // is loaded on the UI thread, taken from the cache when the loader got there
                  // first.
                  currentImage = nextImage;
                  try
                  {
                     nextImage = getNextImage();
                     
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();
                  }
                  // After a fade out the back slide keeps the image on screen and the next one fades
                  // in on the front; after a fade in the front keeps it and the next one waits
                  // behind.
                  backSlide.setImageBitmap(fadingOut ? currentImage : nextImage);
                  frontSlide.setImageBitmap(fadingOut ? nextImage : currentImage);
                  System.out.println("Flag :: "+fadingOut);
                  
                  fadingOut = !fadingOut;
                  nextSlide();
            }
         }
         });

         frontSlide.startAnimation(fadeAnimation);
      }
   }

   /**
    * Background loader that prefetches upcoming images into the cache until the activity is
    * finishing.
    */
   class LoadBitMapAsync extends AsyncTask 
   {
      /**
       * Position of the last prefetch pass; -1 makes the first check start a pass at once.
       */
      int mIndex = -1;
      public LoadBitMapAsync()
      {
      }
      
      protected void onPreExecute() 
      {
         super.onPreExecute();
      }
      
      
      protected Object doInBackground(Object... params)
      {
         android.os.Process.setThreadPriority
               (android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
         // Polls every 100 ms and starts a pass only when currentPosition differs from the last
         // pass, so each advance triggers one pass.
         while(!isFinishing())
         {
            if(mIndex == currentPosition)
            {
               SystemClock.sleep(100);
            }
            else
            {
               mIndex = currentPosition;
               // Covers mIndex through mIndex + MAX_CACHED_IMAGE inclusive, e.g. positions 4, 5
               // and 6 for mIndex 4. Positions past the end yield null through caught exceptions
               // and are not stored, so prefetching does not wrap.
               for(int i = mIndex; i <= mIndex + MAX_CACHED_IMAGE; i++)
               {
                  if(mIndex != currentPosition)
                  {
                     //means index has been change.
                     break;
                  }
                  
                  Bitmap bit = getBitmapFromList(i);
                  if(bit == null)
                  {
                     bit = decodeBitmap(i);                     
                     // The bitmap is handed to onProgressUpdate, so the cache is filled on the UI
                     // thread.
                     publishProgress(i, bit);
                  }
               }
            }
         }
            
         return null;
      }
      
      protected void onProgressUpdate(Object... values) 
      {
         super.onProgressUpdate(values);
         int index = ((Integer)values[0]).intValue();
         Bitmap bit = (Bitmap) values[1];
         Log.i("View","onProgressUpdate: index:[" + index + "]");
         // Stores the bitmap only if the slot is still empty, so an image the UI thread decoded in
         // the meantime, possibly the one on screen, is not replaced and recycled.
         if(getBitmapFromList(index) == null)
         {
            addBitmapInList(bit, index);
         }
      }
      
      protected void onPostExecute(Object result) 
      {
         super.onPostExecute(result);
      }
   }   

}
