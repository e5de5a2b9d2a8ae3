/*
 * Supplies a slideshow with bitmaps decoded from a list of image paths, looked up by position; the
 * list is kept as given and read directly.
 */
package com.ti.privateimage;

import android.content.Context;
import android.graphics.Bitmap;

import com.ti.privateimage.util.BitmapUtils;

import java.util.ArrayList;

public class RandomDataSource implements Slideshow.DataSource 
{
	private ArrayList<String> mAllImages;

	RandomDataSource(ArrayList<String> allImages)
	{
		mAllImages=allImages;
	}
	/**
	 * A null list counts as empty, so the size is 0.
	 */
	public int getSize() 
	{
		int retVal=0;
		if(mAllImages!=null){
			retVal=mAllImages.size();
		}
		return retVal;
	}

	/**
	 * Any failure, including out-of-memory or an out-of-range index, is printed and returns null,
	 * so callers must handle a missing bitmap.
	 */
	public Bitmap getBitmapForIndex(final Context context,final int currentSlideshowCounter) 
	{
		Bitmap b=null;
		try{
			System.out.println("current is: "+currentSlideshowCounter+" :size is: "+mAllImages.size());
			b= BitmapUtils.getDecodedBitmap(mAllImages.get(currentSlideshowCounter));
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}
}
