package com.welratro.free.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.utils.ExceptionHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Home information screen.
 * 
 */
public class HomeInfo extends Activity {
	static final String TAG = "HomeInfo";
	ApplicationController applicationController;
	Uri mCapturedImageURI;
	ProgressDialog progressDialog;
	
	/**
	 * Listen for the media scanner to finish and redirect to Home activity
	 * once the new images have been added
	 * 
	 */
	public void registerBroadcastReceiver()
	{
		// Handles ACTION_MEDIA_SCANNER_FINISHED once, then opens Home after the scan that makes
		// the copied photo visible.
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  
			    String action = intent.getAction();
			    if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)){
			    	Log.v(TAG, "Scan Finished");
			    	// Unregisters on the first finished scan, so later scans do not reopen Home.
			    	unregisterReceiver(this);
			    	System.gc();
			    	
					// Waits three seconds after the scan before dismissing the dialog and
					// opening Home, queued on the main thread instead of blocking it.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if(progressDialog != null) { progressDialog.dismiss(); }
							Intent intent2 = new Intent(getApplicationContext(), Home.class);
							startActivity(intent2);
						}
					}, 3000);
			    }
			  }
			  
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			// Scanner broadcasts carry a file: URI. An IntentFilter with no data scheme only
			// matches intents that have no data, so without this line the receiver would never
			// fire.
			intentFilter.addDataScheme("file");

			
			// Register the receiver
			registerReceiver(mReceiver, intentFilter);
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The camera's Uri survives the activity being recreated while the camera is open
		if (savedInstanceState != null)
			mCapturedImageURI = savedInstanceState.getParcelable("capturedImageURI");

		// Set the layout
        setContentView(R.layout.home_info);
        applicationController = (ApplicationController)getApplicationContext();
        
       // Configure the listeners for the User Interface controls
        ImageView infoImage = (ImageView) findViewById(R.id.info);
        infoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				infoClicked();
			}
        });
        
        // Configure the listeners for the User Interface controls
        Button addPhotosBtn = (Button) findViewById(R.id.addPhotosBtn);
        addPhotosBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPhotos();
			}
        });
        
        // Configure the listeners for the User Interface controls
        Button takePictureBtn = (Button) findViewById(R.id.takePictureBtn);
        takePictureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
        });

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("capturedImageURI", mCapturedImageURI);
	}

	/*
    Defeat BACK button by including empty onBackPressed() method
    */
    @Override
    public void onBackPressed() {
    }
	
	
	/*
    Open the Info activity
    */
	private void infoClicked() {
		Intent intent = new Intent(this, Info.class);
    	startActivity(intent);
	}
	
	/*
    Open the Add Photos activity
    */
	private void addPhotos() {
		Intent intent = new Intent(this, AddPhotos.class);
    	startActivity(intent);
	}
	
	/*
    Open the camera.
    */
	private void takePicture() {
		
		final String fileName = "temp.jpg";
	    ContentValues values = new ContentValues();

	    values.put(MediaStore.Images.Media.TITLE, fileName);
	    // Creates an empty MediaStore image row. The camera writes its picture to this URI, and
	    // onActivityResult later looks up the file path from it.
	    this.mCapturedImageURI = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
	    // Request code 1 is the only code handled in onActivityResult.
	    startActivityForResult(intent, 1);

	}
	
	/*
    Handle camera intent result.
    */
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     Log.v(TAG, "Result Code " + resultCode);
	        switch (requestCode) {
	        	case (1):
	        		// RESULT_OK is -1, so this accepts a successful capture. RESULT_CANCELED (0)
	        		// and custom positive codes are ignored.
	        		if(resultCode < 0)
	        		{
	        	        String[] projection = {MediaStore.Images.Media.DATA};

	        	        // Queries the row inserted in takePicture to get the path of the file the
	        	        // camera wrote.
	        	        Cursor cursor = managedQuery(mCapturedImageURI, projection, null, null, null);
	        	        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        	        cursor.moveToFirst();

	        	        String capturedImageFilePath = cursor.getString(column_index_data);
	        	        
	        	        progressDialog = new ProgressDialog(this);
	        	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	        progressDialog.setCancelable(false);
	        	        progressDialog.setMessage("Loading...");
	        	        progressDialog.show();
	        	        
		        	    File sourceFile = new File(capturedImageFilePath);
		        	    
		        	    Log.v(TAG, "Data URI = " + capturedImageFilePath);
		        	    Log.v(TAG, "Camera Image Path = " + sourceFile.getAbsolutePath());
		        	    
		        	    ApplicationController applicationController = ((ApplicationController)this.getApplicationContext());
		             	// The copy goes to <external storage>/<welratro.home property>/<same
		             	// file name>. For example, a capture named 123.jpg lands in that folder as
		             	// 123.jpg.
		             	File destFile = new File(Environment.getExternalStorageDirectory() + "/" + 
		        	    		applicationController.getProperty("welratro.home"), sourceFile.getName());
		             	
		             	
		             	// Counts one added photo before the copy runs, so the count rises even
		             	// when the copy throws.
		             	applicationController.usageMetrics.incrementAddedBy(1);
		             	
		     		   	Log.v(TAG, destFile.getAbsolutePath());
		     		   	
		     			// Copy the contents over
		     			try
		     			{
		     				InputStream oInStream = new FileInputStream(sourceFile);
		     				OutputStream oOutStream = new FileOutputStream(destFile);
		     				
		     				// Transfer bytes from the input file to the output file
		     				byte[] oBytes = new byte[1024];
		     				int nLength;
		     				BufferedInputStream oBuffInputStream = new BufferedInputStream( oInStream );
		     				// read returns -1 at end of stream. The loop stops there and also on a
		     				// zero-length read.
		     				while ( (nLength = oBuffInputStream.read(oBytes)) > 0 )
		     				{						
		     					oOutStream.write(oBytes,0,nLength);
		     				}
		     				oInStream.close();
		     				oOutStream.close();
		     			}
		     			catch (Exception e)
		     			{
		     				ExceptionHandler.logException(e);
		     				Log.e(TAG, e.getMessage());
		     			}
		     			
		     			// add media scanner listener
		     			registerBroadcastReceiver();
		     			
		     			// Asks for a rescan of the whole external storage root. The receiver is
		     			// registered just before this so the finished broadcast is not missed.
		     			try {
		     				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
		            			Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		     			} catch (SecurityException e) {
		     				// Android 4.4 and later refuse this broadcast and no scan-finished
		     				// follows, so Home opens now.
		     				ExceptionHandler.logException(e);
		     				progressDialog.dismiss();
		     				startActivity(new Intent(getApplicationContext(), Home.class));
		     			}
		
	        		}
	        }
	    }

}
