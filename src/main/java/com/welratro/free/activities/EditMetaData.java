/*
 * Lets the user choose new metadata for the photos in ApplicationController's selected list and
 * writes it into each file's EXIF block on a background thread. The form collects a title, author,
 * date, time and map location, plus boxes that strip date, location or all tags. saveButtonClicked
 * gathers these and, depending on the export setting, calls editMetaData. EditMetaDataThread then
 * renames each photo, rewrites its EXIF through Sanselan, may copy a watermarked version into an
 * export album, and posts progress to a Handler on the UI thread. After the loop a media scan is
 * requested, and a receiver closes the screen once it finishes, while billing callbacks set the
 * paid flag that onCreate and the export step read.
 */
package com.welratro.free.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.admob.android.ads.AdView;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.billing.BillingService;
import com.welratro.free.billing.Consts;
import com.welratro.free.billing.PurchaseObserver;
import com.welratro.free.billing.ResponseHandler;
import com.welratro.free.utils.AndroidUtil;
import com.welratro.free.utils.ExceptionHandler;
import com.welratro.free.utils.ImageProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Also serves as its own click listener, which only acts on the buy button. Several fields are
 * shared between the UI thread and the worker thread: the worker reads exportImages and the geo
 * button text, and writes imageURL.
 */
public class EditMetaData extends Activity implements View.OnClickListener {

	public static final String EDIT_TAG = "Welratro";
	/**
	 * Extra keys under which the map screen returns the chosen coordinates; onActivityResult reads
	 * them with a default of 0.
	 */
	public static final String RESULT_GEO_LATITUDE = "RESULT_GEO_LATITUDE";
	public static final String RESULT_GEO_LONGTITUDE = "RESULT_GEO_LONGTITUDE";
	public static final String ACTIVITY_RESULT = "ACTIVITY_RESULT";

	static final String TAG = "EditMetaData";
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	static final int TIME_DIALOG_ID = 1;
	static final int DATE_DIALOG_ID = 0;

	private Context context;

	/**
	 * Picked date and time. onCreate fills them with the current moment and the picker listeners
	 * overwrite them; mMonth is 0-based, as Calendar and DatePicker give it.
	 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	private int mHour = 0;
	private int mMinute = 0;

	/**
	 * Set in saveButtonClicked just before editMetaData runs; the worker reads it for every photo
	 * to decide whether to make an export copy.
	 */
	boolean exportImages = false;

	Button date;
	Button time;
	Button geo;
	EditText name;
	EditText author;
	CheckBox removeDateTime;
	CheckBox removeLocation;
	CheckBox removeAll;
	ScrollView scroll_layout;

	/**
	 * Path of the photo the worker is handling; it takes the new path when a rename succeeds.
	 */
	String imageURL;

	/**
	 * Coordinates from the map screen, 0.0 until a result arrives. They are written into EXIF only
	 * when the geo button no longer shows the hint text.
	 */
	Double latitude = 0.0;
	Double longtitude = 0.0;
	boolean geo_detection = false;
	
	/**
	 * Progress for the edit batch; it stays up after the last photo until the media scan finishes
	 * or an error is shown.
	 */
	ProgressDialog progressDialog;
	ProgressDialog dialog;

	ApplicationController applicationController;

	private Handler mHandler;
	private PurchaseObserver mWelraTroPurchaseObserver;
	private BillingService mBillingService;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_metadata);

		applicationController = (ApplicationController) getApplicationContext();

		TextView hiddenDataLabel = (TextView) findViewById(R.id.hidaen_data_label);
		// Enlarges the label by 2 pixels over its layout size; getTextSize returns pixels, hence
		// the COMPLEX_UNIT_PX unit.
		hiddenDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, hiddenDataLabel.getTextSize() + 2);

		context = this;
		scroll_layout = (ScrollView) findViewById(R.id.scroll_layout);

		mHandler = new Handler();
		mWelraTroPurchaseObserver = new WelraTroPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		// The observer is registered before the support check; an unsupported device only logs a
		// warning and the rest of the screen still works.
		ResponseHandler.register(mWelraTroPurchaseObserver);
		if (!mBillingService.checkBillingSupported()) {
			Log.w(TAG, "Billing not supported");
		}

		// The paid state is read only here, so a purchase made while the screen is open hides
		// neither the ad nor the buy button until the activity is created again.
		if (!ApplicationController.isPaid()) {
			AdView ad = (AdView) findViewById(R.id.grid_ad);
			ad.requestFreshAd();
		} else {
			View adFooter = findViewById(R.id.gridFooter);
			adFooter.setVisibility(View.GONE);
			Button button01 = (Button) findViewById(R.id.buy);
			button01.setVisibility(View.GONE);
		}

		name = (EditText) findViewById(R.id.name);
		author = (EditText) findViewById(R.id.author);
		// Each tap on the author field scrolls the form down by 256 pixels.
		author.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Log.w(TAG, "Scroll");
				scroll_layout.scrollBy(0, 256);
			}
		});

		removeDateTime = (CheckBox) findViewById(R.id.remove_date_time);
		removeLocation = (CheckBox) findViewById(R.id.remove_location);
		removeAll = (CheckBox) findViewById(R.id.remove_all);

		geo_detection = false;

		// Pickers open at the current date and time, and getEXIFDate falls back to this day when
		// only a time is picked.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		date = (Button) findViewById(R.id.date);
		date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		time = (Button) findViewById(R.id.time);
		time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
		});

		geo = (Button) findViewById(R.id.geo);
		geo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 0 matches the case handled in onActivityResult.
				Intent mapIntent = new Intent(context, mapLocation.class);
				// Fire the map intent - we want coordinates back, not just set
				// the location
				startActivityForResult(mapIntent, 0);
			}
		});

		removeAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			}
		});

		Button button01 = (Button) findViewById(R.id.buy);
		button01.setOnClickListener(this);

		// Clears the form and may prefill the author from the saved settings.
		resetAll();

		// Not cancelable, so the dialog stays while the worker runs; only the scan receiver or the
		// failure path dismisses it.
		progressDialog = new ProgressDialog(this);
		dialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);

		Log.w(TAG, "onCreate");
	}

	@Override
	protected void onResume() {
		Log.w(TAG, "onResume");
		super.onResume();

	}

	/**
	 * Listens for the end of the media scan that run requests after the last photo. The receiver
	 * unregisters itself on the first finished event, so each call covers a single scan.
	 */
	public void registerBroadcastReceiver() {
		BroadcastReceiver mReceiver;
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action
						.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					Log.v(TAG, "Scan Finished");

					unregisterReceiver(this);
					// Closes three seconds after the scan finishes, queued on the main thread
					// instead of blocking it.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							progressDialog.dismiss();

							// Clears the shared selection before this activity closes.
							ApplicationController.resetSelectedImages();
							finish();
							System.gc();
						}
					}, 3000);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Scanner broadcasts carry a file: URI, and a filter with no data scheme would not match
		// intents that have data.
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Shows the progress dialog and starts one worker thread for the whole selection. The Handler
	 * is built here on the UI thread, so handleMessage runs there and may update the dialog and
	 * preferences; the worker only sends it messages.
	 */
	private void editMetaData(String name, String author, String date,
			Double longtitude, Double latitude,
			boolean removeDateTime, boolean removeLocation, boolean removeAll) {
		progressDialog
				.setMessage("Editing...");
		progressDialog.show();
		progressDialog.setProgress(0);

		Handler metadataHandler;
		metadataHandler = new Handler() {
			// The selection is taken when the handler is built, and its size is the divisor for
			// the progress percentage.
			ArrayList<String> selectedImages = ApplicationController
					.getSelectedImages();

			public void handleMessage(Message msg) {
				int processed = msg.getData().getInt("processed");
				Log.v(TAG, "Handling Message .... " + processed);
				// E.g. 3 of 8 photos done gives 37.5, cut to 37 percent. After the last photo the
				// text switches to a loading message while the media scan runs.
				double progressVal = 100 * ((double) processed / (double) selectedImages
						.size());
				int percentCompleted = (int) progressVal;

				if (processed < selectedImages.size())
					progressDialog.setMessage("Editing  " + processed + " / "
							+ selectedImages.size());
				else
					progressDialog.setMessage("Loading ... ");
				progressDialog.setProgress(percentCompleted);
				// Each message stands for one finished photo, so the metrics and the stored count
				// grow by one per photo.
				applicationController.usageMetrics.incrementProcessedBy(1);

				// Saving modified count, one per edited photo, shown by the Info screen
				SharedPreferences preferences = getSharedPreferences(ApplicationController.getPreferencesFileName(), MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("modified", preferences.getInt("modified", 0) + 1);
				editor.commit();
			}
		};

		EditMetaDataThread metadataThread = new EditMetaDataThread(name,
				author, date, longtitude, latitude, removeDateTime,
				removeLocation, removeAll, metadataHandler);
		metadataThread.start();

	};

	/**
	 * Worker that receives the form values as final fields when it is created, so later edits to
	 * the title, author, date or boxes do not change a running batch. It still reads exportImages
	 * and the geo button text from the activity.
	 */
	private class EditMetaDataThread extends Thread {

		private final String name;
		private final String author;
		private final String date;
		private final Double longtitude;
		private final Double latitude;
		private final boolean removeDateTime;
		private final boolean removeLocation;
		private final boolean removeAll;
		private final Handler handler;

		EditMetaDataThread(String name, String author, String date,
				Double longtitude, Double latitude, boolean removeDateTime,
				boolean removeLocation, boolean removeAll, Handler handler) {
			this.name = name;
			this.author = author;
			this.date = date;
			this.longtitude = longtitude;
			this.latitude = latitude;
			this.removeDateTime = removeDateTime;
			this.removeLocation = removeLocation;
			this.removeAll = removeAll;
			this.handler = handler;
		}

		@Override
		public void run() {
			// Photos are handled one at a time in list order; processed counts finished photos and
			// numbers the renamed files.
			ArrayList<String> selectedImages = ApplicationController
					.getSelectedImages();
			int processed = 0;

			Log.v(TAG, "Starting EditMetaDataThread for "
					+ selectedImages.size() + " Images...");

			try {

				for (Iterator<String> iterator = selectedImages.iterator(); iterator
						.hasNext();) {
					imageURL = iterator.next();

					File image = new File(imageURL);

					// A non-empty title renames the file before its EXIF is edited. If renameTo
					// fails, imageURL keeps the old path and editing goes on under the original
					// name.
					if (name != null && name.length() > 0) {
						String newFileName = getFileName(image, name,
								processed + 1, selectedImages.size());
						Log.v(TAG, "file name =  " + newFileName);

						File newFile = new File(newFileName);
						if (image.renameTo(newFile))
							imageURL = newFileName;
					}

					// Rebuilt because the earlier File object still points to the name before the
					// rename.
					image = new File(imageURL);

					Log.v(TAG, "image url =  " + imageURL);
					Log.v(TAG, "image url =  " + image.getAbsolutePath());
					editMetaDataFromFile(image);

					// Metrics mirror the choices: removeAll counts date, GPS and hidden once each;
					// otherwise each ticked removal counts its own kind plus hidden. A title or
					// author is counted as well, whichever branch ran.
					if (removeAll) {
						applicationController.usageMetrics.incrementRemovedDateBy(1);
						applicationController.usageMetrics.incrementRemovedGPSBy(1);
						applicationController.usageMetrics.incrementRemovedHiddenBy(1);
					} else {
						if (removeDateTime){
							applicationController.usageMetrics.incrementRemovedDateBy(1);
							applicationController.usageMetrics.incrementRemovedHiddenBy(1);
						}
						if (removeLocation){
							applicationController.usageMetrics.incrementRemovedGPSBy(1);
							applicationController.usageMetrics.incrementRemovedHiddenBy(1);
						}
					}
					
					if (name != null && name.length() > 0){
						applicationController.usageMetrics.incrementRemovedTitleBy(1);
						applicationController.usageMetrics.incrementRemovedHiddenBy(1);
					}
					
					if (author != null && author.length() > 0){
						applicationController.usageMetrics.incrementRemovedTakenBy(1);
						applicationController.usageMetrics.incrementRemovedHiddenBy(1);
					}

					if (exportImages) {
						SharedPreferences settings = context
								.getSharedPreferences(
										ApplicationController.getPreferencesFileName(),
										0);
						
						File image_copy;

						// Paid users whose watermark setting is off export the edited file as it
						// is; the setting defaults to on.
						if (ApplicationController.isPaid() && !settings.getBoolean("watermark", true)) {
							image_copy = new File(imageURL);
						} else {
							IImageMetadata metadata = null;
							JpegImageMetadata jpegMetadata = null;
							TiffImageMetadata exif = null;

							// Reads back the file just edited, so the custom-rendered tag seen
							// here is the one editMetaDataFromFile left in it.
							try {
								metadata = Sanselan.getMetadata(image);
								Log.v(TAG, "No Exception ");
							} catch (ImageReadException e) {
								Log.v(TAG, "Exception 1");
								e.printStackTrace();
							}catch (IOException e) {
								e.printStackTrace();
								Log.v(TAG, "Exception 2");
							}

							if (metadata instanceof JpegImageMetadata) {
								jpegMetadata = (JpegImageMetadata) metadata;
							}

							Log.v(TAG, "Custom TAG Value:......"
									+ (jpegMetadata == null ? null : jpegMetadata
											.findEXIFValue(
													ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED)));

							// A custom-rendered value other than "1" means the photo is already watermarked
							if (jpegMetadata != null && jpegMetadata
									.findEXIFValue(ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED) != null
									&& !jpegMetadata
											.findEXIFValue(
													ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED)
											.getStringValue().equals("1")) {
								image_copy = new File(imageURL);
							} else {
								// Draws the watermark over a decoded copy of the photo.
								Bitmap watermark = BitmapFactory
										.decodeResource(getResources(),
												R.drawable.watermark);
								Log.v(TAG, "Going to watermark "
										+ image.getAbsolutePath());

								Bitmap watermarked = ImageProcessor
										.watermarkBitmap(image, watermark);

								// Without a bitmap the else branch below skips the rest of the
								// loop body: this photo is not exported, processed is not raised
								// and no progress message is sent for it.
								if (watermarked != null) {
									// Watermarked copies go into a .tmp folder beside the photo
									// under the same file name, so the exported copy keeps that
									// name too.
									File tmpDir = new File(image.getParent()
											+ "/.tmp/");
									if (!tmpDir.exists())
										tmpDir.mkdirs();

									image_copy = new File(image.getParent()
											+ "/.tmp/", image.getName());
									image_copy.createNewFile();
									Log.v(TAG, "watermarked "
											+ image_copy.getAbsolutePath());
									FileOutputStream fOut = new FileOutputStream(
											image_copy);
									Log.v(TAG, "Writing Image to File");
									// Re-encodes at JPEG quality 90; compress writes no EXIF, so
									// the tags are copied from the original afterwards.
									watermarked.compress(
											Bitmap.CompressFormat.JPEG, 90,
											fOut);
									// Recycled right after writing so the pixel memory is freed
									// before the next photo is decoded.
									watermarked.recycle();
									fOut.close();
									System.gc();
									Log.v(TAG, "Wrote Image to File");

									TiffOutputSet outputSet = null;

									if (jpegMetadata != null)
										exif = jpegMetadata.getExif();

									if (exif != null) {
										try {
											outputSet = exif.getOutputSet();
										} catch (ImageWriteException e) {
											e.printStackTrace();
										}
									}

									if (outputSet != null) {

										TiffOutputDirectory exifDirectory = outputSet
												.getOrCreateExifDirectory();

										// Either way the copy ends with a custom-rendered value of
										// "2", which the check above reads as already watermarked.
										if (outputSet
												.findField(ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED) == null) {
											TiffOutputField watermark_field = new TiffOutputField(
													ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED,
													TiffFieldTypeConstants.FIELD_TYPE_ASCII,
													"2".length(), "2"
															.getBytes());
											exifDirectory
													.add(watermark_field);
										} else {
											outputSet
													.removeField(ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED);
											TiffOutputField watermark_field = new TiffOutputField(
													ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED,
													TiffFieldTypeConstants.FIELD_TYPE_ASCII,
													"2".length(), "2"
															.getBytes());
											exifDirectory
													.add(watermark_field);
										}

										// The rewriter reads image_copy while writing, so output
										// goes to a timestamp-prefixed file that then replaces the
										// copy.
										File tempFile = new File(
												image_copy.getParent()
														+ "/"
														+ System.currentTimeMillis()
														+ "-"
														+ image_copy
																.getName());
										FileOutputStream exifFOut = new FileOutputStream(
												tempFile);

										ExifRewriter exifWriter = new ExifRewriter();
										exifWriter
												.updateExifMetadataLossless(
														image_copy,
														exifFOut, outputSet);
										exifFOut.close();
										image_copy.delete();
										tempFile.renameTo(new File(image_copy
												.getAbsolutePath()));

										Log.v(TAG, "Copied Meta Data");
									}

								} else
									continue;
							}
						}

						// The export album is a folder under external storage named by the
						// "websafe" property; a file of the same name there is overwritten.
						File destinationFile = new File(Environment
								.getExternalStorageDirectory()
								+ "/"
								+ applicationController
										.getProperty("websafe"), image_copy
								.getName());

						InputStream oInStream = new FileInputStream(image_copy);
						OutputStream oOutStream = new FileOutputStream(
								destinationFile);

						int nLength;
						byte[] oBytes = new byte[1024];
						BufferedInputStream oBuffInputStream = new BufferedInputStream(
								oInStream);

						// Copies 1 KB at a time; read returns -1 at end of file, which ends the
						// loop.
						while ((nLength = oBuffInputStream.read(oBytes)) > 0){
							oOutStream.write(oBytes, 0, nLength);
						}

						oInStream.close();
						oOutStream.close();
					}

					// Counted after the export step, so the bar reaches 100 only once the last
					// photo is fully done.
					processed++;

					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("processed", processed);

					msg.setData(b);
					handler.sendMessage(msg);

				}

				// Registered before the scan request below is sent, so the scanner's finished
				// event cannot arrive before the receiver exists.
				registerBroadcastReceiver();

				// Will be called only after all files are processed.
				// Broadcast a scan message so that these are reflected in the
				// Gallery
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.parse("file://" + Environment.getExternalStorageDirectory())));

			} catch (final Exception e) {
				// Photos done before the failure keep their changes, and no scan is requested, so
				// the screen stays open after the message. The dialog and toast are posted to the
				// UI thread because this worker may not touch views.
				ExceptionHandler.logException(e);
				e.printStackTrace();
				// The batch stops here: the progress dialog goes and the user is told.
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						AndroidUtil.showToastMessage(context, "Editing failed: " + e.getMessage());
					}
				});
			}
		}

		/**
		 * Builds a TiffOutputSet from the photo's EXIF, applies the form's choices to it and
		 * writes the result back to the same path. The set starts empty, so a file without
		 * readable JPEG EXIF gets only the new fields, and if getOutputSet throws, the empty set
		 * is kept. Read and write errors are only logged, so the caller still counts the photo as
		 * processed.
		 */
		public void editMetaDataFromFile(File srcFile) {

			File tempFile = null;
			IImageMetadata metadata = null;
			JpegImageMetadata jpegMetadata = null;
			TiffImageMetadata exif = null;
			OutputStream os = null;
			TiffOutputSet outputSet = new TiffOutputSet();

			try {
				metadata = Sanselan.getMetadata(srcFile);
			} catch (ImageReadException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only JPEG metadata is read; another format's file starts from the empty set.
			if (metadata instanceof JpegImageMetadata)
				jpegMetadata = (JpegImageMetadata) metadata;

			if (jpegMetadata != null)
				exif = jpegMetadata.getExif();

			if (exif != null) {
				try {
					outputSet = exif.getOutputSet();
				} catch (ImageWriteException e) {
					e.printStackTrace();
				}
			}

			if (outputSet != null) {
				try {
					// Tags are picked by words in their names across the library's full tag list,
					// so any tag whose name holds "date" or "time" in any case falls under the
					// date choices.
					final TagInfo[] allTags = TiffConstants.ALL_TAGS;

					// removeAll drops every known tag the set holds and skips the date and
					// location choices; the author and the custom-rendered marker below are still
					// added.
					if (removeAll) {
						Log.v(TAG, "Removing All Meta Data");
						for (int i = 0; i < allTags.length; i++) {
							if (outputSet.findField(allTags[i]) != null) {
								outputSet.removeField(allTags[i]);
								Log.v(TAG, "Removed " + allTags[i].name);
							}
						}

					} else {
						if (removeDateTime) {
							Log.v(TAG, "Removing DateTime Meta Data");

							for (int i = 0; i < allTags.length; i++) {
								if (allTags[i].name.toLowerCase().contains(
										"date")
										|| allTags[i].name.toLowerCase()
												.contains("time"))
									if (outputSet.findField(allTags[i]) != null) {
										outputSet.removeField(allTags[i]);
										Log.v(TAG, "Removed " + allTags[i].name);
									}
							}
						} else {
							TagInfo tag;
							Log.v(TAG, "Set DateTime Meta Data");
							// An empty date means nothing was picked, and existing date tags are
							// then left alone. Otherwise all date and time tags are cleared so
							// only the new DateTimeOriginal remains.
							if (date.length() > 0) {
								for (int i = 0; i < allTags.length; i++) {
									if (allTags[i].name.toLowerCase().contains(
											"date")
											|| allTags[i].name.toLowerCase()
													.contains("time"))
										if (outputSet.findField(allTags[i]) != null) {
											outputSet
													.removeField(allTags[i]);
											Log.v(TAG, "Removed " + allTags[i].name);
										}
								}

								if (outputSet
										.findField(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL) != null)
									outputSet
											.removeField(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
								
								TiffOutputDirectory exifDirectory = outputSet
										.getOrCreateExifDirectory();

								tag = ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL;

								byte[] value = date.getBytes();
								// The count is the string length, which equals the byte count for
								// this ASCII text, e.g. 19 for the "yyyy:MM:dd HH:mm:ss" form.
								TiffOutputField new_field = new TiffOutputField(
										tag,
										TiffFieldTypeConstants.FIELD_TYPE_ASCII,
										date.length(), value);
								exifDirectory.add(new_field);

							}
						}

						if (removeLocation) {
							Log.v(TAG, "Removing Location Meta Data");
							
							for (int i = 0; i < allTags.length; i++) {
								if (allTags[i].name.toLowerCase().contains(
										"gps"))
									if (outputSet.findField(allTags[i]) != null) {
										outputSet.removeField(allTags[i]);
										Log.v(TAG, "Removed " + allTags[i].name);
									}
							}
						} else {

							Log.v(TAG, "Set Location Meta Data");
							// The button shows the hint until onActivityResult writes coordinates
							// into it, so any other text means a location was picked.
							if (geo.getText().length() > 0 && !geo.getText().toString()
									.equals(getString(R.string.press_hint))) {

								for (int i = 0; i < allTags.length; i++) {
									if (allTags[i].name.toLowerCase().contains(
											"gps"))
										if (outputSet.findField(allTags[i]) != null) {
											outputSet.removeField(allTags[i]);
											Log.v(TAG, "Removed " + allTags[i].name);
										}
								}

								// Old GPS tags were cleared first so the new position does not sit
								// beside stale fields; this call takes the longitude before the
								// latitude.
								outputSet.setGPSInDegrees(longtitude, latitude);
							}
						}
					}

					// Fetched outside the branches because the author and marker fields are added
					// after any removal, even after removeAll.
					TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();

					// An existing Artist tag is replaced; the count is the byte length of the text
					// in the platform's default encoding.
					if (this.author != null && this.author.length() > 0) {
						String info = this.author;
						
						if (outputSet.findField(TiffConstants.EXIF_TAG_ARTIST) != null)
							outputSet.removeField(TiffConstants.EXIF_TAG_ARTIST);

						TagInfo tag = ExifTagConstants.EXIF_TAG_ARTIST;
						byte[] value = info.getBytes();
						TiffOutputField new_field = new TiffOutputField(tag,
								TiffFieldTypeConstants.FIELD_TYPE_ASCII,
								value.length, value);
						exifDirectory.add(new_field);
						Log.v(TAG, "Added Author");
					}

					// Added only when missing, so a value already present, such as a "2", is kept.
					// The thumb metric grows only when the marker is new.
					if (outputSet
							.findField(ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED) == null) {
						TiffOutputField watermark_field = new TiffOutputField(
								ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED,
								TiffFieldTypeConstants.FIELD_TYPE_ASCII,
								"1".length(), "1".getBytes());
						exifDirectory.add(watermark_field);
						applicationController.usageMetrics.incrementRemovedThumbBy(1);
					}

				} catch (ImageWriteException e) {
					e.printStackTrace();
				}
			}

			try {
				tempFile = new File(srcFile.getParent() + "/"
						+ System.currentTimeMillis() + "-" + srcFile.getName());

				os = new BufferedOutputStream(new FileOutputStream(tempFile));
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				ExifRewriter exifWriter = new ExifRewriter();
				// The source is deleted and the temp file renamed into its path only if the
				// rewrite did not throw; writing straight into the source would truncate it before
				// it is read.
				exifWriter.updateExifMetadataLossless(srcFile, os, outputSet);
				String resultName = srcFile.getAbsolutePath();
				srcFile.delete();
				File resultFile = new File(resultName);
				tempFile.renameTo(resultFile);
			} catch (ImageReadException e) {
				e.printStackTrace();
			} catch (ImageWriteException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closed in finally, also after a failed rewrite.
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}

				System.gc();
			}
		}
	}

	/**
	 * Returns "" unless a date or time was picked. A picked time with no date uses the current day
	 * from onCreate; a date with no time uses midnight. The text is in the EXIF date format, so
	 * 5 March 2012 with no time gives "2012:03:05 00:00:00".
	 */
	private String getEXIFDate() {
		String exif_date = "";
		if ((date.getText().length() >= 1 || time.getText().length() >= 1)
				&& (!time.getText().toString()
						.equals(getString(R.string.press_hint)) || !date
						.getText().toString()
						.equals(getString(R.string.press_hint)))) {
			// Starts from now and overwrites the date fields; setYear counts years from 1900 and
			// setMonth from 0, matching mMonth as stored.
			java.util.Date tmp_date = new java.util.Date();
			tmp_date.setYear(mYear - 1900);
			tmp_date.setMonth(mMonth);
			tmp_date.setDate(mDay);

			if (time.getText().length() <= 0
					|| time.getText().toString()
							.equals(getString(R.string.press_hint))) {
				tmp_date.setHours(0);
				tmp_date.setMinutes(0);
				tmp_date.setSeconds(0);
			} else {
				tmp_date.setHours(mHour);
				tmp_date.setMinutes(mMinute);
				tmp_date.setSeconds(0);
			}

			// Locale.US keeps ASCII digits whatever the device language, as the EXIF date field
			// expects.
			java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
					"yyyy:MM:dd HH:mm:ss", java.util.Locale.US);
			exif_date = formatter.format(tmp_date);
		}
		return exif_date;
	}

	/**
	 * Text for the date button in yyyy-MM-dd form. Once set it no longer equals the hint, which is
	 * how getEXIFDate and saveButtonClicked tell that a date was picked.
	 */
	private String getStringDate() {
		java.util.Date tmp_date = new java.util.Date();

		tmp_date.setYear(mYear - 1900);
		tmp_date.setMonth(mMonth);
		tmp_date.setDate(mDay);
		tmp_date.setHours(mHour);
		tmp_date.setMinutes(mMinute);
		tmp_date.setSeconds(0);

		java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
				"yyyy-MM-dd", java.util.Locale.US);
		return formatter.format(tmp_date);
	}

	/**
	 * Text for the time button in 12-hour form with AM or PM, e.g. hour 14 and minute 5 give
	 * "02:05 PM".
	 */
	private String getStringTime() {
		java.util.Date tmp_date = new java.util.Date();

		tmp_date.setYear(mYear - 1900);
		tmp_date.setMonth(mMonth);
		tmp_date.setDate(mDay);
		tmp_date.setHours(mHour);
		tmp_date.setMinutes(mMinute);
		tmp_date.setSeconds(0);

		java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
				"hh:mm a", java.util.Locale.US);
		return formatter.format(tmp_date);
	}

	/**
	 * Clears the title and author, unticks the three removal boxes and, when the "includeAuthor"
	 * setting is on, fills the author with the stored "takenBy" value. The date, time and geo
	 * buttons are not touched.
	 */
	private void resetAll() {
		EditText name = (EditText) findViewById(R.id.name);
		EditText author = (EditText) findViewById(R.id.author);
		CheckBox dateTime = (CheckBox) findViewById(R.id.remove_date_time);
		CheckBox location = (CheckBox) findViewById(R.id.remove_location);
		CheckBox all = (CheckBox) findViewById(R.id.remove_all);

		name.setText("");
		author.setText("");

		SharedPreferences settings = getSharedPreferences(
				ApplicationController.getPreferencesFileName(), 0);
		if (settings.getBoolean("includeAuthor", false)) {
			author.setText(settings.getString("takenBy", ""));
		}

		dateTime.setChecked(false);
		location.setChecked(false);
		all.setChecked(false);
	}

	/**
	 * Gets File name.
	 * 
	 * @param toFileName
	 *            the file name.
	 * @return New file name.
	 */
	private static String getFileName(File srcFile, String toFileName,
			int order, int total) {
		// Several photos get an index padded to the width of the total, e.g. title "Trip", order 3
		// of 12 gives "Trip_03"; a single photo keeps the bare title.
		if (total > 1)
			toFileName = toFileName
					+ "_"
					+ padNumber(order,
							((Integer) total).toString().length());

		// The extension, dot included, comes from the source name, so "IMG_1.jpg" gives ".jpg".
		// The name must contain a dot: lastIndexOf returns -1 otherwise and substring throws.
		String ext = srcFile.getName().substring(
				srcFile.getName().lastIndexOf("."),
				srcFile.getName().length());

		String newFileName = srcFile.getParent() + "/" + toFileName + ext;

		File tempFile = new File(newFileName);
		// On a name clash the name built so far, without folder and extension, is the new base
		// and gets the number appended (a single photo too), e.g. "Trip" taken gives "Trip_1".
		if (tempFile.exists()) {
			newFileName = getFileName(srcFile, toFileName, order, Math.max(total, 2));
		}

		return newFileName;
	}

	/**
	 * Pad a string with zeroes to a specified min string length.
	 * 
	 * @param number
	 * @param minStringLength
	 * @return padded number
	 */
	private static String padNumber(int number, int minStringLength) {
		String numString = number + "";

		// E.g. 7 with width 3 gives "007"; a number already as wide or wider, such as 120 with
		// width 2, comes back unchanged.
		int padLength = minStringLength - numString.length();
		if (padLength > 0) {
			for (int i = 0; i < padLength; i++) {
				numString = "0" + numString;
			}
		}
		return numString;
	}

	/**
	 * With showDialog the Activity calls this only the first time an id is shown and reuses that
	 * dialog afterwards; unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog buy_dialog;

		switch (id) {
		case DATE_DIALOG_ID:

			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);

		case TIME_DIALOG_ID:

			// false selects the 12-hour layout, matching the AM/PM text on the time button.
			return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,
					false);
		default:
			buy_dialog = null;
			break;
		}
		return buy_dialog;
	}

	// updates the date button when the user sets a date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Log.w(TAG, "Date " + dayOfMonth + " " + monthOfYear + " " + year);
			// monthOfYear is 0-based, the same scale as mMonth and Calendar.
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;

			// Replacing the hint text marks the date as picked for getEXIFDate and
			// saveButtonClicked.
			date.setText(getStringDate());

			date.setTextColor(android.graphics.Color.BLACK);
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker arg0, int hour, int minute) {
			Log.w(TAG, "Time " + mHour + " " + mMinute);
			// Only the hour and minute change; the day stays as picked or as set in onCreate.
			mHour = hour;
			mMinute = minute;

			time.setText(getStringTime());
			time.setTextColor(android.graphics.Color.BLACK);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buy:
			Log.w(TAG, "Buy clicked");
			boolean buyOk = mBillingService.requestPurchase(
					"com.welratro.android.paid", null);
			Log.w(TAG, "With result" + buyOk);
			if (!buyOk)
				Log.i(TAG, "Can't purchase on this device");
			break;
		default:
			Log.i(TAG, "default. ID: " + v.getId());
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_metadata_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		
		// Save starts the save flow, cancel is consumed without any action, and other items go to
		// the superclass.
		switch (item.getItemId()) {
		case R.id.saveMetaData:
			saveButtonClicked();
			break;

		case R.id.cancelMetaData:
			break; 
			
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Button texts still equal to the hint count as not set. With no field filled and no box
	 * ticked only a prompt appears. Otherwise an info dialog is shown, whose Ok does nothing, and
	 * the "exportPhotosOption" setting picks the path: "always" and "never" start the edit at
	 * once, "ask" lets the Yes or No button start it, and any other value starts nothing. Every
	 * path sets exportImages before editMetaData, so the worker reads the chosen value.
	 */
	private void saveButtonClicked() {

		Log.i("button>>", ">>>>>>>>>>>>>>>>>>>>>>created ok button");
		String save_check = getString(R.string.press_hint); 
		String save_geo = geo.getText().toString();
		String save_date = date.getText().toString();
		String save_time = time.getText().toString();
		
		if (save_geo.equals(save_check))
			save_geo = "";
		

		if (save_date.equals(save_check))
			save_date = "";
		
		if (save_time.equals(save_check))
			save_time = "";

		if (name.getText().toString().length() < 1 && author.getText().toString().length() < 1 && !removeDateTime.isChecked()
				&& !removeLocation.isChecked() && !removeAll.isChecked() 
				&& save_date.length() < 1 && save_time.length() < 1 && save_geo.length() < 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Select properties to modify").setCancelable(
					false).setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(
					"Do you want to remove all personal data before adding these photos")
					.setCancelable(false).setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();


			SharedPreferences settings = getSharedPreferences(
					ApplicationController.getPreferencesFileName(), 0);
			String pref = settings.getString("exportPhotosOption", "ask");

			if (pref.equalsIgnoreCase("always")) {
				exportImages = true;
				// The EXIF date text is built now; an empty string makes the worker leave date
				// tags alone unless date removal is ticked.
				editMetaData(name.getText().toString(), author.getText()
						.toString(), getEXIFDate(), longtitude, latitude,
						removeDateTime.isChecked(), removeLocation.isChecked(),
						removeAll.isChecked());

			} else if (pref.equalsIgnoreCase("never")) {
				exportImages = false;
				editMetaData(name.getText().toString(), author.getText()
						.toString(), getEXIFDate(), longtitude, latitude,
						removeDateTime.isChecked(), removeLocation.isChecked(),
						removeAll.isChecked());

			} else if (pref.equalsIgnoreCase("ask")) {
				AlertDialog.Builder builderConfirm = new AlertDialog.Builder(
						this);
				builderConfirm
						.setMessage(
								"Do you want to export the edited photos to the Web Safe Photos Album?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										exportImages = true;
										editMetaData(name.getText().toString(),
												author.getText().toString(),
												getEXIFDate(), longtitude,
												latitude,
												removeDateTime.isChecked(),
												removeLocation.isChecked(),
												removeAll.isChecked());
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										exportImages = false;
										editMetaData(name.getText().toString(),
												author.getText().toString(),
												getEXIFDate(), longtitude,
												latitude,
												removeDateTime.isChecked(),
												removeLocation.isChecked(),
												removeAll.isChecked());
									}
								});

				AlertDialog alertConfirm = builderConfirm.create();
				alertConfirm.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the map screen started by the geo button. A cancelled result keeps the
		// old coordinates and button text, and missing extras read as 0.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				// ok signal back so we can keep the coordinates
				latitude = data.getDoubleExtra(RESULT_GEO_LATITUDE, 0);
				longtitude = data.getDoubleExtra(RESULT_GEO_LONGTITUDE, 0);
				geo_detection = true;
				// Writing the coordinates into the button replaces the hint, which is what
				// editMetaDataFromFile and saveButtonClicked check to tell a location was chosen.
				geo.setText("Lat:" + latitude + " Long:" + longtitude);
				geo.setTextColor(android.graphics.Color.BLACK);
				Log.w(TAG, "Return coordinates " + latitude + " " + longtitude);
			}
			break;
		}
	}

	/**
	 * Receives billing results for this screen; only purchase state changes act, the other
	 * callbacks just log.
	 */
	private class WelraTroPurchaseObserver extends PurchaseObserver {
		public WelraTroPurchaseObserver(Handler handler) {
			super(EditMetaData.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "supported: " + supported);
		}

		@Override
		public void onPurchaseStateChange(
				com.welratro.free.billing.Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {

			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
					+ purchaseState);

			// A purchase sets the global paid flag and a refund clears it; other states leave it
			// as it is.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				ApplicationController.setPaid(true);
			} else if (purchaseState == Consts.PurchaseState.REFUNDED) {
				ApplicationController.setPaid(false);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			Log.d(TAG, "completed RestoreTransactions request");
		}
	}

}
