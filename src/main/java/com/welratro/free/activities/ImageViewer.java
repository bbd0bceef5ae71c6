/*
 * Shows the images of one MediaStore bucket in a thumbnail strip with a large zoomable view, and
 * lets the user select, edit, share, delete, map or inspect them. Creating the gallery adapter
 * runs the query and hands its cursor to the activity, and every later action reads the current
 * image's path from that cursor's current row. Choosing an item in the strip moves the cursor,
 * syncs the selection checkbox and the modified overlay, and rebuilds the details table if it is
 * open. Deleting runs on a worker thread, asks the media scanner to rescan external storage, and
 * goes to Home once the scan finishes.
 */
package com.welratro.free.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.utils.AndroidUtil;
import com.welratro.free.utils.ExceptionHandler;
import com.welratro.free.utils.MetaData;
import com.welratro.free.views.zoom.ImageZoomView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.sanselan.formats.tiff.constants.TagInfo;

/**
 * Full-screen viewer over a MediaStore cursor of the images in the bucket named by the
 * "welratro.home" property, newest first. Cursor columns are 0 = _ID, 1 = DATA (file path) and 2
 * = DISPLAY_NAME. Selection is shared across screens through
 * ApplicationController.getSelectedImages(), keyed by file path.
 */
public class ImageViewer extends Activity implements AdapterView.OnItemSelectedListener {

	static final String TAG = "ImageViewer";
	private Gallery gallery;
	private ImageZoomView imageZoomView;
	private TextView imageTitle;
	private CheckBox imageSelect;
	private ImageView imageOverlay;
	/**
	 * Shared by every method as the pointer to the current image; its row is set by moving it, so
	 * all reads of columns 0 to 2 depend on the last move. Assigned inside the ImageAdapter
	 * constructor, not in onCreate.
	 */
	private Cursor viewerCursor = null;
	/**
	 * Gallery position passed in the "exportPosition" extra; it is selected first and is also the
	 * fallback when nothing is selected.
	 */
	private int startPosition;
	private SharedPreferences preferences = null;
	/**
	 * True while the details table should follow the current image; it survives rotation through
	 * the saved instance state.
	 */
	private boolean isDetailsShow;
	private ScrollView imageDetailsScroll;
	private TableLayout imageDetails;
	/**
	 * The rows the last details build added to imageDetails, kept so the next build can remove
	 * exactly that many views from the top.
	 */
	private ArrayList<TableRow> rows;
	/**
	 * Metadata of the image last loaded for the details table or the map; getExifAttribute reads
	 * it.
	 */
	private MetaData metaData;
	/**
	 * Shared by the delete flow and the scan receiver: shown when deletion starts and dismissed
	 * when the scan finishes or the worker fails.
	 */
	ProgressDialog progressDialog;
	String pos;
	private Button mapButton;
	Context context;
	/**
	 * Static so the map activity can read the last coordinates worked out here. They keep their
	 * values until the details panel sets them or the Map item resets and sets them.
	 */
	public static double latitude = 0.0;
	public static double longitude = 0.0;

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor comes from the adapter built in onCreate and is owned by this activity, so it
		// is closed here once the gallery is gone.
		viewerCursor.close();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The listener can only update the selection when the checkbox changes, so on return from
		// another screen a checked box re-adds the current path if that screen dropped it.
		// Removing before adding leaves one copy of the path.
		if (imageSelect != null) {
			if (imageSelect.isChecked()) {
				if (ApplicationController.getSelectedImages().contains(viewerCursor.getString(1))) {
					ApplicationController.getSelectedImages().remove(viewerCursor.getString(1));
					ApplicationController.getSelectedImages().add(viewerCursor.getString(1));
				} else {
					ApplicationController.getSelectedImages().add(viewerCursor.getString(1));
				}
				Log.v(TAG, "Selected : " + viewerCursor.getString(1));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen is set on the window before the content view is built.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = this;
		// Android needs window features requested before setContentView, so this must stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Bundle extras = getIntent().getExtras();
		// getExtras() returns null when the intent has no extras, so callers must always pass this
		// extra.
		startPosition = extras.getInt("exportPosition");
		Log.v(TAG, "startPosition " + startPosition);
		setContentView(R.layout.image_viewer);
		mapButton = (Button) findViewById(R.id.map);
		mapButton.setVisibility(View.GONE);
		imageZoomView = (ImageZoomView) findViewById(R.id.image_zoom_view);
		imageTitle = (TextView) findViewById(R.id.image_title);

		imageOverlay = (ImageView) findViewById(R.id.overlay);
		imageOverlay.setImageDrawable(getResources().getDrawable(R.drawable.modified_icon));

		imageSelect = (CheckBox) findViewById(R.id.image_select);
		// Keeps the shared selection equal to the checkbox for the current image; adding is
		// guarded so a path is never stored twice. The listener also fires when code calls
		// setChecked, but only if the state actually changes.
		imageSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					if (!ApplicationController.getSelectedImages().contains(viewerCursor.getString(1))) {
						ApplicationController.getSelectedImages().add(viewerCursor.getString(1));
					}
					Log.v(TAG, "Selected : " + viewerCursor.getString(1));
				} else {
					ApplicationController.getSelectedImages().remove(viewerCursor.getString(1));
					Log.v(TAG, "UnSelected : " + viewerCursor.getString(1));
				}
			}
		});

		imageDetails = (TableLayout) findViewById(R.id.image_details);
		imageDetailsScroll = (ScrollView) findViewById(R.id.image_details_view);
		// The details panel starts hidden; onItemSelected hides it again whenever the image
		// changes.
		imageDetailsScroll.setVisibility(View.GONE);

		gallery = (Gallery) findViewById(R.id.gallery);
		// Constructing the adapter runs the MediaStore query and sets viewerCursor, so it must
		// happen before any selection callback reads the cursor.
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setOnItemSelectedListener(this);
		// Selection callbacks arrive later from the gallery, so the restored isDetailsShow below
		// is already set when onItemSelected first runs and can rebuild the panel.
		gallery.setSelection(startPosition);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);

		// After rotation the details panel is reopened for the current image by onItemSelected,
		// not here.
		if ((savedInstanceState != null)) {
			boolean isShow = savedInstanceState.getBoolean("isDetailsShow", false);
			if (isShow) {
				isDetailsShow = true;
			}
		}

		preferences = getSharedPreferences(ApplicationController.getPreferencesFileName(), Activity.MODE_PRIVATE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.imageviewer_menu, menu);
		return true;
	}

	@Override
	public void onBackPressed() {

		// Back first closes an open details panel and clears the flag, so the next image change
		// does not reopen it; only a second Back leaves the activity.
		if (imageDetailsScroll.getVisibility() == View.VISIBLE) {
			imageDetailsScroll.setVisibility(View.GONE);
			isDetailsShow = false;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Makes sure an action started from the menu covers at least the image on screen. If the box
	 * was unchecked, setChecked(true) fires the listener, which adds the path. If it was already
	 * checked the listener does not fire, so an empty selection gets the path added here. Example:
	 * box checked, selection emptied elsewhere (size 0) adds the current path.
	 */
	private void addCurrentChecked() {
		imageSelect.setChecked(true);
		if (ApplicationController.getSelectedImages().size() == 0) {
			ApplicationController.getSelectedImages().add(viewerCursor.getString(1));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean answer = true;

		switch (item.getItemId()) {

		case R.id.settingMenu: {
			settingsMenuClicked();
			break;
		}
		// Modify, Share and Remove act on the whole shared selection, so the current image is
		// first added to it.
		case R.id.viewerMofify: {
			addCurrentChecked();
			modifyClicked();
			break;
		}
		case R.id.viewerShare: {
			addCurrentChecked();
			shareClicked();
			break;
		}
		case R.id.viewerRemove: {
			addCurrentChecked();
			removeClicked();
			break;
		}
		case R.id.viewerDetails: {
			Log.w(TAG, "DETAILS CLICK");
			detailsMenuClicked();
			break;
		}
		case R.id.mapMenu: {

			mapMenu();
			break;
		}
		default:
			answer = super.onOptionsItemSelected(item);
		}

		return answer;
	}

	/**
	 * Works out coordinates for the current image and opens the map screen, which reads them from
	 * the static latitude and longitude fields; no extras are passed.
	 */
	private void mapMenu() {
		try {
			metaData = new MetaData(viewerCursor.getString(1));

		} catch (Exception e) {
			ExceptionHandler.logException(e);
			return;
		}

		// Both sources are read before the choice is made. The EXIF strings come as [latitude,
		// latitude ref, longitude, longitude ref], which is why indexes 0 and 2 are parsed.
		String[] latLong = metaData.getLatitudeLongitudeUsingExifDefault();
		double[] latLongValues = metaData.getLatitudeLongitudeUsingJpegMetaData();
		// Reset first so coordinates from an earlier image never carry over when this one has none
		// or fails to parse.
		latitude = longitude = 0.0;

		if (latLong != null) {
			try {
				// The values are already signed degrees, e.g. "33.5" with "S" comes as "-33.5".
				latitude = Double.parseDouble(latLong[0]);

				longitude = Double.parseDouble(latLong[2]);
			} catch (NumberFormatException e) {

			}
		} else if (latLongValues != null && latLongValues.length == 2) {
			latitude = latLongValues[0];
			longitude = latLongValues[1];

			Log.w(TAG, "Lat  " + latitude);
			Log.w(TAG, "Long " + longitude);

		}
		Log.i("Value of Lant ", "aa" + latitude + "long" + longitude);

		// A latitude of exactly 0.0, whether from a reset, a failed parse or the data itself, is
		// taken as no GPS data and shows a dialog instead of the map.
		if (latitude == 0.0) {

			Log.i("lat is 0", "-----------------");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("No GPS data is present").setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Intent intent = new Intent(context, mapPic.class);
			Log.i("ImageViewer", "Map button is been call");

			startActivity(intent);
		}
	}

	private void settingsMenuClicked() {
		Intent settingsIntent = new Intent(this, com.welratro.free.activities.Settings.class);
		startActivity(settingsIntent);
	}

	private void shareClicked() {
		// An empty selection only shows a dialog.
		if (ApplicationController.getSelectedImages().size() < 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewer.this);
			builder.setMessage("Select photos to share").setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// The limit comes from an application property as a decimal string; a value that is
			// not a number makes parseInt throw NumberFormatException.
			int shareLimit = Integer.parseInt(((ApplicationController) getApplicationContext())
					.getProperty("welratro.share.limit"));

			// A limit of zero or below means no limit. Example: limit 5 with 6 selected shows the
			// dialog; with 5 selected the sharing screen opens.
			if (shareLimit > 0 && ApplicationController.getSelectedImages().size() > shareLimit) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewer.this);
				builder.setMessage("You can share upto " + shareLimit + " images at once").setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								return;
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Intent sharingIntent = new Intent(this, com.welratro.free.activities.Sharing.class);
				startActivity(sharingIntent);
			}
		}

	}

	private void modifyClicked() {
		if (ApplicationController.getSelectedImages().size() < 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewer.this);
			builder.setMessage("Select photos to modify").setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Intent editIntent = new Intent(this, com.welratro.free.activities.EditMetaData.class);
			Log.i("---------", "edit meta data is");
			startActivity(editIntent);
			// The viewer closes once editing starts, so Back from the editor does not return here.
			finish();
		}
	}

	private void removeClicked() {
		if (ApplicationController.getSelectedImages().size() < 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewer.this);
			builder.setMessage("Select photos to remove").setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// Runs on the UI thread after the user confirms. It shows the progress dialog and
			// starts the worker that deletes every selected file.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					progressDialog.setMessage("Removing...");
					progressDialog.show();
					progressDialog.setProgress(0);

					// Created inside this UI-thread callback, so the handler is tied to the main
					// looper and handleMessage can update the dialog when the worker thread posts
					// to it.
					Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							progressDialog.setMessage("Loading ... ");
							progressDialog.setProgress(100);
						}
					};

					RemoveThread removeThread = new RemoveThread(handler);
					removeThread.start();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewer.this);
			builder.setMessage("Remove photo?").setCancelable(false).setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated activity reopens the details panel for the current image.
		outState.putBoolean("isDetailsShow", isDetailsShow);
	}

	/**
	 * Rebuilds the details table for the current image and shows it. The flag is set first, so
	 * later image changes rebuild the table even if this metadata read fails and returns early.
	 */
	public void detailsMenuClicked() {

		TableRow tableRow;
		isDetailsShow = true;

		try {
			metaData = new MetaData(viewerCursor.getString(1));
		} catch (Exception e) {
			ExceptionHandler.logException(e);
			return;
		}

		// Only the rows this method added last time are removed, counted from the top, so the
		// table never holds two builds at once.
		if (rows != null && rows.size() > 0) {
			imageDetails.removeViews(0, rows.size());
		}
		rows = new ArrayList<TableRow>();

		rows.add(createRowSpaces());
		rows.add(createTableRow("Camera"));
		rows.add(createRowSpaces());
		rows.add(createTableRow("Make", org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_MAKE));
		rows.add(createTableRow("Model", org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_MODEL));
		rows.add(createTableRow("Software",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_SOFTWARE));
		rows.add(createTableRow("Description",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION));
		rows.add(createTableRow("X Resolution",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_XRESOLUTION));
		rows.add(createTableRow("Y Resolution",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_YRESOLUTION));
		rows.add(createTableRow("YCBCR Positioning",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_YCBCR_POSITIONING));

		rows.add(createRowSpaces());
		rows.add(createTableRow("Title"));
		rows.add(createRowSpaces());
		// File Name is the only non-heading row not read from metadata; it is the last part of the
		// cursor path.
		rows.add(createTableRow("File Name", new File(viewerCursor.getString(1)).getName()));
		rows.add(createRowSpaces());
		rows.add(createTableRow("Artist"));
		rows.add(createRowSpaces());
		rows.add(createTableRow("Taken By",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_ARTIST));
		rows.add(createTableRow("Copyright",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_COPYRIGHT));
		rows.add(createRowSpaces());
		rows.add(createTableRow("Date & Time:"));
		rows.add(createRowSpaces());
		// Date and Time read the same tag; createTableRow picks the date part or the time part
		// from the label.
		rows.add(createTableRow("Date",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
		rows.add(createTableRow("Time",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
		rows.add(createRowSpaces());
		rows.add(createTableRow("GPS Data:"));
		rows.add(createRowSpaces());

		boolean gpsInfoFound = false;

		// GPS rows use up to three sources in order: parsed EXIF strings, then JPEG-metadata
		// values, then raw tag lookups. A parse failure in the first leaves gpsInfoFound false, so
		// the next source is tried. Rows added before the failing parse stay in the list.
		String[] latLong = metaData.getLatitudeLongitudeUsingExifDefault();
		if (latLong != null) {
			try {
				rows.add(createTableRow("Latitude", latLong[0]));
				Log.d("GPS", latLong[0]);
				// These also overwrite the static coordinates the map screen reads.
				latitude = Double.parseDouble(latLong[0]);
				rows.add(createTableRow("Latitude Ref", latLong[1]));
				rows.add(createTableRow("Longitude", latLong[2]));
				longitude = Double.parseDouble(latLong[2]);
				rows.add(createTableRow("Longitude Ref", latLong[3]));

				gpsInfoFound = true;
			} catch (NumberFormatException e) {

			}
		}

		if (gpsInfoFound == false) {

			double[] latLongValues = metaData.getLatitudeLongitudeUsingJpegMetaData();

			if (latLongValues != null) {

				rows.add(createTableRow("Latitude", String.valueOf(latLongValues[0])));
				// The coordinates here are numbers, but the reference rows still come from raw tag
				// lookups.
				rows.add(createTableRow("Latitude Ref",
						org.apache.sanselan.formats.tiff.constants.TiffConstants.GPS_TAG_GPS_LATITUDE_REF));
				rows.add(createTableRow("Longitude", String.valueOf(latLongValues[1])));
				rows.add(createTableRow("Longitude Ref",
						org.apache.sanselan.formats.tiff.constants.TiffConstants.GPS_TAG_GPS_LONGITUDE_REF));

				gpsInfoFound = true;
			}
		}

		// Without any parsed coordinates, the raw tag values are shown as they are.
		if (gpsInfoFound == false) {
			rows.add(createTableRow("Latitude",
					org.apache.sanselan.formats.tiff.constants.TiffConstants.GPS_TAG_GPS_LATITUDE));
			rows.add(createTableRow("Latitude Ref",
					org.apache.sanselan.formats.tiff.constants.TiffConstants.GPS_TAG_GPS_LATITUDE_REF));
			rows.add(createTableRow("Longitude",
					org.apache.sanselan.formats.tiff.constants.TiffConstants.GPS_TAG_GPS_LONGITUDE));
			rows.add(createTableRow("Longitude Ref",
					org.apache.sanselan.formats.tiff.constants.TiffConstants.GPS_TAG_GPS_LONGITUDE_REF));
		}

		rows.add(createTableRow("Img Direction",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.GPS_TAG_GPS_IMG_DIRECTION));
		rows.add(createTableRow("Img Direction Ref",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.GPS_TAG_GPS_IMG_DIRECTION_REF));
		rows.add(createTableRow("Time Stamp",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.GPS_TAG_GPS_TIME_STAMP));
		rows.add(createRowSpaces());
		rows.add(createTableRow("Image"));
		rows.add(createRowSpaces());
		rows.add(createTableRow("Pixel Height",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_EXIF_IMAGE_LENGTH));
		rows.add(createTableRow("Pixel Width",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_EXIF_IMAGE_WIDTH));
		rows.add(createTableRow("Orientation",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_ORIENTATION));
		rows.add(createTableRow("Depth",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_BITS_PER_SAMPLE));
		rows.add(createTableRow("DPI Width",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_XRESOLUTION));
		rows.add(createTableRow("DPI Height",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_YRESOLUTION));
		rows.add(createTableRow("Color Model",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_COLOR_SPACE));

		rows.add(createRowSpaces());
		rows.add(createTableRow("Image Taking Conditions"));
		rows.add(createRowSpaces());
		rows.add(createTableRow("EXIF Version",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_EXIF_VERSION));
		rows.add(createTableRow("Date Digitized",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_CREATE_DATE));
		rows.add(createTableRow("Time Digitized",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_CREATE_DATE));
		rows.add(createTableRow("Original Date",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
		rows.add(createTableRow("Original Time",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
		rows.add(createTableRow("Aperture",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_APERTURE_VALUE));
		rows.add(createTableRow("Color Space",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_COLOR_SPACE));
		rows.add(createTableRow("Exposure Mode",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_EXPOSURE_MODE));
		rows.add(createTableRow("Exposure Program",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_EXPOSURE_PROGRAM));
		rows.add(createTableRow("Exposure Time",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_EXPOSURE_TIME));
		rows.add(createTableRow("F Number",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_FNUMBER));
		rows.add(createTableRow("Flash", org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_FLASH));
		rows.add(createTableRow("Flash Pix Version",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_FLASHPIX_VERSION));
		rows.add(createTableRow("Focal Length",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_FOCAL_LENGTH));
		rows.add(createTableRow("ISO Speed Ratings",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_ISO));
		rows.add(createTableRow("Metering Mode",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_METERING_MODE));
		rows.add(createTableRow("Pixel X Dimension",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_EXIF_IMAGE_WIDTH));
		rows.add(createTableRow("Pixel Y Dimension",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_EXIF_IMAGE_LENGTH));
		rows.add(createTableRow("Scene Capture Type",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_SCENE_CAPTURE_TYPE));
		rows.add(createTableRow("Sensing Method",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_SENSING_METHOD));
		rows.add(createTableRow("Sharpness",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_SHARPNESS_1));
		rows.add(createTableRow("Shutter Speed Value",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_SHUTTER_SPEED_VALUE));
		rows.add(createTableRow("Subject Area",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_SUBJECT_LOCATION_1));
		rows.add(createTableRow("White Balance",
				org.apache.sanselan.formats.tiff.constants.TiffConstants.EXIF_TAG_WHITE_BALANCE_1));

		rows.add(createRowSpaces());

		// Rows are attached only after the whole list is built; they join the table in list order.
		for (Iterator<TableRow> i = rows.iterator(); i.hasNext();) {
			tableRow = i.next();
			imageDetails.addView(tableRow);
		}

		imageDetailsScroll.setVisibility(View.VISIBLE);
	}

	/**
	 * Heading row: a null tag gives the heading style and no value cell.
	 */
	private TableRow createTableRow(String label) {
		return createTableRow(label, (TagInfo) null);
	}

	/**
	 * Two-cell row with a value already in hand, with no metadata lookup.
	 */
	private TableRow createTableRow(String label, String value) {
		TableRow tableRow = new TableRow(this);
		TextView title = new TextView(this);
		title.setText(label);
		title.setTextAppearance(this, R.style.imageViewDetails_Title);
		tableRow.addView(title);

		TextView tvValue = new TextView(this);
		tvValue.setText(value);
		tvValue.setTextAppearance(this, R.style.imageViewDetails_Value);
		tableRow.addView(tvValue);

		return tableRow;
	}

	/**
	 * Builds a label cell and, for a non-null tag, a value cell filled from the current metadata.
	 * The value is reshaped from the label: "Time Stamp" is turned into 12-hour form; other labels
	 * containing "date" or "time" keep only that part of the value.
	 */
	private TableRow createTableRow(String label, org.apache.sanselan.formats.tiff.constants.TagInfo tag) {
		TableRow tableRow = new TableRow(this);
		TextView title = new TextView(this);
		title.setText(label);
		if (tag == null) {
			title.setTextAppearance(this, R.style.imageViewDetails_Heading);
		} else {
			title.setTextAppearance(this, R.style.imageViewDetails_Title);
		}

		tableRow.addView(title);

		if (tag != null) {
			String value = getExifAttribute(tag);

			// append AM/PM to the time.
			if (label.equalsIgnoreCase("Time Stamp")) {

				// For a value such as "14: 5: 30" the three space-separated parts are "14:", "5:"
				// and "30". The hour 14 becomes 2 with " PM" and is padded to "02:", the minute
				// gives "05:", the seconds stay "30", so the cell shows "02:05:30 PM". An hour of
				// 12 or less keeps " AM".
				if (value.length() > 0 && label.toLowerCase().indexOf("time") > -1) {

					String h = value.split(" ")[0];
					String m = value.split(" ")[1];
					String s = value.split(" ")[2];
					String pmam = " AM";
					Log.w(TAG, "TIIMEEE PPMMM");

					try {

						int hh = Integer.parseInt(h.split(":")[0]);
						if (hh > 12) {
							pmam = " PM";
							hh = hh - 12;
						}

						if (hh < 10) {
							h = "0" + hh + ":";
						}

						int mm = Integer.parseInt(m.split(":")[0]);
						if (mm < 10) {
							m = "0" + mm + ":";
						}

						int ss = Integer.parseInt(s);
						if (ss < 10) {
							s = "0" + ss;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					value = h + m + s + pmam;
				}
			} else {

				// A label with "date" keeps the part before the first space: "2012:03:04 10:11:12"
				// becomes "2012:03:04". "date" is checked first, so it wins when a label has both
				// words.
				if (value.length() > 0 && label.toLowerCase().indexOf("date") > -1) {
					value = value.split(" ")[0];
				} else if (value.length() > 0 && label.toLowerCase().indexOf("time") > -1) {

					// With three parts the last two are kept; otherwise the second part is kept,
					// so "2012:03:04 10:11:12" shows "10:11:12".
					if (value.split(" ").length == 3) {
						value = value.split(" ")[1] + " " + value.split(" ")[2];
					} else if (value.indexOf(' ') > -1) {
						value = value.split(" ")[1];
					}
					// A value with no space, such as an Exposure Time of whole seconds ("2"), is
					// shown as it is.

				}
			}

			TextView tvValue = new TextView(this);
			tvValue.setText(value);
			tvValue.setTextAppearance(this, R.style.imageViewDetails_Value);
			tableRow.addView(tvValue);
		}
		return tableRow;
	}

	/**
	 * A one-pixel white row used as a separator between sections.
	 */
	private TableRow createRowSpaces() {
		TableRow tableRow = new TableRow(this);
		tableRow.setBackgroundResource(R.drawable.white);
		tableRow.setMinimumHeight(1);

		return tableRow;
	}

	/**
	 * Returns an empty string and shows a toast when no metadata is loaded; otherwise returns
	 * whatever MetaData gives for the tag.
	 */
	private String getExifAttribute(org.apache.sanselan.formats.tiff.constants.TagInfo tag) {
		String value = "";

		if (metaData == null) {
			value = "";
			AndroidUtil.showToastMessage(this, "Unable to get metadata for the selected image.");
		} else {
			value = metaData.getMetaTagValue(tag);
		}
		return value;
	}

	/**
	 * Runs on each gallery selection, including the first one after setSelection in onCreate.
	 * Moving the cursor here sets the image that every menu action and the details table use.
	 */
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		Bitmap bitmap;
		Log.v(TAG, "onItemSelected started");
		// The panel is hidden so it never shows data from the image being left; it is rebuilt at
		// the end if the flag is set.
		imageDetailsScroll.setVisibility(View.GONE);

		viewerCursor.moveToPosition(position);
		// The main view shows the MINI_KIND thumbnail looked up by the row's _ID, not the full
		// file.
		bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), viewerCursor.getLong(0),
				MediaStore.Images.Thumbnails.MINI_KIND, null);

		imageZoomView.setImage(bitmap);
		imageTitle.setText(viewerCursor.getString(2));

		Log.v(TAG, "Current Image = " + viewerCursor.getString(1));
		Log.v(TAG, "Selected or Not = "
				+ ApplicationController.getSelectedImages().contains(viewerCursor.getString(1)));

		// setChecked fires the listener only on a change, and the listener only adds a missing
		// path or removes a present one, so syncing the box here leaves the shared selection as it
		// was.
		if (ApplicationController.getSelectedImages().contains(viewerCursor.getString(1))) {
			imageSelect.setChecked(true);
		} else {
			imageSelect.setChecked(false);
		}

		// check if the image metadata has been changed by the tool.
		try {
			// The overlay marks images whose metadata this tool has changed. A read failure is
			// only logged, so the overlay keeps its state from the previous image.
			MetaData metadata = new MetaData(viewerCursor.getString(1));
			if (metadata.isModified()) {
				imageOverlay.setVisibility(View.VISIBLE);
			} else {
				imageOverlay.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			ExceptionHandler.logException(e);
		}

		Log.v(TAG, "onItemSelected finished");

		if (isDetailsShow) {
			detailsMenuClicked();
		}
	}

	/**
	 * Fallback when the gallery has no selection: shows the start position, with the same checkbox
	 * sync and details rebuild as onItemSelected but without the modified-overlay check.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		Bitmap bitmap;
		Log.v(TAG, "onNothingSelected started");

		viewerCursor.moveToPosition(startPosition);
		bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), viewerCursor.getLong(0),
				MediaStore.Images.Thumbnails.MINI_KIND, null);
		imageZoomView.setImage(bitmap);
		imageTitle.setText(viewerCursor.getString(2));

		if (ApplicationController.getSelectedImages().contains(viewerCursor.getString(1))) {
			imageSelect.setChecked(true);
		} else {
			imageSelect.setChecked(false);
		}

		Log.v(TAG, "onNothingSelected finished");

		if (isDetailsShow) {
			detailsMenuClicked();
		}
	}

	/**
	 * Serves the strip from a query of the home bucket. Its cursor is the same object as
	 * viewerCursor, so getView's moves also change the row the activity reads.
	 */
	public class ImageAdapter extends BaseAdapter {
		private final Context mContext;
		private Cursor cursor = null;

		public ImageAdapter(Context c) {
			mContext = c;

			final String[] COLUMNS = new String[] { Media._ID, Media.DATA, Media.DISPLAY_NAME };
			String bucket = null;
			ApplicationController applicationController = new ApplicationController();
			// The bucket name from the "welratro.home" property is placed inside single quotes in
			// the selection string, not bound as an argument.
			bucket = Media.BUCKET_DISPLAY_NAME + " = '" + applicationController.getProperty("welratro.home")
					+ "'";

			cursor = MediaStore.Images.Media.query(getContentResolver(), Media.EXTERNAL_CONTENT_URI, COLUMNS, bucket,
					"date_modified DESC");
			// An empty or failed query starts Home, but the constructor carries on and still
			// assigns the cursor.
			if (cursor == null || cursor.getCount() < 1) {
				// error loading home. go to the home page.
				Intent goHomeIntent = new Intent(getApplicationContext(), com.welratro.free.activities.Home.class);

				startActivity(goHomeIntent);
			}
			viewerCursor = cursor;
			Log.v(TAG, "Initialized Cursor with count = " + viewerCursor.getCount());
		}

		public int getCount() {
			Log.v(TAG, "getCount() = " + cursor.getCount());
			return cursor.getCount();
		}

		/**
		 * Item and id are the position itself, which is also the cursor row index.
		 */
		public Object getItem(int position) {
			Log.v(TAG, "getItem() = " + position);
			return position;
		}

		public long getItemId(int position) {
			Log.v(TAG, "getItemId() = " + position);
			return position;
		}

		/**
		 * Builds a new view on each call without reusing convertView, using the small MICRO_KIND
		 * thumbnail for the strip.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.v(TAG, "getView() = " + position);
			ImageView i = new ImageView(mContext);

			Bitmap bitmap;
			cursor.moveToPosition(position);
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), cursor.getLong(0),
					MediaStore.Images.Thumbnails.MICRO_KIND, null);
			i.setImageBitmap(bitmap);

			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			i.setBackgroundResource(R.drawable.picture_frame);
			return i;
		}
	}

	// ------------------------ [ Background Thread Class ] --------------------
	private class RemoveThread extends Thread {

		private final Handler handler;

		public RemoveThread(Handler h) {
			handler = h;
			// setDefaultUncaughtExceptionHandler is static, so this sets the handler for every
			// thread in the process, not only this one.
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		}

		@Override
		public void run() {
			// Deletes every path in the shared selection and then starts a media rescan; the Home
			// screen opens only when the scan-finished broadcast arrives.
			try {
				File image;
				String imageURL;

				Iterator<String> itr = ApplicationController.getSelectedImages().iterator();
				while (itr.hasNext()) {
					imageURL = itr.next();
					image = new File(imageURL);
					// File.delete returns false instead of throwing, so a path that is missing or
					// cannot be removed is passed over.
					image.delete();
				}

				// Posts to the UI-thread handler, which sets the dialog to 100 while the scan
				// runs.
				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);

				// The receiver is registered before the broadcast is sent so the scan-finished
				// event cannot arrive before anyone is listening.
				registerBroadcastReceiver();

				// A media-mounted broadcast for the external storage root asks the media scanner
				// to rescan it, so deleted images leave MediaStore.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
						+ Environment.getExternalStorageDirectory())));
			} catch (Exception e) {
				ExceptionHandler.logException(e);
				e.printStackTrace();
				// No scan follows, for example when a newer platform refuses the broadcast, so the
				// dialog is closed here.
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Listens once for the media scanner to finish. Then it unregisters itself, opens Home and
	 * closes the progress dialog.
	 */
	public void registerBroadcastReceiver() {
		BroadcastReceiver mReceiver;
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					Log.v(TAG, "Scan Finished");
					unregisterReceiver(this);
					Intent home = new Intent(getApplicationContext(), com.welratro.free.activities.Home.class);
					startActivity(home);
					progressDialog.dismiss();
					System.gc();
				}
			}
		};
		IntentFilter iFilter;
		iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The scanner broadcasts carry a file: URI, and an IntentFilter with no data scheme does
		// not match intents that have data, so this scheme is needed for the receiver to fire.
		iFilter.addDataScheme("file");
		registerReceiver(mReceiver, iFilter);
	}

}
