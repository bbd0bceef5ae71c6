/*
 * Draws a watermark image onto a photo. The static variant decodes a file, halving its resolution
 * when the file is over 100 KB, and copies it into a new bitmap. It then frees the decoded source
 * and draws the watermark into the bottom right corner. The instance variant draws an existing
 * bitmap and a Drawable watermark onto a fresh ARGB_8888 canvas.
 */
package com.welratro.free.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;

public class ImageProcessor
{
	static final String TAG = "ImageProcessor";
	
	public static Bitmap watermarkBitmap(File src, Bitmap watermark) throws Exception {
		Bitmap returnBitmap = null;
		Bitmap srcBmp = null;
		
		if(src==null)
			return null;
		
		//memory check
		System.gc();
       	// Integer division rounds down, so a file of 102,400 to 103,423 bytes reads as 100 KB and
       	// is decoded at full size. Only 101 KB or more triggers sampling.
       	int imageSizeKB = (int)(src.length()/1024);
		Log.i(TAG, "Creating bitmap of size: " + imageSizeKB + " KB(s)");
		Log.i(TAG, "Available memory before creating bitmap: " + Runtime.getRuntime().freeMemory()/1024 + " KB(s)");
		
		byte[] decodeBufferTemp = new byte[16*1024];
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha. The result bitmap
		// copies this config.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inTempStorage = decodeBufferTemp;
		
		//memory check
		if(imageSizeKB>100) {
			Log.w(TAG, "decreasing image size in half......................");
			// A sample size of 2 halves each side, so a 2048x1536 photo decodes to 1024x768, a
			// quarter of the pixels.
			options.inSampleSize=2;
			srcBmp = BitmapFactory.decodeFile(src.getAbsolutePath(), options);
		}
		else {
			srcBmp = BitmapFactory.decodeFile(src.getAbsolutePath(), options);
		}
		
		if(srcBmp==null)
			return null;
		Log.i(TAG, "Available memory after creating bitmap: " + Runtime.getRuntime().freeMemory()/1024 + " KB(s)");
		
		
		int w = srcBmp.getWidth();
		int h = srcBmp.getHeight();
		int wh = watermark.getHeight();
		int ww = watermark.getWidth();
		
		//get bitmap to draw on
		returnBitmap = Bitmap.createBitmap(w, h, srcBmp.getConfig());
		Log.i(TAG, "bitmap created");
		
		Rect source = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		Rect destination = new Rect(0, 0, w, h);
		Log.i(TAG, "rects created");
		Canvas canvas = new Canvas(returnBitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(srcBmp, source, destination, paint);
			
		//recycle source bitmap
		srcBmp.recycle();
		System.gc();
		
		Log.i(TAG, "Available memory after drawing source image on canvas: " + Runtime.getRuntime().freeMemory()/1024 + " KB(s)");
		// The watermark is drawn at (w-ww, h-wh) so its right and bottom edges meet the image
		// edges. For example, a 1024x768 image with a 100x40 watermark puts it at (924, 728).
		Log.i(TAG, "drawing matermark at w: " + w + ", h: " +h);
		
		//draw watermark in the bottom right corner
		canvas.drawBitmap(watermark, w-ww, h-wh, paint);
		
		Log.i(TAG, "Available memory after drawing watermark on convas: " + Runtime.getRuntime().freeMemory()/1024 + " KB(s)");
		return returnBitmap;
	}
	
	public Bitmap watermarkBitmap(Bitmap src, Drawable watermark) {
		//memory check
		System.gc();
		
		if(src==null)
			return null;
		
		int w = src.getWidth();
		int h = src.getHeight();
		int rightMargin = 20;
		int bottomMargin = 20;
		
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		
		//draw source
		Rect source = new Rect(0, 0, w, h);
		Rect destination = new Rect(0, 0, w, h);
		// The bounds leave 20 pixels free on the right and bottom. On a 640x480 source the
		// watermark is confined to a 620x460 area starting at the top left.
		watermark.setBounds(0, 0, w-rightMargin, h-bottomMargin);
		Rect padding = new Rect();
		// A newly constructed Rect holds zeros, so this destination spans the whole result and the
		// source is drawn unscaled.
		destination.set(padding.left, padding.top, w-padding.right, h-padding.bottom);
		canvas.drawBitmap(src, source, destination, new Paint(Paint.FILTER_BITMAP_FLAG));
		watermark.getPadding(padding);
		
		//draw watermark
		watermark.draw(canvas);
		
		return result;
	}

}
