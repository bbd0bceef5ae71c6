/*
 * Settings screen where the user edits photo-sharing preferences, connects the sharing accounts,
 * and can buy the paid version. onCreate fills each widget from the shared preferences file and
 * wires the two option spinners and the five account buttons. Spinner listeners store the chosen
 * label in static fields, and saveButtonClicked turns those labels into "always", "never" or
 * "ask". It writes everything back through one editor commit, pushes some values into the
 * ApplicationController, then closes the screen. Account buttons open a per-service settings
 * screen when stored credentials exist; otherwise they start that service's authorize flow with a
 * Handler that receives the result.
 */
package com.welratro.free.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.billing.BillingService;
import com.welratro.free.billing.Consts;
import com.welratro.free.billing.PurchaseObserver;
import com.welratro.free.sharing.FacebookSharing;
import com.welratro.free.sharing.FlickrSharing;
import com.welratro.free.sharing.PhotoBucketSharing;
import com.welratro.free.sharing.PicasaSharing;
import com.welratro.free.sharing.TwitterSharing;
import com.welratro.free.sharing.apis.flickr.FlickrAPI;
import com.welratro.free.sharing.apis.twitter.TwitterAPI;
import com.welratro.free.utils.AndroidUtil;

import java.util.ArrayList;

/**
 * The activity itself listens for clicks, but only the buy button is routed to onClick below;
 * every other button gets its own anonymous listener.
 */
public class Settings extends Activity implements View.OnClickListener{

	static final String TAG = "Settings";
	SharedPreferences preferences;

	CheckBox watermark;
	CheckBox signature;
	CheckBox usagemetrics;
	CheckBox helpTutorial;
	CheckBox includeAuthor;

	TextView watermarkLabel;
	TextView signatureLabel;
	TextView usagemetricsLabel;
	TextView helpTutorialLabel;
	TextView includeAuthorLabel;

	EditText takenBy;

	Spinner export;

	/**
	 * Holds "ask" until a save maps the export spinner label; it is also the fallback when the
	 * preference key is missing.
	 */
	String exportPhotosOption = "ask";
	/**
	 * Label of the export spinner's last selected item, set only by ExportSelect. It is static, so
	 * every instance of this screen shares it.
	 */
	static String exportPosition = null;

	/**
	 * Same role as exportPhotosOption, for the auto-remove spinner.
	 */
	String removePhotosOption = "ask";
	/**
	 * Label of the remove spinner's last selected item, set only by RemoveSelect and shared across
	 * instances like exportPosition.
	 */
	static String removePosition = null;

	ApplicationController applicationController;

	private PurchaseObserver mWelraTroPurchaseObserver;
	private Handler mHandler;

	Context context;

	private BillingService mBillingService;

	/**
	 * Photobucket token string read from the "pb_fullToken" preference. It is re-read whenever the
	 * Photobucket login handler runs.
	 */
	String fulltoken;
	/**
	 * Account name taken from whichever login completed last: Photobucket or Picasa.
	 */
	String user;

	/**
	 * Assigned only in the Facebook button's login path, just before authorize, so facebookHandler
	 * can call getUserName on it.
	 */
	FacebookSharing facebook;


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		context = this;
		mHandler = new Handler();
		// The observer and this activity share mHandler, so billing callbacks run on the main
		// thread that created it.
		mWelraTroPurchaseObserver = new WelraTroPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		// Free users see an ad and lose the watermark, signature and usage-metrics rows. Paid
		// users lose the footer and the buy button. The hidden checkboxes are still loaded and
		// saved either way.
		if(!ApplicationController.isPaid()){
			AdView adView = (AdView) findViewById(R.id.grid_ad);
			adView.requestFreshAd();
			findViewById(R.id.welratro_watermark_option).setVisibility(View.GONE);
			findViewById(R.id.welratro_signature_option).setVisibility(View.GONE);
			findViewById(R.id.welratro_usagemetrics_option).setVisibility(View.GONE);
		}
		else {
			View gridFooter = (View) findViewById(R.id.settingsFooter);
			gridFooter.setVisibility(View.GONE);
			Button byeButton = (Button) findViewById(R.id.buy);
			byeButton.setVisibility((View.GONE));
		}

		// All reads and writes in this class use this one private preferences file.
		preferences = getSharedPreferences(ApplicationController.getPreferencesFileName(), MODE_PRIVATE);


		applicationController = (ApplicationController)getApplicationContext();

		watermark = (CheckBox) findViewById(R.id.welratro_watermark);
		// A missing key counts as checked; the same default applies to signature, helpTutorial and
		// usagemetrics.
		watermark.setChecked(preferences.getBoolean("watermark", true));
		watermarkLabel = (TextView) findViewById(R.id.welratro_watermark_label);
		// Each label grows by 2 px from its current size, so every onCreate enlarges it by the
		// same step.
		watermarkLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, watermarkLabel.getTextSize() + 2);

		signature = (CheckBox) findViewById(R.id.welratro_signature);
		signature.setChecked(preferences.getBoolean("signature", true));
		signatureLabel = (TextView) findViewById(R.id.welratro_signature_label);
		signatureLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, signatureLabel.getTextSize() + 2);

		helpTutorial=(CheckBox) findViewById(R.id.welratro_tutorial_box);
		helpTutorial.setChecked(preferences.getBoolean("helpTutorial", true));
		helpTutorialLabel=(TextView) findViewById(R.id.welratro_help_tutorial);
		helpTutorialLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, helpTutorialLabel.getTextSize()+2);

		usagemetrics = (CheckBox) findViewById(R.id.welratro_usagemetrics);
		usagemetrics.setChecked(preferences.getBoolean("usagemetrics", true));
		usagemetricsLabel = (TextView) findViewById(R.id.welratro_usagemetrics_label);
		usagemetricsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, usagemetricsLabel.getTextSize() + 2);

		includeAuthorLabel = (TextView) findViewById(R.id.include_author_label);
		includeAuthorLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, includeAuthorLabel.getTextSize() + 2);

		Button buy = (Button) findViewById(R.id.buy);
		buy.setOnClickListener(this);

		TextView exportPhotosLabel = (TextView) findViewById(R.id.export_photos_label);
		exportPhotosLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, exportPhotosLabel.getTextSize() + 2);

		TextView authorLabel = (TextView) findViewById(R.id.author_label);
		authorLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, authorLabel.getTextSize() + 2);

		TextView autoRemoveLabel = (TextView) findViewById(R.id.auto_remove);
		autoRemoveLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, autoRemoveLabel.getTextSize()+2);

		// The array order fixes the positions: 0 is never, 1 is always, 2 is ask. The selection
		// code below and the label matching in saveButtonClicked both rely on this order.
		String[] item = new String[]{"Never Remove", "Always Remove", "Ask Every Time"};
		Spinner removal = (Spinner) findViewById(R.id.autoremove);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		removal.setAdapter(adapter);

		// Maps the stored value to a position. For example, a stored "always" selects index 1
		// ("Always Remove"). A missing key falls back to "ask", which selects index 2. Any other
		// stored string leaves the spinner on its default item.
		if (preferences.getString("removePhotosOption", removePhotosOption).equals("never")){
			removal.setSelection(0);
		}else if (preferences.getString("removePhotosOption", removePhotosOption).equals("ask")){
			removal.setSelection(2);
		}else if (preferences.getString("removePhotosOption", removePhotosOption).equals("always")){
			removal.setSelection(1);
		}
		removal.setOnItemSelectedListener(new RemoveSelect());


		export = (Spinner) findViewById(R.id.exportphotos);
		// Export shares the remove spinner's adapter, so both show the same three labels.
		// saveButtonClicked therefore matches the same "Remove" strings for both.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		export.clearAnimation();
		export.setAdapter(adapter);

		if (preferences.getString("exportPhotosOption", exportPhotosOption).equals("never")){
			export.setSelection(0);
		}else if (preferences.getString("exportPhotosOption", exportPhotosOption).equals("ask")){
			export.setSelection(2);
		}else if (preferences.getString("exportPhotosOption", exportPhotosOption).equals("always")){
			export.setSelection(1);
		}
		export.setOnItemSelectedListener(new ExportSelect());

		includeAuthor = (CheckBox) findViewById(R.id.include_author);
		// Unlike the other checkboxes, this one defaults to unchecked.
		includeAuthor.setChecked(preferences.getBoolean("includeAuthor", false));

		takenBy = (EditText) findViewById(R.id.taken_by);
		//removes the hint when clicked
		takenBy.setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every tap empties the field, including a name loaded from preferences, so a
				// re-tap before saving discards it.
				takenBy.setText("");

			}
		}));
		takenBy.setText(preferences.getString("takenBy",""));

		//fb login handler
		final Handler facebookHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Log.v(TAG, "Handling Message....");

				facebook.getUserName();
			}//end message
		};//end facebookHandler
		// Shared by the Twitter and Flickr logins; it only logs, so nothing on this screen changes
		// when those logins finish.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Log.v(TAG, "Handling Message....");
			}//end message
		};//end handler

		//photobucketlogin
		preferences = this.getSharedPreferences(ApplicationController.getPreferencesFileName(), MODE_PRIVATE);
		// An empty string means no Photobucket login is stored.
		fulltoken = preferences.getString("pb_fullToken", "");
		if(fulltoken != null && !fulltoken.equals("")) {
			try {
				//split the output
				String[] arrLoginValues = fulltoken.split("&");
				// The user name is whatever follows the first "=" in the third "&"-separated
				// field. For example, "a=1&b=2&user=bob" gives "bob". If there are fewer than
				// three fields, the index throws and the catch below removes the stored token.
				user = arrLoginValues[2].substring(arrLoginValues[2].indexOf("=") + 1); 
			}
			catch(Exception e) {
				//Need to update token if anything goes wrong.
				SharedPreferences.Editor editor = preferences.edit();
				// Removing the key makes the Photobucket button start a fresh login instead of
				// opening its settings.
				editor.remove("pb_fullToken");
				editor.commit();
			}
		}
		// Re-reads the token after a Photobucket login and parses it the same way as above. Unlike
		// that parse, this one is not wrapped in a try.
		final Handler pbloginHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				fulltoken = preferences.getString("pb_fullToken", "");
				//split the output
				String[] arrLoginValues = fulltoken.split("&");
				user = arrLoginValues[2].substring(arrLoginValues[2].indexOf("=") + 1);
			}//end message
		};//end photobucket login handler

		//picasa login
		final Handler picasaloginHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// An "error" entry in the message means the login failed. The error is shown as a
				// toast and authorization starts again with this same handler, so it repeats until
				// a login succeeds. On success the stored Picasa email becomes user.
				Bundle data = msg.getData();
				if(data.getString("error") != null){
					AndroidUtil.showToastMessage(context, data.getString("error"));
					PicasaSharing picasaSharing = new PicasaSharing((Activity)context,ApplicationController.getSelectedImages());
					picasaSharing.authorize(this);
				}
				else
					user = preferences.getString("picasaemail", "");
			}//end message
		};//end picasaloginhandler

		//end pica logins

		//Add the button element
		Button facebookButton = (Button) findViewById(R.id.facebook_button);

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty access token means there is no Facebook login. username is read here
				// but not used by either branch.
				String accessToken = preferences.getString("facebook_access_token", "");
				String username = preferences.getString("facebook_user_name", "");

				//If the user already has an accesstoken take them to the settings page
				if(accessToken.length() > 0) {
					Intent intent2 = new Intent(getApplicationContext(),FacebookSettings.class);
					startActivity(intent2);                   
				}
				//Take the user to the login to facebook page
				else {
					//Initialize the facebook sharing object to do the login
					ApplicationController applicationController = (ApplicationController)getApplication();
					Log.v(TAG, "facebook application id = " + applicationController.getProperty("facebook.application.id"));
					// The share list is empty because this is only a login, not an upload.
					facebook = new FacebookSharing((Activity)context, new ArrayList<>());
					facebook.authorize(facebookHandler);
				}

			}//end on click button
		});//end click listener for button

		//add the twitter button
		Button twitterButton = (Button) findViewById(R.id.twitter_button);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				TwitterAPI twitterAPI = new TwitterAPI((Activity)context);

				// The token check is left to TwitterAPI. With a token the user goes to
				// TwitterSettings; without one, the login result goes to the log-only handler.
				if(twitterAPI.hasAccessToken()){
					Intent intentTwitter = new Intent(getApplicationContext(),TwitterSettings.class);
					startActivity(intentTwitter); 
				}
				else {
					ApplicationController applicationController = (ApplicationController) getApplication();
					Log.v(TAG, "twitter application id = " + applicationController.getProperty("twitter.consumer.key"));

					TwitterSharing twitter = new TwitterSharing((Activity) context, new ArrayList<>());
					twitter.authorize(handler);
				}
			}
		});

		//Add the flickr button
		Button flickrButton = (Button) findViewById(R.id.flickr_button);
		flickrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				FlickrAPI flickrAPI = new FlickrAPI((Activity)context);

				// Same pattern as Twitter: FlickrAPI decides whether a token exists.
				if(flickrAPI.hasAccessToken()){
					Intent intentFlickr = new Intent(getApplicationContext(),FlickrSettings.class);
					startActivity(intentFlickr); 
				}
				else {
					ApplicationController applicationController = (ApplicationController) getApplication();
					Log.v(TAG, "flickr application id = " + applicationController.getProperty("flickr.consumer.key"));

					FlickrSharing flickr = new FlickrSharing((Activity) context, new ArrayList<>());
					flickr.authorize(handler);
				}

			}

		});//end flickr button

		//add the picasa button
		Button picasaButton = (Button) findViewById(R.id.picasa_button);
		picasaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final SharedPreferences prefs = getSharedPreferences(ApplicationController.getPreferencesFileName(), MODE_PRIVATE);
				// "N/A" is the marker for a missing key. Both the email and the password must be
				// stored before the Picasa settings screen opens; otherwise login starts with
				// picasaloginHandler.
				String username = prefs.getString("picasaemail", "N/A");
				String password = prefs.getString("picasapass", "N/A");
				//If the user already has stored credentials take them to the settings page
				if(!username.equals("N/A") && !password.equals("N/A")) {
					Intent intent2 = new Intent(getApplicationContext(),PicasaSettings.class);
					startActivity(intent2);                   
				}
				else {

					PicasaSharing picasa = new PicasaSharing((Activity) context, new ArrayList<>());
					picasa.authorize(picasaloginHandler);
				}

			}

		});//end picasa button

		//add the photobucket button
		Button photobucketButton = (Button) findViewById(R.id.photobucket_button);
		photobucketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final SharedPreferences prefs = getSharedPreferences(ApplicationController.getPreferencesFileName(), MODE_PRIVATE);
				// Here the missing-key marker is "N/A", not the "" used in onCreate. Any stored
				// value, even an empty one, opens the Photobucket settings.
				String token = prefs.getString("pb_fullToken", "N/A");
				//If they already have an accesstoken take them to the settings page
				if(!token.equals("N/A")) {
					Intent intent2 = new Intent(getApplicationContext(),PhotobucketSettings.class);
					startActivity(intent2);                   
				}
				else {

					PhotoBucketSharing pbSharing = new PhotoBucketSharing((Activity) context, new ArrayList<>());
					pbSharing.authorize(pbloginHandler);
				}

			}

		});//end photobucket button

	}//end onCreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	/** Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for save and cancel; only unknown items take their result from the
		// superclass.
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.saveSettings:
			saveButtonClicked();
			break;
		case R.id.cancelSettings:
			//TODO here we should delete possible new writen changes
			//when the user pushes cancel
			break;
		default:
			// Not one of ours. Perform default menu processing
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}


	/**
	 *  When save button clicked all settings are recorded into the 
	 *  preferences through editor and commited.
	 */
	private void saveButtonClicked(){
		//if the author type in the taken by field and havent checked include author
		if ((takenBy.getText().toString().length() > 0) && !includeAuthor.isChecked()) {
			// The dialog blocks saving: nothing is written and the screen stays open until include
			// author is checked or the name is cleared.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Check include author before leaving the screen")
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//do nothing
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
		else {
			// Every setting goes into one editor and is committed once, further down, so nothing
			// is written until the whole block has run.
			SharedPreferences.Editor editor = preferences.edit();
			//add or reset the typed in taken by field from the user
			editor.putString("takenBy", takenBy.getText().toString());
			//set to true if author is checked else false
			editor.putBoolean("includeAuthor", includeAuthor.isChecked());
			//need to set the control buttons for watermark and signature here.
			editor.putBoolean("watermark", watermark.isChecked());
			editor.putBoolean("signature", signature.isChecked());
			editor.putBoolean("usagemetrics", usagemetrics.isChecked());
			editor.putBoolean("helpTutorial",helpTutorial.isChecked());

			//first checks for autoExport Spinner
			if (exportPosition.equalsIgnoreCase("Always Remove")){
				// The labels are matched case-insensitively, so "Ask every Time" also matches the
				// spinner's "Ask Every Time". The export spinner shows the same "Remove" labels,
				// which is why they are matched here. If no label matches, the option keeps its
				// earlier value.
				exportPhotosOption = "always";
			}
			else if (exportPosition.equalsIgnoreCase("Never Remove")) {
				exportPhotosOption = "never";
			}
			else if (exportPosition.equalsIgnoreCase("Ask every Time")) {
				exportPhotosOption = "ask";
			}
			Log.v(TAG, "Saving exportPhotosOption = " + exportPhotosOption);
			// The chosen value is stored both in memory on the application and in preferences; the
			// same is done for the remove option below.
			this.applicationController.setExportValue(exportPhotosOption);
			editor.putString("exportPhotosOption", exportPhotosOption);

			//Then for autoRemove spinner
			if (removePosition.equalsIgnoreCase("Always Remove")){
				removePhotosOption = "always";
			}
			else if (removePosition.equalsIgnoreCase("Never Remove")) {
				removePhotosOption = "never";
			}
			else if (removePosition.equalsIgnoreCase("Ask every Time")) {
				removePhotosOption = "ask";
			}
			Log.v(TAG, "Saving removePhotosOption = " + removePhotosOption);
			// The application object receives the same value that is written under
			// "removePhotosOption".
			this.applicationController.setRemoveValue(removePhotosOption);
			editor.putString("removePhotosOption", removePhotosOption);
			// commit writes synchronously, so the saved values are on disk before the screen
			// closes.
			editor.commit();
			ApplicationController applicationController=(ApplicationController)getApplicationContext();

			// The application's in-memory help-tutorial flag is kept the same as the stored
			// "helpTutorial" value.
			if(helpTutorial.isChecked()){
				applicationController.setHelpTutorial(true);
				Log.i("------------", "value is"+applicationController.getHelpTutorial());
			}else
				applicationController.setHelpTutorial(false);
			// Reached only on a successful save; the dialog branch leaves the activity open.
			finish();
		}
	}

	//---------------------------------------------------------	 AutoExport Spinner ----------------------------------------------------------
	public class ExportSelect implements AdapterView.OnItemSelectedListener {

		// Set the description of the slected autoexport option
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Stores the item's text, not its position, because saveButtonClicked matches by
			// label.
			exportPosition = parent.getItemAtPosition(pos).toString();
		}
		public void onNothingSelected(AdapterView parent) {
		}
	}

	public class RemoveSelect implements AdapterView.OnItemSelectedListener {

		// Set the description of the selected remove option
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Same as ExportSelect, for the auto-remove spinner's label.
			removePosition = parent.getItemAtPosition(pos).toString();
		}
		public void onNothingSelected(AdapterView parent) {
		}
	}

	//--------------------------------------------------------- end Spinner 	----------------------------------------------------------

	@Override
	public void onClick(View v) {
		// Only the buy button is registered with this listener in onCreate; any other id is just
		// logged.
		switch(v.getId()) {
		case R.id.buy:
			Log.w(TAG, "Buy clicked");
			// A false return only gets logged; no message is shown to the user. The paid state
			// changes only when the observer later reports the purchase.
			boolean buy_ok = mBillingService.requestPurchase("com.welratro.android.paid", null);
			Log.w(TAG, "With result" + buy_ok);
			if(!buy_ok) {
				Log.i(TAG, "Can't purchase on this device");
			}
			break;
		default:
			Log.i(TAG, "default. ID: " + v.getId());
		}
	}

	/**
	 * Receives billing notifications from the Android Market.
	 */
	private class WelraTroPurchaseObserver extends PurchaseObserver {
		/**
		 * Passes the activity and the shared main-thread handler to PurchaseObserver.
		 */
		public WelraTroPurchaseObserver(Handler handler) {
			super(Settings.this, handler);
		}

		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "supported: " + supported);
		}
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			// PURCHASED turns the static paid flag on and REFUNDED turns it off; other states
			// leave it alone. The change shows on this screen only at the next onCreate, where the
			// flag is checked.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				ApplicationController.setPaid(true);
			} else if (purchaseState == Consts.PurchaseState.REFUNDED) {
				ApplicationController.setPaid(false);
			}
		}
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			// Only logs the response code for the requested product; the purchase state itself is
			// handled in onPurchaseStateChange.
			Log.d(TAG, request.mProductId + ": " + responseCode);
		}
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			Log.d(TAG, "completed RestoreTransactions request");
		}
	}
}
