// Stand-in for the device's MediaStore provider (authority "media") on the Robolectric host: an
// in-memory SQLite table of the images on external storage, filled by scan(), with the camera's
// insert and the file access that MediaStore.Images.Thumbnails.getThumbnail needs.
package com.welratro.free.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers content://media/external/images/media and .../media/&lt;id&gt; from a table named images.
 */
public class MediaStoreProvider extends ContentProvider {
	static final String TAG = "MediaStoreProvider";

	private static final String TABLE = "images";
	private static final int IMAGES = 1;
	private static final int IMAGE_ID = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
		MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE_ID);
	}

	private SQLiteDatabase db;
	private long lastCameraMillis;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
				+ "_display_name TEXT, title TEXT, bucket_id INTEGER, bucket_display_name TEXT, "
				+ "date_modified INTEGER, mime_type TEXT)");
		scan();
		return true;
	}

	@Override
	public void shutdown() {
		db.close();
	}

	/**
	 * Rebuilds the table from the .jpg/.jpeg/.png files under external storage, skipping hidden
	 * files and folders. Rows of files still there keep their _id; rows whose file is gone are
	 * deleted.
	 */
	public synchronized void scan() {
		List<File> files = new ArrayList<File>();
		collect(Environment.getExternalStorageDirectory(), files);

		Map<String, Long> rows = new HashMap<String, Long>();
		Cursor c = db.query(TABLE, new String[] { "_id", "_data" }, null, null, null, null, null);
		while (c.moveToNext()) {
			rows.put(c.getString(1), c.getLong(0));
		}
		c.close();

		db.beginTransaction();
		try {
			for (File file : files) {
				ContentValues values = fileColumns(file);
				values.put("date_modified", file.lastModified() / 1000);
				Long id = rows.remove(file.getAbsolutePath());
				if (id != null) {
					db.update(TABLE, values, "_id = " + id, null);
				} else {
					db.insert(TABLE, null, values);
				}
			}
			for (Map.Entry<String, Long> row : rows.entrySet()) {
				if (row.getKey() == null || !new File(row.getKey()).exists()) {
					db.delete(TABLE, "_id = " + row.getValue(), null);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Log.v(TAG, "Scanned " + files.size() + " images");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// No notification uri is set on the cursor, unlike the device provider, so a cursor is not
		// told of later changes.
		return db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	/**
	 * Adds a row. Without _data (the camera flow) the row gets a new file path under DCIM/Camera
	 * on external storage; the folder is created, the file is written later by the camera.
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != IMAGES) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		ContentValues row = new ContentValues();
		String path = values == null ? null : values.getAsString(MediaStore.Images.Media.DATA);
		if (path == null) {
			File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
			folder.mkdirs();
			lastCameraMillis = Math.max(System.currentTimeMillis(), lastCameraMillis + 1);
			path = new File(folder, "IMG_" + lastCameraMillis + ".jpg").getAbsolutePath();
		}
		row.putAll(fileColumns(new File(path)));
		row.put("date_modified", System.currentTimeMillis() / 1000);
		if (values != null) {
			row.putAll(values);
		}
		long id = db.insert(TABLE, null, row);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(TABLE, values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Rows change without notifyChange here and in update, unlike the device provider, so
		// content observers hear nothing.
		return db.delete(TABLE, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		if (MATCHER.match(uri) == IMAGES) {
			return "vnd.android.cursor.dir/image";
		}
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Opens the row's file read-only. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		String path;
		try {
			path = c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
		if (path == null) {
			throw new FileNotFoundException("No image for " + uri);
		}
		// mode is ignored and the file is always opened read-only, where the device provider also
		// opens files for writing.
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** The selection for the uri: the caller's, restricted to the row's _id for a row uri. */
	private static String where(Uri uri, String selection) {
		switch (MATCHER.match(uri)) {
		case IMAGES:
			return selection;
		case IMAGE_ID:
			String byId = "_id = " + ContentUris.parseId(uri);
			return selection == null || selection.length() == 0 ? byId : byId + " AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	/** Every column derived from the file's path, without date_modified. */
	private static ContentValues fileColumns(File file) {
		File parent = file.getParentFile();
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		ContentValues values = new ContentValues();
		values.put("_data", file.getAbsolutePath());
		values.put("_display_name", name);
		values.put("title", dot > 0 ? name.substring(0, dot) : name);
		values.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase().hashCode()));
		values.put("bucket_display_name", parent.getName());
		values.put("mime_type", name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
		return values;
	}

	private static void collect(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = child.getName().toLowerCase();
			if (name.startsWith(".")) {
				continue;
			}
			if (child.isDirectory()) {
				collect(child, files);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				files.add(child);
			}
		}
	}
}
