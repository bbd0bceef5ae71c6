package com.welratro.free.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

/**
 * Lazily queries MediaStore images for one bucket, newest modified first. Positions index that
 * cursor, which the methods move one caller at a time, as grid cells load on their own threads.
 */
public class ImageManager {
	static final String TAG = "ImageManager";
	
	private Cursor cursor = null;
	private ContentResolver bitmapContentResolver;
	private String bucketId;
	private String bucketDisplayName;
	
	/**
	 * Constructor
	 * @param bucketId id of the folder
	 * @param bucketDisplayName name of the folder, used when no id is given
	 * @param bitmapContentResolver resolver used to query the images
	 */
	public ImageManager(String bucketId, String bucketDisplayName, ContentResolver bitmapContentResolver) {
		this.bitmapContentResolver = bitmapContentResolver;
		this.bucketId = bucketId;
		this.bucketDisplayName = bucketDisplayName;
	}

	/**
	 * Filters by bucket id if one is set, otherwise by display name. With neither, all external
	 * images are listed. An empty result leaves the cursor null, so the next count or fetch
	 * queries again.
	 */
	private void initializeCursor() {
		Log.v(TAG, "Initializing Cursor");
		final String[] COLUMNS = new String[] {"_id", "_data", "bucket_id", "bucket_display_name"};
		
		String whereClause = "";
		String[] whereArgs = null;
		if (bucketId!=null && bucketId.length()>0) {
			whereClause = "bucket_id = ?";
			whereArgs = new String[] {bucketId};
		}
		else if (bucketDisplayName!=null && bucketDisplayName.length()>0) {
			whereClause = "bucket_display_name = ?";
			whereArgs = new String[] {bucketDisplayName};
		}
		
		Log.v(TAG, "Where Clause = " + whereClause);
		
		this.cursor = MediaStore.Images.Media.query(
				bitmapContentResolver, 
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				COLUMNS, whereClause, whereArgs, "date_modified DESC");
		
		if(this.cursor != null && this.cursor.getCount()<1) {
			this.cursor.close();
			this.cursor = null;
		}
	}
	
	/**
	 * Get data at a particular position
	 * @param position
	 * @return
	 */
	public synchronized String getImageData(int position) {
		String result;
		
		if(cursor == null) {
			result = "";
		}
		else {
			cursor.moveToPosition(position);
			result = cursor.getString(1);
		}
		
		return result;		
	}
	
	public synchronized String getImageId(int position) {
		String result;
		
		if(cursor == null) {
			result = "";
		}
		else {
			cursor.moveToPosition(position);
			result = cursor.getString(0);
		}
		
		return result;		
	}
	
	/**
	 * Number of rows in table
	 * @return
	 */
	public synchronized int getImagesCount() {
		int result = 0;

		if(cursor==null)
			this.initializeCursor();
		
		if(cursor != null && cursor.getCount() > 0) {
			result = cursor.getCount();
		}
		
		return result;
	}
	
	/**
	 * Function retrieves thumbnails from database
	 * @param position to retrieve
	 * @return micro thumbnail of the image
	 */
	public synchronized Bitmap fetchBitmap(int position) {
		Bitmap bitmap = null;
		
		try {
			Log.v(TAG, "Fetching image from  position: " + position);

			if(cursor==null)
				this.initializeCursor();
			
			if(cursor != null && position < cursor.getCount()) {
				cursor.moveToPosition(position);
				long id = cursor.getLong(0);
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(bitmapContentResolver, id, 
						Thread.currentThread().getId(), MediaStore.Images.Thumbnails.MICRO_KIND, null );		
			}
			
		} catch (Exception exception) {
			ExceptionHandler.logException(exception);
			Log.e(getClass().getSimpleName(), "fetchBitmap failed", exception);
		}
		
		return bitmap;
	}
	
	/**
	 * The image id is appended to the thumbnails URI. imageView is not used.
	 */
	public synchronized Uri getImageUri(int position, ImageView imageView) {
		Uri uri = null;
		
		try {
			if(cursor==null)
				this.initializeCursor();
			
			if(cursor != null && position < cursor.getCount()) {
				cursor.moveToPosition(position);
				int id = cursor.getInt(0);
				uri = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, ""+id);
			}
			
		} catch (Exception exception) {
			ExceptionHandler.logException(exception);
			Log.e(getClass().getSimpleName(), "fetchBitmap failed", exception);
		}
		
		return uri;
	}
	
	/**
	 * Executes a thread for fetching images and assigns them to respective ImageView of table cell
	 * @param position is position of the image in the cursor
	 * @param imageView receives the fetched bitmap
	 */
	public void fetchBitmapInThread(final int position, final ImageView imageView) {
		//sets the fetched bitmap on the UI thread
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Bitmap bitmap = (Bitmap) message.obj;
				imageView.setImageBitmap(bitmap);
			}
		};
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
				Bitmap bitmap = fetchBitmap(position);
				Message message = handler.obtainMessage(1, bitmap);
				handler.sendMessage(message);
				System.gc();
			}
		};
		
		thread.start();
	}
}
