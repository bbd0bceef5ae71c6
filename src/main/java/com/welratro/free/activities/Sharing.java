/*
 * Runs the share screen, with one button per target: email, MMS and five photo services, all
 * working on the app-wide list of selected image paths held by ApplicationController. Each service
 * button checks for stored sign-in data. If it is missing, the user is asked to authorize and a
 * share handler is passed along. If it is present, the share handler shows a caption dialog at
 * once. Confirming the dialog, or tapping email or MMS, calls waterMarkImages with a final
 * handler. That handler either runs at once or waits for WatermarkThread, which writes watermarked
 * copies, reports progress to a UI-thread handler and swaps the selection to those copies before
 * its last report. Every flow shares the preferences field, the single progressDialog and the
 * static selection.
 */
package com.welratro.free.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.admob.android.ads.AdView;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.sharing.FacebookSharing;
import com.welratro.free.sharing.FlickrSharing;
import com.welratro.free.sharing.PhotoBucketSharing;
import com.welratro.free.sharing.PicasaSharing;
import com.welratro.free.sharing.TwitterSharing;
import com.welratro.free.sharing.apis.twitter.TwitterAPI;
import com.welratro.free.utils.AndroidUtil;
import com.welratro.free.utils.ExceptionHandler;
import com.welratro.free.utils.ImageProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class Sharing extends Activity {
	
	static final String TAG = "Sharing";
	static final String PICASA = "picasaweb";
	/**
	 * Loaded in onCreate, then read by the click handlers for the signature and watermark options
	 * and for the running "shared" counter.
	 */
	SharedPreferences preferences = null;
	private Context context;
	
	
	/**
	 * A single dialog serves every button: it shows watermark progress, and each upload handler
	 * dismisses it before starting its upload.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen after it was stopped closes it, for example on return from
		// the mail or MMS app, rather than showing it again.
		finish();
	}
	
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharing);
		// Must be assigned before any click, since waterMarkImages and the email and MMS handlers
		// read this field without a null check.
		preferences = getSharedPreferences(ApplicationController.getPreferencesFileName(),MODE_PRIVATE);
		
        progressDialog = new ProgressDialog(this);
        // The horizontal style makes the percentages passed to setProgress visible as a bar.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the user cannot close it while the background thread is still writing
        // copies.
        progressDialog.setCancelable(false);
		
        // Kept so that code inside an anonymous Handler, where this is the handler, can still pass
        // the activity to the Picasa error toast.
        this.context = this;
        
        // Paid builds hide the ad footer entirely. Free builds load a new ad into it.
        if (ApplicationController.isPaid()) {
            findViewById(R.id.sharingFooter).setVisibility(View.GONE);
        }
        else {  
	        AdView adView = (AdView)findViewById(R.id.sharing_ad);  
	        adView.requestFreshAd();
        }
        
        Button shareByEmail = (Button)findViewById(R.id.shareByEmail);
        shareByEmail.setOnClickListener(new Button.OnClickListener() {														
			public void onClick(View view) {
				
				final ApplicationController applicationController = (ApplicationController) getApplicationContext();
				
				// Created on the UI thread inside the click, so handleMessage runs there. It only
				// runs once waterMarkImages reports the images ready, so the selection it reads is
				// the watermarked copies whenever watermarking ran.
				Handler handler = new Handler() {
					
					 public void handleMessage(Message msg) { 
							
						 	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE); 
				            emailIntent.setType("text/html");
				            // Usage metrics count images, not share actions: three selected photos
				            // add three.
				            applicationController.usageMetrics.incrementSharedOnEmailBy(ApplicationController.getSelectedImages().size());
				            
				            ArrayList<Uri> uris = new ArrayList<Uri>();
							
				            
				            // One file Uri per selected path goes into a single
				            // ACTION_SEND_MULTIPLE intent, so every image is attached to the same
				            // mail.
				            for (String file : ApplicationController.getSelectedImages()) {
								File fileIn = new File(file);  
								Uri u = Uri.fromFile(fileIn);  
								uris.add(u);
				            }
							
							
				            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
									
							//Append signature in the body if needed.
							if(!ApplicationController.isPaid() || preferences.getBoolean("signature", true)){
								// The signature is added for free builds always, and for paid
								// builds unless the "signature" preference was set to false, since
								// it defaults to true.
								emailIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(applicationController.getProperty("welratro.email.signature")));
							}
	
				            startActivity(emailIntent);
				            
							//Saving shared count
							int shared = preferences.getInt("shared",0);
							// The stored counter grows by the number of images: with 5 stored and
							// 3 selected, 8 is written back.
							shared += ApplicationController.getSelectedImages().size();
			
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("shared", shared);
							editor.commit();
							
							// Cleared after the intent is started, so the next share begins with
							// an empty selection.
							ApplicationController.resetSelectedImages();
					    }
					
				};
				
	            waterMarkImages(handler);
			}
		});
        
        Button shareByMMS = (Button)findViewById(R.id.shareByMMS);
        shareByMMS.setOnClickListener(new Button.OnClickListener() {														
			public void onClick(final View view) {
				
				final Handler handler = new Handler() {
					
					 public void handleMessage(Message msg) { 				 
						 	Intent intent = new Intent(Intent.ACTION_SEND);
							// This targets the stock MMS compose activity by explicit class name.
							// If that package is absent, a chooser offers the apps that send it.
							intent.setClassName( "com.android.mms" , "com.android.mms.ui.ComposeMessageActivity" );
							Log.v(TAG,"attaching " + ApplicationController.getSelectedImages().get(0));
							// Only the first selected path is attached. Any further selected
							// images are not sent by MMS.
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(ApplicationController.getSelectedImages().get(0))));
							intent.setType("image/jpeg");
							
							//Append signature in the message body if needed.
							if(!ApplicationController.isPaid() || preferences.getBoolean("signature", true)){
								intent.putExtra("sms_body", ((ApplicationController) getApplicationContext()).getProperty("welratro.mms.signature"));
							}
				
							try {
								view.getContext().startActivity(intent);
							} catch (ActivityNotFoundException e) {
								// The explicit class is cleared so the chooser resolves apps by
								// action and MIME type instead of the missing component.
								intent.setComponent(null);
								view.getContext().startActivity(Intent.createChooser(intent, "Share by MMS"));
							}
							
							//Saving shared count
							int shared = preferences.getInt("shared",0);
							// Adds one, matching the single image this path attaches.
							shared += 1;
							
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("shared", shared);
							editor.commit();
							
							ApplicationController.resetSelectedImages();
					    }
				};
							
			
				waterMarkImages(handler);
			}
		});
        
        Button shareByFacebook = (Button)findViewById(R.id.shareByFacebook);
        shareByFacebook.setOnClickListener(new Button.OnClickListener() {														
			
        	public void onClick(final View view) {
        		
				// This local shadows the field but reads the same preferences file, so the token
				// check and uploadHandler both see what authorization stored.
				final SharedPreferences preferences = getSharedPreferences(ApplicationController.getPreferencesFileName(),MODE_PRIVATE);
				
				// An empty string, the default, is treated as signed out.
				String accessToken = preferences.getString("facebook_access_token", "");				
				Log.v(TAG, "Access token present = " + (accessToken.length() > 0));
				
				// One EditText is shared by the caption dialog and uploadHandler, which reads the
				// typed caption only when the upload starts.
				final EditText input = new EditText(Sharing.this);
				
				final Handler uploadHandler = new Handler() {
					
					 public void handleMessage(Message msg) {
						 
						 progressDialog.dismiss();
						 
						 // The selection is read here, after waterMarkImages has run, so the
						 // upload gets the watermarked copies when watermarking is on.
						 final FacebookSharing facebookSharing = new FacebookSharing(Sharing.this, ApplicationController.getSelectedImages());
						 facebookSharing.setAccessToken(preferences.getString("facebook_access_token", ""));
						 facebookSharing.setCaption(input.getText().toString());
						 facebookSharing.startUpload("Sharing images on facebook.");
						 // Facebook is the only service path that clears the selection once its
						 // upload has been started.
						 ApplicationController.resetSelectedImages();
					     
					    }
					
				};
				
				// Runs either directly, when a token already exists, or after authorize messages
				// it. In both cases it leads to the caption dialog.
				final Handler shareHandler = new Handler() { 
					
					 public void handleMessage(Message msg) { 				 
						  
						 final AlertDialog.Builder alert = new AlertDialog.Builder(Sharing.this);
						 alert.setTitle("Facebook");
						 alert.setMessage("Add Caption to photos");
						 alert.setView(input);
						 
						 alert.setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									// Confirming the caption starts watermarking. uploadHandler
									// then runs once the images are ready.
									waterMarkImages(uploadHandler);
								}
							});
						
						 alert.show();
					 }
				};
				
				
				if (accessToken.length() > 0) {
					
					shareHandler.sendMessage(shareHandler.obtainMessage());
					
				} else {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(Sharing.this);
						builder.setMessage("You are not signed in your facebook account. Sign in now?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();	
								// Built with an empty image list because it is used here only to
								// authorize. The images are read later in uploadHandler.
								FacebookSharing facebook = new FacebookSharing(Sharing.this,   new ArrayList<String>());
								// shareHandler is handed to authorize so that the caption dialog
								// can follow a successful sign-in.
								facebook.authorize(shareHandler);
							}
						})
						
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();		
							}
						});						

					AlertDialog alert = builder.create();
					alert.show();
				}				
			}
		});
        
        
        Button shareByTwitter = (Button)findViewById(R.id.shareByTwitter);
        shareByTwitter.setOnClickListener(new Button.OnClickListener() {														
			public void onClick(final View view) {		
				
				final EditText input = new EditText(Sharing.this);
				
				final Handler uploadHandler = new Handler() {
					
					 public void handleMessage(Message msg) {
		        			
						 progressDialog.dismiss();
						 
						 TwitterSharing twitterSharing = new TwitterSharing(Sharing.this, ApplicationController.getSelectedImages());
						 // The typed text is passed as the upload's comment. The selection is left
						 // as it is afterwards.
						 twitterSharing.startUpload(input.getText().toString());
					     
					    }
					
				};
				
				
				
				final Handler shareHandler = new Handler() { 
					
					 public void handleMessage(Message msg) { 				 
						  
						 final AlertDialog.Builder alert = new AlertDialog.Builder(Sharing.this);
						 alert.setTitle("Twitter");
						 alert.setMessage("Add comments to photos");
						 alert.setView(input);
						 
						 alert.setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									waterMarkImages(uploadHandler);
								}
							})
							.show();
					 }
				};
				
				TwitterAPI twitterApi = new TwitterAPI(Sharing.this);
				// The sign-in check is delegated to TwitterAPI rather than read from preferences
				// here.
				if (twitterApi.hasAccessToken()) {
					shareHandler.sendMessage(shareHandler.obtainMessage());
				} else {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(Sharing.this);
						builder.setMessage("You are not signed in your twitter account. Do you want to sign in now?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Created with an empty list, since only authorization is needed
								// from it.
								TwitterSharing twitter = new TwitterSharing(Sharing.this, new ArrayList<String>());
								twitter.authorize(shareHandler);
							}
						})
						
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();		
							}
						});	
	
	
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
        Button shareByFlickr = (Button)findViewById(R.id.shareByFlickr);
        shareByFlickr.setOnClickListener(new Button.OnClickListener() {														
			public void onClick(final View view) {	
				
				final EditText input = new EditText(Sharing.this);
				
				
				final Handler uploadHandler = new Handler() {
					
					 public void handleMessage(Message msg) { 
						 progressDialog.dismiss();
						 
						 FlickrSharing flickrSharing = new FlickrSharing(Sharing.this, ApplicationController.getSelectedImages());
						 flickrSharing.startUpload(input.getText().toString());
						 
					 }					
				};
				
				final Handler shareHandler = new Handler() {
					
					 public void handleMessage(Message msg) { 
						  
						 final AlertDialog.Builder alert = new AlertDialog.Builder(Sharing.this);
						 alert.setTitle("Flickr");
						 alert.setMessage("Add Caption to photos");
						 alert.setView(input);
						 
						 alert.setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									waterMarkImages(uploadHandler);
								}
							});
						 
						 alert.show();
					 }
					
				};				
				
				
				

				// Built at click time only to check the token and authorize. uploadHandler builds
				// a new instance after watermarking so that it gets the copies.
				final FlickrSharing flickrSharing = new FlickrSharing(Sharing.this, ApplicationController.getSelectedImages());
				if (flickrSharing.hasAccessToken()) {					
					shareHandler.sendMessage(shareHandler.obtainMessage());					
				} 
				else {

					AlertDialog.Builder builder = new AlertDialog.Builder(Sharing.this);
					builder.setMessage("You are not signed in your flickr account. Do you want to sign in now?")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							flickrSharing.authorize(shareHandler);
						}
					})
					
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();		
						}
					});	
					
					AlertDialog alert = builder.create();
					alert.show();

				}
			}
		});
        
       Button shareByPicassa = (Button)findViewById(R.id.shareByPicassa);
       shareByPicassa.setOnClickListener(new Button.OnClickListener() {														
			public void onClick(final View view) {
								
				final EditText input = new EditText(Sharing.this);
				
				final Handler uploadHandler = new Handler() {
					
					 public void handleMessage(Message msg) {
		        			
						 progressDialog.dismiss();
						 
						 PicasaSharing picasaSharing = new PicasaSharing(Sharing.this, ApplicationController.getSelectedImages());
						 picasaSharing.startUpload(input.getText().toString());
					     
					    }
					
				};
				
				final Handler shareHandler = new Handler() { 
					
					 public void handleMessage(Message msg) { 				 
						 // Message.getData creates an empty Bundle when none was set, so the
						 // direct send below reaches the caption branch, with "error" read as
						 // null.
						 Bundle b = msg.getData();
						  
						 // When authorization reports an error, a toast shows it and authorization
						 // runs again with this same handler, so a later success still ends up in
						 // the caption dialog.
						 if (b.getString("error") != null) {
							 AndroidUtil.showToastMessage(context ,b.getString("error"));						 
							 PicasaSharing picasaSharing = new PicasaSharing(Sharing.this, ApplicationController.getSelectedImages());
							 picasaSharing.authorize(this);						 
						 } else {
							 
							 final AlertDialog.Builder alert = new AlertDialog.Builder(Sharing.this);
							 alert.setTitle("Picassa");
							 alert.setMessage("Add comments to photos");
							 alert.setView(input);
							 
							 alert.setCancelable(false)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										waterMarkImages(uploadHandler);
									}
								});
							 
							 alert.show();
						 }
					 }
				};
				
				SharedPreferences sharedPreferences = getSharedPreferences(ApplicationController.getPreferencesFileName(), MODE_PRIVATE);
				// "N/A" marks a missing credential, and either one missing leads to the sign-in
				// prompt.
				String username = sharedPreferences.getString("picasaemail", "N/A");
				String password = sharedPreferences.getString("picasapass", "N/A");
				
				if (username.equals("N/A") || password.equals("N/A")) {

					AlertDialog.Builder builder = new AlertDialog.Builder(Sharing.this);
					builder.setMessage("You are not signed in your Picasaweb account. Do you want to sign in now?")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							PicasaSharing picasaSharing = new PicasaSharing(Sharing.this, ApplicationController.getSelectedImages());
							picasaSharing.authorize(shareHandler);					
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();		
						}
					});	
					
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					shareHandler.sendMessage(shareHandler.obtainMessage());
				}								
			}
       
		});
       Button photoBucket = (Button)findViewById(R.id.shareByPhotobucket);
       photoBucket.setOnClickListener(new Button.OnClickListener() {														
			public void onClick(final View view) {									
				final EditText input = new EditText(Sharing.this);
				
				final Handler uploadHandler = new Handler() {					
					 public void handleMessage(Message msg) {
		        			
						 progressDialog.dismiss();
						 PhotoBucketSharing photobucketSharing = new PhotoBucketSharing(Sharing.this, ApplicationController.getSelectedImages());
						 photobucketSharing.startUpload(input.getText().toString());					     
					    }					
				};
				
				final Handler shareHandler = new Handler() { 					
					 public void handleMessage(Message msg) { 				 
						  
						 final AlertDialog.Builder alert = new AlertDialog.Builder(Sharing.this);
						 alert.setTitle("Photobucket");
						 alert.setMessage("Add comments to photos");
						 alert.setView(input);
						 
						 alert.setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									waterMarkImages(uploadHandler);
								}
							});
						 
						 alert.show();
					 }
				};
				
				SharedPreferences sharedPreferences = getSharedPreferences(ApplicationController.getPreferencesFileName(), MODE_PRIVATE);
				String fulltoken = sharedPreferences.getString("pb_fullToken", "");
				// Both null and empty stored tokens count as signed out.
				if (fulltoken == null || fulltoken.length() <= 0) {

					AlertDialog.Builder builder = new AlertDialog.Builder(Sharing.this);
					builder.setMessage("You are not signed in your Photobucket account. Do you want to sign in now?")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							PhotoBucketSharing photobucketSharing = new PhotoBucketSharing(Sharing.this, ApplicationController.getSelectedImages());
							// Authorization leads back into shareHandler, which shows the comment
							// dialog before any upload.
							photobucketSharing.authorize(shareHandler);					
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();		
						}
					});	
					
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					shareHandler.sendMessage(shareHandler.obtainMessage());
				}								
			}
       
		});
	}
	
	
	/**
	 * Every share path funnels through here, and the caller's handler always fires on the UI
	 * thread once images are ready. With watermarking on, the selection is replaced by temp copies
	 * before the caller runs. With it off, the caller runs at once on the original files. Free
	 * builds always watermark, because the preference is only consulted when paid. With nothing
	 * selected, the user is asked to select photos and the caller does not run.
	 */
	public void waterMarkImages(final Handler callerHandler) {
		
		if (ApplicationController.getSelectedImages().isEmpty()) {
			AndroidUtil.createAlertDialog(this, "Select photos to share").show();
			return;
		}
		
		// Paid builds watermark by default when the "watermark" preference has never been stored.
		if (!ApplicationController.isPaid() || preferences.getBoolean("watermark", true)) {
			final ArrayList<String> selectedImages = ApplicationController.getSelectedImages();
	    	      	
	    	// The list is captured here for the denominator.
	    	progressDialog.setMessage("Preparing Photos " + " " + "0 / " + selectedImages.size());
	    	// The dialog starts at 0 and is advanced only by the handler below, one message per
	    	// finished image.
	    	progressDialog.show();
	    	progressDialog.setProgress(0);
	    	
	        
	        // Created on the UI thread, so the background thread's progress messages update the
	        // dialog there.
	        final Handler handler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	            	
	            	Bundle b = msg.getData();
	            	int processed = b.getInt("processed");
	            	// The percent is derived from the processed count, e.g. with 3 images the
	            	// reports give 33, 66 and 100. processed equal to the size gives exactly 1.0,
	            	// so the last report is exactly 100.
	            	int percentCompleted = (int) ((((double)processed)/selectedImages.size()*100));
	            	progressDialog.setMessage("Preparing Photos " + " " + processed + " / " + selectedImages.size());
	            	progressDialog.setProgress(percentCompleted);
	            	if (percentCompleted == 100) {
	            		// The caller is messaged before the dialog is dismissed. Upload handlers
	            		// also dismiss the dialog themselves.
	            		callerHandler.sendMessage(callerHandler.obtainMessage());
	            		progressDialog.dismiss();
		        	}
	            }
	        };
	           
	        WatermarkThread watermarkThread = new WatermarkThread(handler);
	        watermarkThread.start();
		
		} else {
			
			callerHandler.sendMessage(callerHandler.obtainMessage());
			
		}
                
    }
	   
	/**
	 * Watermarks each selected image into a temp directory on external storage, copies the source
	 * JPEG EXIF data onto it and sends a "processed" count after each image.
	 */
	private class WatermarkThread extends Thread {
        private Handler handler;

        public WatermarkThread(Handler handler) {
            this.handler = handler;
            // setDefaultUncaughtExceptionHandler is static, so this installs ExceptionHandler for
            // every thread in the process, not only this one.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        }

        public void run() {
        	ApplicationController applicationController = (ApplicationController) getApplicationContext();

        	Bitmap imageWatermark;
        	
            // All copies share one directory and are named by source file name. A second selected
            // file of the same name, from another folder, gets its position as a prefix.
            File tempDirectory = new File(Environment.getExternalStorageDirectory() + "/" + applicationController.getProperty("welratro.temp"));
            // The directory is removed if present and created again on each run before any copy is
            // written.
            if (tempDirectory.exists()) {
                Log.v(TAG, "Deleting Temp Directory");
                tempDirectory.delete();
            }
            Log.v(TAG, "Creating Temp Directory");
            tempDirectory.mkdir();
            
            // Absolute paths of the written copies. It is used to detect name clashes and becomes
            // the new selection after the last image.
            ArrayList<String> tempFiles = new ArrayList<String>();
            
        	try {
        		
        		int processed = 0;
        			
        		// Decoded once and reused for every image, then recycled after the loop.
        		imageWatermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);

        		Log.v(TAG, "Total Images to Watermark " + ApplicationController.getSelectedImages().size());
        			
        		for (String selectedImageName : ApplicationController.getSelectedImages()) {
        			
        			File sourceFile = new File(selectedImageName);
        			Log.v(TAG, "Going to watermark " + sourceFile.getAbsolutePath());
        						
        			Bitmap waterMarkedBitmap = ImageProcessor.watermarkBitmap(sourceFile, imageWatermark);
			        File destinationFile = new File(tempDirectory,sourceFile.getName());
			        if (tempFiles.contains(destinationFile.getAbsolutePath())) {
			        	// Example: for /a/x.jpg then /b/x.jpg, the first is written as x.jpg, then
			        	// processed is 1, so the second becomes 1-x.jpg.
			        	destinationFile = new File(tempDirectory, processed + "-" + sourceFile.getName());
			        }
			        destinationFile.createNewFile();
			        
			        Log.v(TAG, "watermarked " + destinationFile.getAbsolutePath());
				    FileOutputStream out = new FileOutputStream(destinationFile);
				    
				    Log.v(TAG, "Writing Image to File");
				    
				    // Every copy is written as JPEG at quality 90, whatever the source format.
				    // Recycling frees the pixel data before the next image is decoded.
				    waterMarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				    waterMarkedBitmap.recycle();
				    out.close();
				    
				    System.gc();
				    
				    Log.v(TAG, "Wrote Image to File");
				    Log.v(TAG, "Copying Meta Data");
				    
				    IImageMetadata metadata = null;
			        TiffOutputSet outputSet = null;
			       
			        JpegImageMetadata jpegMetadata = null;
			        TiffImageMetadata exif = null;
				 
					
					try {
						// Read failures are only logged. metadata then stays null and the copy is
						// shared without EXIF data.
						metadata = Sanselan.getMetadata(sourceFile);
						Log.v(TAG, "No Exception ");
					}
					catch (ImageReadException e) {
						Log.v(TAG, "Exception 1");
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
						Log.v(TAG, "Exception 2");
					}
					
					// Only JPEG metadata is copied. Another format, such as a PNG with text
					// chunks, is shared without it.
					if (metadata instanceof JpegImageMetadata)
						jpegMetadata = (JpegImageMetadata) metadata;
					
					if (jpegMetadata != null)
						exif = jpegMetadata.getExif();
				
					// Each step runs only if the previous one found data, so a JPEG with no EXIF
					// block skips the rewrite.
					if (exif != null) {
						try {
							outputSet = exif.getOutputSet();
						} catch (ImageWriteException e) {
							e.printStackTrace();
						}
					}
					
					// Copy the source EXIF data into the watermarked file via a temporary file
					if (outputSet != null) {
						// The rewriter reads destinationFile while it writes, so the output goes
						// to a separate timestamp-prefixed file in the same directory.
						File tempFile = new File(destinationFile.getParent() + "/" + System.currentTimeMillis() + "-" + destinationFile.getName());
						FileOutputStream exifOut = new FileOutputStream(tempFile);  
						try {
							new ExifRewriter().updateExifMetadataLossless(destinationFile, exifOut, outputSet);
						} finally {
							exifOut.close();
						}
						
						// The unmodified copy is deleted so that the EXIF-bearing file can be
						// renamed onto its path. The path stored in tempFiles stays valid.
						destinationFile.delete();
						tempFile.renameTo(new File(destinationFile.getAbsolutePath()));
						
						
						Log.v(TAG, "Copied Meta Data");
					}
					
					tempFiles.add(destinationFile.getAbsolutePath());
					
					processed++;	

	                // The selection is swapped to tempFiles before the last message is sent, so
	                // the caller's handler on the UI thread reads the watermarked copies.
	                boolean last = processed == ApplicationController.getSelectedImages().size();
	                if (last) {
	                	ApplicationController.resetSelectedImages();
		        		ApplicationController.setSelectedImages(tempFiles);
	                }

					Message msg= handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("processed", processed);
	                msg.setData(b);
	                // Each finished image sends one message, carrying how many have been done so
	                // far.
	                handler.sendMessage(msg);
	                
	                if (last) {
	                	// The loop stops right after the selection list it iterates over has been
	                	// replaced.
	                	break;
	                }
                }
        		
        		imageWatermark.recycle();
        		
       
            } catch (Exception e) {
            	// A failure before the last message means the progress handler never reaches 100
            	// percent, so the caller's share handler is not messaged and nothing is shared.
            	ExceptionHandler.logException(e);
                progressDialog.dismiss();
            }
            
            
        }
	}	
}
