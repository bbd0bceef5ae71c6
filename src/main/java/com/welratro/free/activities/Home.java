/*
 * Shows the photos in the app's home directory as a grid and keeps the user's multi-selection in
 * ApplicationController's static selected-images list, so other screens read the same choice. A
 * long press switches selection mode and toggles a tick; a tap either toggles the tick or opens
 * the viewer. Menu actions modify, share, remove or select all. Removal deletes files on a worker
 * thread that reports progress to a main-thread Handler, and both removal and camera capture then
 * ask the media scanner to rescan and relaunch Home when the scan finishes. onCreate also sets up
 * in-app billing, chooses ad or paid layout, and may show help and rating dialogs driven by shared
 * preferences.
 */
package com.welratro.free.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.welratro.free.R;
import com.welratro.free.adapters.ImageGridAdapter;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.billing.BillingService;
import com.welratro.free.billing.Consts;
import com.welratro.free.billing.PurchaseObserver;
import com.welratro.free.billing.ResponseHandler;
import com.welratro.free.utils.ExceptionHandler;
import com.welratro.free.utils.ImageManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class Home extends Activity implements OnClickListener {

	final static String TAG = "Home";
	Button add;
	GridView imagegrid;
	/**
	 * MediaStore row created by cameraClicked and read back in onActivityResult; it is saved in
	 * onSaveInstanceState because the camera may run while this activity is recreated.
	 */
	Uri mCapturedImageURI;
	/**
	 * File paths as returned by imageManager.getImageData; the field is replaced in several
	 * places, so each change is followed by saveSelection to keep ApplicationController in step.
	 */
	ArrayList<String> selectedImages;
	/**
	 * Set from the "welratro.home" property in onCreate; initImageGrid reads it on each onResume,
	 * which the lifecycle runs after onCreate.
	 */
	private String directory;
	ImageManager imageManager;
	ApplicationController applicationController;
	/**
	 * Static, so it outlives a single Home instance; true means selection mode, and initImageGrid
	 * keeps the previous selection only while it is true.
	 */
	private static boolean isSelected;
	private int count;
	Button buy;
	private Handler mHandler;
	private PurchaseObserver mWelraTroPurchaseObserver;
	private BillingService mBillingService;
	/**
	 * Shared by the camera and removal paths and by the scan-finished receiver, which dismisses
	 * whichever dialog was last assigned here.
	 */
	ProgressDialog progressDialog;
	Bundle extras;
	/**
	 * Not assigned in this class, so inflate gets a null root and returns the inflated layout
	 * itself.
	 */
	private View viewLayout;
	AlertDialog.Builder builder;
	Context context;
	private AlertDialog alertDialog;
	private AlertDialog dialog;

	@Override
	public void onBackPressed() {

		// Back opens the launcher's home screen instead of finishing, so this activity is left on
		// its task rather than closed.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("Home", "in onresume...");
		// The grid and selection are rebuilt on every resume, which is how a relaunched Home shows
		// files added or removed meanwhile.
		initImageGrid();
	}

	public void registerBroadcastReceiver() {

		// One-shot receiver: it unregisters itself on its first scan-finished broadcast, so each
		// call pairs with exactly one scan.
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction()
						.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					Log.v(TAG, "Scan Finished");
					unregisterReceiver(this);

					// Files on disk changed, so any stored selection of paths is dropped before
					// Home reopens.
					ApplicationController.resetSelectedImages();
					// Goes on 3000 ms later, queued on the main thread instead of blocking it.
					// progressDialog must have been created by the caller before the broadcast
					// that leads here.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							startActivity(new Intent(getApplicationContext(), Home.class));
							System.gc();
						}
					}, 3000);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Scanner broadcasts carry a file: Uri, and a filter without a matching data scheme would
		// not receive them.
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);
	}

	private void saveSelection() {
		// Publishes the current list to ApplicationController; every change to the selection calls
		// this so activities started next read the current paths.
		ApplicationController.setSelectedImages(selectedImages);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		saveSelection();
		outState.putParcelable("capturedImageURI", mCapturedImageURI);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera's Uri survives the activity being recreated while the camera is open
		if (savedInstanceState != null)
			mCapturedImageURI = savedInstanceState.getParcelable("capturedImageURI");
		setContentView(R.layout.images_grid);

		context = this;
		mHandler = new Handler();
		// The observer gets this activity and the main-thread handler and is registered with
		// ResponseHandler, so billing responses arrive in WelraTroPurchaseObserver.
		mWelraTroPurchaseObserver = new WelraTroPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		// Check if billing is supported.
		ResponseHandler.register(mWelraTroPurchaseObserver);

		// A false result is only logged; the screen still builds as usual.
		if (!mBillingService.checkBillingSupported()) {

			Log.w("Home", "Billing not supported");
		}

		final SharedPreferences preferences = getSharedPreferences(
				ApplicationController.getPreferencesFileName(),
				Context.MODE_PRIVATE);

		applicationController = (ApplicationController) getApplicationContext();
		// Paid users lose the footer and the buy button; free users lose the footer button bar and
		// get a fresh ad request instead.
		if (ApplicationController.isPaid()) {

			View gridFooter = findViewById(R.id.gridFooter);
			gridFooter.setVisibility(View.GONE);

			Button byeButton = (Button) findViewById(R.id.buy);
			byeButton.setVisibility(View.GONE);
		} else {

			View gridFooterButtons = findViewById(R.id.gridFooterButton);
			gridFooterButtons.setVisibility(View.GONE);

			// Ad
			AdView ad = (AdView) findViewById(R.id.grid_ad);
			ad.requestFreshAd();
		}

		// Shown while "helpTutorial" is true, which is the default on a first run; each checkbox
		// click stores the inverse of its state, so leaving it checked stops the dialog on later
		// launches.
		if (preferences.getBoolean("helpTutorial", true)) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.filter, (ViewGroup) viewLayout);

			TextView dialogTitle = (TextView) layout
					.findViewById(R.id.dialogTitle);
			dialogTitle.setText(R.string.helpdilog);

			final CheckBox dontremind = (CheckBox) layout
					.findViewById(R.id.checkBox);
			dontremind.setText(R.string.helpdontask);
			dontremind.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("helpTutorial", !dontremind.isChecked());
					editor.commit();
				}
			});

			builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			dialog = builder.create();
			dialog.show();

			// The dismiss button lives in the inflated layout, so it is found there and made
			// visible after the dialog is shown.
			Button dismiss = (Button) layout.findViewById(R.id.dismiss);
			dismiss.setVisibility(View.VISIBLE);
			dismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

		// The rating prompt needs a photo counter that is a nonzero multiple of 5 or more than 4
		// selected images; for example a counter of 10 passes, 0 or 7 do not, unless 5 or more
		// images are selected.
		if ((applicationController.getPhotoCounter() % 5 == 0 && applicationController
				.getPhotoCounter() != 0)
				|| ApplicationController.getSelectedImages().size() > 4) {
			if (applicationController.getdismissbox()) {

				Log.i("applicationController.getPhotoCounter()",
						applicationController.getPhotoCounter() + "");

				// "dontAsk" is "true" after Yes with the checkbox checked, which opens the store
				// page straight away; "false" after No with it checked, which shows nothing; any
				// other value, including the empty default, shows the dialog.
				if (preferences.getString("dontAsk", "").equals("true")) {

					String url = "https://market.android.com/details?id=com.welratro.free";
					Intent i2 = new Intent(Intent.ACTION_VIEW);
					applicationController.setdismissbox(false);

					i2.setData(Uri.parse(url));
					startActivity(i2);

				} else if (preferences.getString("dontAsk", "").equals("false"))
				
				{
					// No prompt; the rest of onCreate still sets up directory and the buttons.
				} else {
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.rate_dialog,
							(ViewGroup) viewLayout);

					TextView dialogTitle = (TextView) layout
							.findViewById(R.id.dialogTitle);
					dialogTitle.setText(R.string.dilogtext);

					final CheckBox dontShow = (CheckBox) layout
							.findViewById(R.id.checkBox);
					dontShow.setText(R.string.dontask);
					// The checkbox only switches dismissbox for this session; the preference
					// itself is written when Yes or No is pressed.
					dontShow.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							if (((CheckBox) v).isChecked()) {
								applicationController.setdismissbox(false);
							} else {
								applicationController.setdismissbox(true);
							}
						}
					});

					builder = new AlertDialog.Builder(context);
					builder.setView(layout);
					alertDialog = builder.create();
					alertDialog.show();

					Button yes = (Button) layout.findViewById(R.id.yes);
					yes.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Yes clears dismissbox and opens the store page; the checkbox decides
							// whether that choice is remembered as "true".
							if (dontShow.isChecked()) {
								SharedPreferences.Editor editor = preferences
										.edit();
								editor.putString("dontAsk", "true");
								editor.commit();
							}

							String url = "https://market.android.com/details?id=com.welratro.free";
							Intent i = new Intent(Intent.ACTION_VIEW);
							applicationController.setdismissbox(false);

							i.setData(Uri.parse(url));
							startActivity(i);
						}
					});

					Button no = (Button) layout.findViewById(R.id.no);
					no.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// No remembers "false" only when the checkbox is checked, then closes
							// the dialog.
							if (dontShow.isChecked()) {
								SharedPreferences.Editor editor = preferences
										.edit();
								editor.putString("dontAsk", "false");
								editor.commit();
							}

							alertDialog.dismiss();
						}
					});
				}
			}
		}

		// This local has the same type as the field and hides it for the rest of onCreate.
		ApplicationController applicationController = (ApplicationController) getApplicationContext();

		directory = applicationController.getProperty("welratro.home");

		add = (Button) findViewById(R.id.add_photo);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.i("string------------", "call");
				addClicked();
			}
		});

		// get button
		Button buy = (Button) findViewById(R.id.buy);
		// The buy button is routed to this activity's onClick; in paid mode it is hidden but still
		// wired.
		buy.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_grid, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		// Every menu choice, handled or not, leaves selection mode, so the next onResume starts
		// with an empty selection.
		isSelected = false;
		switch (item.getItemId()) {
		case R.id.settingMenu:
			settingsMenuClicked();
			break;

		case R.id.infoMenu:
			infoMenuClicked();
			break;
		case R.id.homeMofify:
			Log.i("-------------------", "Modify call");
			modifyClicked();
			break;
		case R.id.homeShare:
			shareClicked();
			break;
		case R.id.homeRemove:
			removeClicked();
			break;

		case R.id.homeSelectAll:
			selectAll();
			break;

		default:
			// Unmatched item ids fall through to the framework, whose return value is passed back.
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	private void infoMenuClicked() {
		Intent intent = new Intent(this, FeedBack.class);
		startActivity(intent);
	}

	private void settingsMenuClicked() {
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
	}

	private void selectAll() {
		boolean isSelect = true;
		int i;
		// If every item is already selected, this call acts as a deselect-all. Cells that are not
		// currently laid out, where getChildAt returns null, are added to or removed from the
		// selection directly.
		if (imagegrid.getCount() == selectedImages.size()) {
			isSelect = false;
		}
		// If all items are already selected the loop deselects everything; for example 12 images
		// with 12 selected removes all 12, while 12 with 5 selected adds the 7 missing ones.
		for (i = 0; i < imagegrid.getCount(); i++) {
			// getChildAt indexes the visible children, so the adapter position is offset by the
			// first visible one.
			View gridCell = imagegrid.getChildAt(i - imagegrid.getFirstVisiblePosition());
			if (gridCell == null) {
				// An off-screen item that is already selected is removed and added again, which
				// moves it to the end of the list but never adds a second copy.
				if (isSelect) {
					if (selectedImages.contains(imageManager.getImageData(i))) {
						selectedImages.remove(imageManager.getImageData(i));
						selectedImages.add(imageManager.getImageData(i));
					} else {
						selectedImages.add(imageManager.getImageData(i));
					}
				} else {
					selectedImages.remove(imageManager.getImageData(i));
				}
			} else if (selectedImages.contains(imageManager.getImageData(i)) != isSelect) {
				// Visible cells are toggled only when their state differs from the target, so both
				// the tick overlay and the list change together.
				imageSelectDeselect(gridCell, i);
			}
		}

		saveSelection();

		TextView textView = (TextView) findViewById(R.id.photogrid_title);
	}

	private void modifyClicked() {
		// An empty selection only shows a notice; otherwise the selection is published before
		// EditMetaData starts so it sees the current paths.
		if (selectedImages.size() < 1) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Select photos to modify")
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			saveSelection();
			Intent intent = new Intent(this, EditMetaData.class);
			startActivity(intent);
		}
	}

	private void shareClicked() {

		ApplicationController applicationController = (ApplicationController) getApplicationContext();

		// The limit comes from the "welratro.share.limit" property as an integer.
		int shareLimit = Integer.parseInt(applicationController
				.getProperty("welratro.share.limit"));

		// A limit of 0 or less means no limit; for example limit 5 with 7 selected shows the
		// notice, while limit 0 with 7 selected goes on to Sharing.
		if (shareLimit > 0 && selectedImages.size() > shareLimit) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"You can share upto " + shareLimit + " images at once")
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (selectedImages.size() < 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Select photos to share")
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			saveSelection();
			Intent intent = new Intent(this, Sharing.class);
			startActivity(intent);
		}
	}

	private void cameraClicked() {
		String filename = "temp.jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, filename);
		// Inserting an empty MediaStore row gives a content Uri that the camera app writes the
		// photo to through EXTRA_OUTPUT; request code 1 is what onActivityResult checks for.
		mCapturedImageURI = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "Result Code " + resultCode);
		// Only a successful result for request code 1 is handled; anything else is ignored.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			String[] projection = { MediaStore.Images.Media.DATA };
			// The DATA column gives the filesystem path behind the Uri the camera wrote to.
			Cursor cursor = managedQuery(mCapturedImageURI, projection, null,
					null, null);
			int column_index_data = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String capturedImageFilePath = cursor.getString(column_index_data);
			// The dialog is created before the receiver is registered, because the receiver's
			// delayed task dismisses it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			File sourceFile = new File(capturedImageFilePath);
			Log.v(TAG, "capturedImageFilePath = " + capturedImageFilePath);
			Log.v(TAG, "Camera Image Path = " + sourceFile.getAbsolutePath());
			ApplicationController applicationController = (ApplicationController) getApplicationContext();
			// The photo is copied, not moved, into the home directory under external storage,
			// keeping the camera's file name.
			File destinationFile = new File(
					Environment.getExternalStorageDirectory() + "/"
							+ applicationController
									.getProperty("welratro.home"),
					sourceFile.getName());
			// Counts one added photo per successful capture.
			applicationController.usageMetrics.incrementAddedBy(1);
			try {
				InputStream oInStream = new FileInputStream(sourceFile);
				OutputStream oOutStream = new FileOutputStream(destinationFile);

				// Transfer bytes from in to out
				byte[] oBytes = new byte[1024];
				int nLength;
				BufferedInputStream oBuffInputStream = new BufferedInputStream(
						oInStream);
				// read returns -1 at end of stream, so this copies 1024-byte chunks until the file
				// is exhausted.
				while ((nLength = oBuffInputStream.read(oBytes)) > 0) {
					oOutStream.write(oBytes, 0, nLength);
				}
				oInStream.close();
				oOutStream.close();
			} catch (Exception e) {
				// A failed copy is only logged; the rescan still follows.
				ExceptionHandler.logException(e);
			}
			// The receiver is registered before the broadcast so the scan-finished event cannot
			// arrive unheard.
			registerBroadcastReceiver();
			try {
				// A media-mounted broadcast for the storage root makes the media scanner rescan it
				// and then send scan-finished.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.parse("file://" + Environment
								.getExternalStorageDirectory())));
			} catch (SecurityException e) {
				// Android 4.4 and later refuse this broadcast and no scan-finished follows, so
				// Home opens now.
				ExceptionHandler.logException(e);
				progressDialog.dismiss();
				startActivity(new Intent(getApplicationContext(), Home.class));
			}
		}
	}

	private void addClicked() {
		// AddPhotos is started first; the selection is then cleared and read back from
		// ApplicationController so this activity and the shared list agree.
		Intent intent = new Intent(this, AddPhotos.class);
		startActivity(intent);
		ApplicationController.resetSelectedImages();
		selectedImages = ApplicationController.getSelectedImages();
		saveSelection();
	}

	private void removeClicked() {
		// An empty selection shows a notice; otherwise the user must confirm before any file is
		// deleted.
		if (selectedImages.size() < 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Select photos to remove")
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Remove selected photos?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// Home.this is needed because this code runs inside the
									// dialog's listener.
									progressDialog = new ProgressDialog(Home.this);
									progressDialog
											.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									progressDialog.setCancelable(false);
									progressDialog.setMessage("Removing...");
									progressDialog.show();
									progressDialog.setProgress(0);
									// Created in a dialog callback on the main thread, so
									// handleMessage runs there and can update the dialog while
									// RemoveThread deletes files.
									Handler handler = new Handler() {
										@Override
										public void handleMessage(Message msg) {
											int removed = msg.getData().getInt(
													"processed");
											// For example 3 of 4 removed gives 75 and the text
											// "Removing 3 / 4"; at 4 of 4 it reaches 100, the
											// selection is cleared and the text becomes "Loading".
											int percent = (int) ((((double) removed) / ((double) selectedImages
													.size())) * 100);
											if (percent < 100) {
												progressDialog
														.setMessage("Removing  "
																+ removed
																+ " / "
																+ selectedImages
																		.size());
											} else {
												selectedImages = new ArrayList<String>();
												ApplicationController
														.resetSelectedImages();
												progressDialog
														.setMessage("Loading ... ");
											}
											progressDialog.setProgress(percent);
										}
									};
									// The thread reads the same selectedImages this handler
									// measures against.
									RemoveThread thread = new RemoveThread(
											handler);
									thread.start();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Worker that deletes each selected path and posts the running count to the main-thread
	 * handler after each one.
	 */
	private class RemoveThread extends Thread {
		private final Handler handler;

		public RemoveThread(Handler handler) {
			this.handler = handler;
			// setDefaultUncaughtExceptionHandler is static, so this installs the handler for every
			// thread in the process, not only this one.
			Thread
					.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		}

		@Override
		public void run() {
			try {
				int processed = 0;
				Iterator<String> it = selectedImages.iterator();
				while (it.hasNext()) {
					String url = it.next();
					File remove = new File(url);
					// delete's result is not checked, so processed counts every path attempted and
					// the bar reaches 100 percent even when a delete fails.
					remove.delete();
					processed++;
					Message message = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("processed", processed);
					message.setData(bundle);
					handler.sendMessage(message);
				}
				// The same rescan as after a capture; the receiver then dismisses the progress
				// dialog and relaunches Home.
				registerBroadcastReceiver();
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.parse("file://"
								+ Environment.getExternalStorageDirectory())));
			} catch (Exception e) {
				ExceptionHandler.logException(e);
				// No scan follows, so the dialog is closed here.
				progressDialog.dismiss();
			}
		}
	}

	private void viewImage(View gridCell, int position) {
		// Only the grid position is passed, as "exportPosition"; the viewer has to map it to an
		// image itself.
		Intent i = new Intent(getApplicationContext(), ImageViewer.class);
		i.putExtra("exportPosition", position);
		startActivity(i);
	}

	private void imageSelectDeselect(View gridCell, int position) {
		ImageView tickOverlay = (ImageView) gridCell
				.findViewById(R.id.overlay_tick);
		// Membership is decided by the path from getImageData(position), and the tick overlay is
		// hidden or shown in the same step so the cell and the list match.
		if (selectedImages.contains(imageManager.getImageData(position))) {
			tickOverlay.setVisibility(View.GONE);
			selectedImages.remove(imageManager.getImageData(position));
		} else {
			tickOverlay.setVisibility(View.VISIBLE);
			selectedImages.add(imageManager.getImageData(position));
		}

		View container = (View) gridCell.getParent()
				.getParent().getParent();
		TextView textView = (TextView) container
				.findViewById(R.id.photogrid_title);
	}

	private void initImageGrid() {
		// Outside selection mode a fresh empty list replaces any previous selection.
		if (isSelected) {
			selectedImages = ApplicationController.getSelectedImages();
		} else {
			selectedImages = new ArrayList<String>();
		}
		saveSelection();

		imagegrid = (GridView) findViewById(R.id.gridview);
		// title view
		TextView textView = (TextView) findViewById(R.id.photogrid_title);

		// A new ImageManager is made on each resume so the count reflects the files present now.
		imageManager = new ImageManager(null, directory, getContentResolver());
		count = imageManager.getImagesCount();

		// check if there is any image in the directory
		if (count < 1) {
			// With no images the info screen opens and the grid gets no adapter or listeners.
			Intent intent = new Intent(this, HomeInfo.class);
			startActivity(intent);
		} else {
			ApplicationController applicationController = (ApplicationController) getApplicationContext();
			imagegrid.setAdapter(new ImageGridAdapter(this, imageManager,
					selectedImages, count));
			imagegrid.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent,
						View gridCell, int position, long id) {
					Log.v(TAG, "long click position " + position);
					// Each long press flips selection mode and toggles the pressed item; the first
					// enters the mode with that item ticked, the next leaves the mode.
					isSelected = !isSelected;

					imageSelectDeselect(gridCell, position);
					saveSelection();
					return true;
				}
			});
			imagegrid.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView parent, View gridCell,
						int position, long id) {
					Log.v(TAG, "click position " + position);

					// A tap toggles only while in selection mode with something selected;
					// otherwise it leaves the mode and opens the viewer.
					if (isSelected && selectedImages.size() != 0) {
						imageSelectDeselect(gridCell, position);
					} else {
						System.out.println("isselcted: " + isSelected
								+ "\tsize:" + selectedImages.size());
						isSelected = false;
						viewImage(gridCell, position);

					}
					saveSelection();
				}
			});
		}
	}

	/**
	 * Receives billing callbacks on the handler passed in, and turns purchase states into the
	 * app's paid flag.
	 */
	private class WelraTroPurchaseObserver extends PurchaseObserver {

		public WelraTroPurchaseObserver(Handler handler) {
			super(Home.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "supported: " + supported);
			if (supported) {
				restorePayCheck();
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
					+ purchaseState);
			// PURCHASED sets the paid flag and REFUNDED clears it; any other state leaves it
			// unchanged.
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
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			Log.d(TAG, "completed RestoreTransactions request");
			Log.w(TAG, "onRestoreTransactionsResponse " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");

				// Update the shared preferences so that we don't perform a
				// RestoreTransactions again.
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				// getPreferences is this activity's own file, separate from the named file used in
				// onCreate; restorePayCheck reads the same key from it.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("APPLICATION_PURCHASE_STATUS", true);
				edit.commit();

			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buy:
			Log.w(TAG, "Buy clicked");
			// The request names the paid product with no developer payload; a false result is only
			// logged.
			boolean buy_ok = mBillingService.requestPurchase(
					"com.welratro.android.paid", null);
			Log.w(TAG, "With result" + buy_ok);
			if (!buy_ok) {

				Log.i(TAG, "Can't purchase on this device");
			}
			break;
		default:
			Log.i(TAG, "default. ID: " + v.getId());
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Calls RestoreTransactions unless the preferences record that
	 * transactions were already restored.
	 */
	private void restorePayCheck() {
		// Check the preferences to see if transactions were already restored.
		boolean initialized = getPreferences(MODE_PRIVATE).getBoolean(
				"APPLICATION_PURCHASE_STATUS", false);
		Log.w(TAG, "restorePayCheck " + initialized);

		// Once a RESULT_OK restore has stored the flag, later billing-supported callbacks skip the
		// restore request.
		if (!initialized) {
			mBillingService.restoreTransactions();
		}
	}

}
