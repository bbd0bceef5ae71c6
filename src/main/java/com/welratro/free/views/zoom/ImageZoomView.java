/*
 * Draws one bitmap letterboxed into the view: setImage stores it and asks for a redraw, and onDraw
 * works out a single uniform scale and a centred target rectangle on every pass. Nothing is drawn
 * while no bitmap, or a bitmap with zero width or height, is set.
 */
package com.welratro.free.views.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one bitmap scaled to fit the view, centred, keeping its aspect ratio.
 */
public class ImageZoomView extends View {
	static final String TAG = "ImageZoomView";

	/**
	 * Bitmap filtering smooths the image when it is scaled up or down.
	 */
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * src and dst are reused on every draw, so onDraw allocates nothing.
	 */
	private final Rect src = new Rect();
	private final Rect dst = new Rect();
	private Bitmap bitmap;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the bitmap to show (null shows nothing) and redraws. */
	public void setImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The zero checks also keep the divisions below from producing infinity.
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return;
		}
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// The smaller ratio makes the whole image fit. For example, a 200x100 bitmap in a 400x400
		// view gives min(2.0, 4.0) = 2.0, so it is drawn at 400x200.
		float scale = Math.min((float) viewWidth / bitmap.getWidth(),
				(float) viewHeight / bitmap.getHeight());
		int width = Math.round(bitmap.getWidth() * scale);
		int height = Math.round(bitmap.getHeight() * scale);
		// The leftover space is split evenly. In that example left = (400 - 400) / 2 = 0 and top =
		// (400 - 200) / 2 = 100.
		int left = (viewWidth - width) / 2;
		int top = (viewHeight - height) / 2;
		src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		dst.set(left, top, left + width, top + height);
		canvas.drawBitmap(bitmap, src, dst, paint);
	}
}
