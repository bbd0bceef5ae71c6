/*
 * Lists the device's image folders from MediaStore, grouped by bucket and counted, and opens
 * SelectPhotos for the tapped folder. init builds the list from a fresh query each time the
 * activity is created or restarted. It skips rows in the app's home folder and merges any path
 * containing DCIM under the label Camera. The camera button reserves a MediaStore entry and lets
 * the camera write into it; onActivityResult then copies the picture into the home folder, asks
 * the system to rescan storage and waits for the scan-finished broadcast before going to Home.
 * mCapturedImageURI ties the camera request to its result.
 */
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.admob.android.ads.AdView;
import com.welratro.free.R;
import com.welratro.free.adapters.ImageListAdapter;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.utils.ExceptionHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AddPhotos extends Activity {

	
	static final String TAG = "AddPhotos";

	/**
	 * Maps each bucket key to the number of image rows counted for it; init reads these values for
	 * the labels and the click extras. It is rebuilt empty on every init, so a restart does not
	 * add to old counts.
	 */
	private HashMap<LabelAndCount, Integer> directories = null;
	
	/**
	 * The map's keys in display order, so a list position indexes the same bucket the adapter
	 * showed at that position.
	 */
	ArrayList<LabelAndCount> bucketsList;
	
	/**
	 * Created in onActivityResult and dismissed either by the scan receiver or by the branch that
	 * runs when the mount broadcast is refused.
	 */
	ProgressDialog progressDialog;
	
    
	/**
	 * MediaStore Uri reserved by cameraClicked and read back in onActivityResult; it is saved with
	 * the instance state so the result can still be resolved after recreation.
	 */
	Uri mCapturedImageURI;
	
	
	
	/**
	 * Rebuilds the folder list on return, so counts include pictures added since the last query.
	 */
	protected void onRestart() {
		super.onRestart();
		init();
	}
	
	/**
	 * Listens for the end of a media scan, then opens Home after a delay on the main thread.
	 */
	public void registerBroadcastReceiver()
	{
		
		//Unregister receiver when the event captured and then enter the apllication
		
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
			           
			@Override                
			public void onReceive(Context context, Intent intent) {     
					
				  if(intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
				  {
					  Log.v(TAG,"Scan Finished");
					  // Unregistering inside onReceive makes this a one-shot receiver, so a later
					  // scan cannot open Home a second time.
					  unregisterReceiver(this);
					  
					  // Leaves three seconds later, queued on the main thread instead of
					  // blocking it.
					  new Handler().postDelayed(new Runnable() {
						  public void run() {
							  System.gc();
							  if(progressDialog != null)
							  	{
							  		progressDialog.dismiss();
							  	}
					  
							  startActivity(new Intent(getApplicationContext(), Home.class));
						  }
					  }, 3000);
					  
				  }
				
			 }
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// A filter with a data scheme matches only intents whose data fits it; the scan-finished
		// broadcast carries a file Uri, so the action alone would not match.
		intentFilter.addDataScheme("file");

		registerReceiver(mReceiver, intentFilter);
	}
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera's Uri survives the activity being recreated while the camera is open
		if (savedInstanceState != null)
			mCapturedImageURI = savedInstanceState.getParcelable("capturedImageURI");
		
		setContentView(com.welratro.free.R.layout.images_list);
		
		init();
		
	}

	/**
	 * Requests an ad or hides it by paid status, then rebuilds the bucket map from a fresh query;
	 * the camera listener at the end is set even when no buckets are found.
	 */
	private void init() {
		
        
        AdView adView = (AdView)findViewById(R.id.list_ad);
        
		if (ApplicationController.isPaid()){
			adView.setVisibility(View.GONE);			
		}else{
			adView.requestFreshAd();			
		}
		
		
		directories = new HashMap<LabelAndCount, Integer>();
		
		
		View noImageLayout = findViewById(R.id.noimageView);
		Button cameraButton = (Button)findViewById(R.id.cameraButton);
		
		
		ListView imageList = (ListView) findViewById(android.R.id.list);
		
		
		// The order of these columns fixes the indexes 0, 1 and 2 read in the loop below.
		String[] COLS = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		 
		
		Cursor c = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLS);
		
		// With no cursor there is nothing to list, so the activity closes and the camera listener
		// is never set.
		if (c == null) {
			finish();
			return;
		}

		if (c.moveToFirst()) {
			
			// moveToFirst only tests for at least one row; stepping back to -1 lets the loop's
			// first moveToNext land on row 0 instead of skipping it.
			c.moveToPosition(-1);
			
			while (c.moveToNext()) {
				String data = c.getString(0);

				String bucketId = c.getString(1);
				
				String bucketDisplayName = c.getString(2);
				
				
				
				
				// A path containing DCIM is relabelled Camera; its bucket id still keeps it apart
				// from other buckets, and compareTo sorts it first.
				if(data.contains("DCIM"))
				{
					bucketDisplayName ="Camera";
				}
				// Rows whose bucket name matches the app's home folder, ignoring case, are left
				// out, so copied pictures do not show up as a folder here.
				if(!bucketDisplayName.equalsIgnoreCase(((ApplicationController)getApplicationContext()).getProperty("welratro.home")))
				{
					addDirectories(bucketId,bucketDisplayName);
				}
				
				
				Log.v(TAG, "\n " + c.getString(2) + " " + c.getString(1) + " " + c.getString(0));
			}
		}
		c.close();
		// The test uses the buckets found, so if every row sits in the home folder the no-image
		// layout stays.
		if (c != null && !directories.isEmpty()) {

			noImageLayout.setVisibility(View.GONE);
			
			
			ArrayList<String> displayList = new ArrayList<String>();
			
			
			bucketsList = new ArrayList<LabelAndCount>();
			Set<LabelAndCount> keys = directories.keySet();
			Iterator<LabelAndCount> iterator = keys.iterator();
			
			while (iterator.hasNext()) {
				LabelAndCount labelAndCount = iterator.next();
				
				bucketsList.add(labelAndCount);
				
			}
			
			// Uses LabelAndCount.compareTo: Camera first, then names ignoring case; for Pictures,
			// camera and album the order is camera, album, Pictures.
			Collections.sort(bucketsList);
			
			
			iterator = bucketsList.iterator();
			
			while (iterator.hasNext()) {
				LabelAndCount labelAndCount = iterator.next();
				
				// Each label is the name plus the map's count, so three rows in one bucket give
				// Pictures (3).
				displayList.add(labelAndCount.getBucketDisplayName() + " (" + directories.get(labelAndCount)+")");
				
			}
			
			ImageListAdapter imageListAdapter = new ImageListAdapter(AddPhotos.this, displayList, R.drawable.folder_icon);
	        
			imageList.setAdapter(imageListAdapter);
			
			
	        imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @SuppressWarnings("unchecked")
	            public void onItemClick(AdapterView<?> adapter, View view, int position,
	                    long id) {
	            	
	                ListView listView = (ListView) adapter;
	                Intent intent = new Intent(listView.getContext(), SelectPhotos.class);
	                
	                // The position maps straight into bucketsList because displayList was built
	                // from it in the same order.
	                LabelAndCount labelAndCount = bucketsList.get(position);
	                
	                
	                intent.putExtra("bucketId",bucketsList.get(position).getBucketId());
	                // The count comes from the map value, the same number shown in the label.
	                intent.putExtra("count", directories.get(labelAndCount));
	                
	                startActivity(intent);
	            
	            }
	        });
		}
			
			// button camera
	        
	        cameraButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					cameraClicked();
				}
			});
			
			
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("capturedImageURI", mCapturedImageURI);
	}

	/**
	 * Inserts a MediaStore row titled temp.jpg to obtain a content Uri, then passes it as
	 * EXTRA_OUTPUT so the camera writes the full picture there; request code 1 is what
	 * onActivityResult checks.
	 */
	private void cameraClicked() {
		
		

		 String fileName = "temp.jpg";
		    ContentValues values = new ContentValues();
		    values.put(MediaStore.Images.Media.TITLE, fileName);
		    mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		    
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);       

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
		
		startActivityForResult(cameraIntent, 1);           

	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
		Log.v(TAG,"Result Code "+ resultCode);
        // Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so this runs only for a successful
        // capture from request 1.
        if(requestCode==1 && resultCode<0){
            
            String[] projection = { MediaStore.Images.Media.DATA };
            // Resolves the reserved Uri back to the file path the camera wrote.
            Cursor cursor = managedQuery(mCapturedImageURI, projection, null, null, null);
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String capturedImageFilePath = cursor.getString(column_index_data);
            
            progressDialog = new ProgressDialog(AddPhotos.this);
   		    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
   		    // Not cancelable, so the spinner stays until the scan receiver or the
   		    // refused-broadcast branch dismisses it.
   		    progressDialog.setCancelable(false);
   		    progressDialog.setMessage("Loading...");
   		    progressDialog.show();
			
			
				      
		      File sourceFile = new File( capturedImageFilePath);
		      Log.v(AddPhotos.TAG, "Data URI = " +capturedImageFilePath);
		      Log.v(AddPhotos.TAG, "Camera Image Path = " +sourceFile.getAbsolutePath());
		      
		      ApplicationController applicationController = ((ApplicationController)getApplicationContext());
		      
		      // The target is the home folder under external storage, keeping the camera's file
		      // name.
		      File destinationFile = new File ( Environment.getExternalStorageDirectory() + "/" + applicationController.getProperty("welratro.home"),sourceFile.getName());
		      
		      applicationController.usageMetrics.incrementAddedBy(1);
		      
		      // Only the file is tested; mkdirs creates the home folder when missing and just
		      // returns false if it already exists.
		      if (!destinationFile.exists()) {
					 new File ( Environment.getExternalStorageDirectory() + "/" + applicationController.getProperty("welratro.home")).mkdirs();
		      }
					
		      
		      try {
		           InputStream oInStream = new FileInputStream (sourceFile);
		           OutputStream oOutStream = new FileOutputStream (destinationFile);
		  
		           // Transfer bytes from source file to destination file
		           
		           byte[] oBytes = new byte[1024];
		           int nLength;
		           BufferedInputStream oBuffInputStream = new BufferedInputStream(oInStream);
		  
		           // read returns -1 at the end of the stream, which ends the loop; each pass
		           // writes only the nLength bytes actually read, so a last block shorter than
		           // 1024 is not padded.
		           while ((nLength = oBuffInputStream.read(oBytes)) > 0) {
		                oOutStream.write(oBytes, 0, nLength);
		           }
		           oInStream.close();
		           oOutStream.close();
		  
		      } catch( Exception e) {
		           // A failed copy is logged, and the scan and navigation below still run.
		           ExceptionHandler.logException(e);
		           Log.e(AddPhotos.TAG,e.getMessage());
		      }
		      
		      // Registered before the broadcast is sent so the scan-finished event that follows is
		      // caught.
		      registerBroadcastReceiver();
		      
		      try {
		           // A mount broadcast for the storage root prompts a media scan, so the copied
		           // picture enters MediaStore before Home loads.
		           sendBroadcast(new Intent ( Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		      } catch (SecurityException e) {
		           // Android 4.4 and later refuse this broadcast and no scan-finished follows, so
		           // Home opens now.
		           ExceptionHandler.logException(e);
		           progressDialog.dismiss();
		           startActivity(new Intent(getApplicationContext(), Home.class));
		      }
		                  
	    
        }
		
	}

	/**
	 * Counts one row for a bucket: the first row gives 1 and each later one adds 1. Keys are equal
	 * by outer activity, name and id but not by count, so a put on an existing key replaces only
	 * the value, and that value is the count init uses.
	 */
	private void addDirectories(String id, String displayName) {
		
		Log.v(TAG,"Adding Directory "+displayName);
		
		LabelAndCount labelAndCount = new LabelAndCount(id,displayName);
		
		if (directories.containsKey(labelAndCount)) {
			Integer count = directories.get(labelAndCount);
			
			count++;
			labelAndCount = new LabelAndCount(id,displayName,count);
			
			directories.put(labelAndCount, count);
			
		}else{
			labelAndCount.setCount(1);
			directories.put(labelAndCount, Integer.valueOf(1));
		}
		
	}
	
	
	
	

		
		
		/**
		 * Bucket key whose identity is id plus display name, ordered with Camera first and then by
		 * name.
		 */
		private class LabelAndCount implements Comparable<LabelAndCount>
		{	
			private String bucketDisplayName;
			private String bucketId;
			private int count;
			
			
			
			public int getCount() {
				return count;
			}

			public void setCount(int count) {
				this.count = count;
			}

			public LabelAndCount(String bucketId, String bucketDisplayName)
			{
				this.bucketDisplayName = bucketDisplayName;
				this.bucketId = bucketId;
			}
			
			public LabelAndCount(String bucketId, String bucketDisplayName,int count)
			{
				this.bucketDisplayName = bucketDisplayName;
				this.bucketId = bucketId;
				this.count = count;
			}
			public String getBucketId() {
				return bucketId;
			}

			public void setBucketId(String bucketId) {
				this.bucketId = bucketId;
			}

			public String getBucketDisplayName() {
				return bucketDisplayName;
			}

			public void setBucketDisplayName(String bucketDisplayName) {
				this.bucketDisplayName = bucketDisplayName;
			}

			

			private AddPhotos getOuterType() {
				return AddPhotos.this;
			}

			/**
			 * Hashes the same three fields equals compares (outer activity, name, id), so equal
			 * keys hash alike; count is left out, which lets addDirectories find a bucket without
			 * knowing its count.
			 */
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + getOuterType().hashCode();
				result = prime
						* result
						+ ((bucketDisplayName == null) ? 0 : bucketDisplayName
								.hashCode());
				result = prime * result
						+ ((bucketId == null) ? 0 : bucketId.hashCode());
				
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				LabelAndCount other = (LabelAndCount) obj;
				if (!getOuterType().equals(other.getOuterType()))
					return false;
				if (bucketDisplayName == null) {
					if (other.bucketDisplayName != null)
						return false;
				} else if (!bucketDisplayName.equals(other.bucketDisplayName))
					return false;
				if (bucketId == null) {
					if (other.bucketId != null)
						return false;
				} else if (!bucketId.equals(other.bucketId))
					return false;
				return true;
			}

			/**
			 * Returns -1 when only this is Camera and 1 when only the other is; otherwise it
			 * compares lowercased names, so two Camera buckets compare equal.
			 */
			public int compareTo(LabelAndCount another) {
				if(this.getBucketDisplayName().equalsIgnoreCase("Camera") && !another.getBucketDisplayName().equalsIgnoreCase("Camera")  )
				{
					return -1;
				}else if(!this.getBucketDisplayName().equalsIgnoreCase("Camera") && another.getBucketDisplayName().equalsIgnoreCase("Camera")  ){
					return 1;
				}else{
					return this.getBucketDisplayName().toLowerCase().compareTo(another.getBucketDisplayName().toLowerCase());
				}
			
			}
			
			
		}
		

}
