/*
 * Lets the user pick a point by dragging a marker image over a map, and returns the chosen
 * latitude and longitude to the caller. Touch events move the marker and store its position in
 * point_x and point_y, in map-view pixels. The select button turns that pixel through the map
 * projection into a GeoPoint and finishes with RESULT_OK. A background task with an empty
 * background step re-centres the marker after onCreate and after every onResume. screen_shifter is
 * refreshed inside detectViewCollision, which setImageViewCoordinates calls first, so every
 * coordinate conversion uses a fresh value.
 */
package com.welratro.free.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.welratro.free.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class mapLocation extends MapActivity {

	Context				context;
	GeoPoint 			centerPoint;
	GeoPoint			eventPoint;
	TextView 			mapAddress;
	Button 				listButton;
	Button				selectLocation;
	ImageView 			mapPoint;
	Projection 			projection;
	MapView				mapView;
	/**
	 * Selected point in map-view pixel coordinates; the select button reads it.
	 */
	int					point_x;
	int					point_y;
	/**
	 * Display height minus map view height, used to turn a raw touch y into a map-view y.
	 */
	int					screen_shifter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maplocation);
        
        context = this;
        
        /*get views*/    
        mapView = (MapView) findViewById(R.id.mapview);
        mapPoint = (ImageView) findViewById(R.id.map_point);
        selectLocation = (Button) findViewById(R.id.geo_selection);
        
        selectLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Projection proj = mapView.getProjection();
				// fromPixels expects coordinates relative to the map view, which is why point_y
				// already has screen_shifter subtracted.
				GeoPoint loc = proj.fromPixels(point_x, point_y);
				
				// GeoPoint holds microdegrees, so dividing by 1E6 gives degrees, for example
				// 48123456 becomes 48.123456.
				Double longtitude = loc.getLongitudeE6()/1E6;
				Double latitude = loc.getLatitudeE6()/1E6; 
				
				Intent result = new Intent();
				// Callers must read these exact extra keys, spelling included.
				result.putExtra("RESULT_GEO_LATITUDE", latitude);
				result.putExtra("RESULT_GEO_LONGTITUDE", longtitude);
				
				setResult(RESULT_OK, result);
				finish();
			}
        	
        });
        
        mapView.setBuiltInZoomControls(true);

        // On first launch onResume follows onCreate, so the marker is centred twice.
        new SetInitPositionAsyncTask().execute();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume re-centres the marker, which resets any point picked earlier.
		new SetInitPositionAsyncTask().execute();

	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean result=false;
            // Finishing here without setResult leaves the default RESULT_CANCELED, so the caller
            // receives no coordinates.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            	finish();
            } else {
                    result = super.onKeyDown(keyCode, event);
            }               
            return result;
    }

    /**
     * On press and drag the marker follows the finger, and the event is still passed on so the map
     * can pan and zoom; false is returned whatever super reports.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	
    	if (ev.getAction() == MotionEvent.ACTION_DOWN) {
    		setImageViewCoordinates(mapPoint, (int)ev.getX(), (int)ev.getY());
    	}
    	
    	if (ev.getAction() == MotionEvent.ACTION_MOVE) {
    		setImageViewCoordinates(mapPoint, (int)ev.getX(), (int)ev.getY());
    	}
		super.dispatchTouchEvent(ev);
		
		return false;
	}
    
	/**
	 * Touches inside the select button are ignored, so tapping it does not move the point. For
	 * example, with screen_shifter 75 and touch y 500, point_y becomes 425 and the top margin is
	 * 425 minus the image height. The image's bottom edge therefore sits on the point, and the
	 * left margin of x minus half the width centres it horizontally.
	 */
	private void setImageViewCoordinates(ImageView imgView, int x, int y) {
		
		/* Check if selectLocation has been selected, if so, do nothing */
		if (detectViewCollision(selectLocation, x, y)) {
			return;
		}
		
		/*Export Point*/
		this.point_x = x;
		this.point_y = y-this.screen_shifter;
		
		/* Shift Image View */
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(x-(imgView.getWidth()/2), y-(imgView.getHeight()+this.screen_shifter), 0, 0); 
        imgView.setLayoutParams(llp);
	}
	
	private int getBottomShift(View view) {
	
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		
		int view_width = view.getWidth();
		int view_height = view.getHeight();
		
		// For example, an 800-pixel display and a 725-pixel map view give 75.
		return (height-view_height);
	}
	
	private int getScreenCenterX() {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		
		// This is the centre of the whole display, not of the map; setImageViewCoordinates later
		// removes screen_shifter from y.
		return (width/2);
	}
	
	private int getScreenCenterY() {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		
		return (height/2);
	}
	
	/**
	 * This also updates screen_shifter as a side effect. The button's bounds are relative to its
	 * parent, so they are shifted by screen_shifter to compare with raw touch y; edges count as
	 * hits.
	 */
	private boolean detectViewCollision(View view, int x, int y) {

		/*Check if bounds overlap*/
		this.screen_shifter = this.getBottomShift(mapView);
		
		if ((view.getLeft() 				<= x) && 
			(view.getRight() 				>= x) &&
			(view.getTop()+screen_shifter 	<= y) && 
			(view.getBottom()+screen_shifter>= y)) {
			
			return true;
		}

		return false;
	}
	
	@Override
	protected boolean isRouteDisplayed() { return (false); }
	
	
	/* Look up the address lines for the given point as one string */
	public String convertPointToLocation(GeoPoint p) { 
		// Stays empty when the geocoder finds nothing or throws IOException.
		String address = ""; 
		Geocoder geoCoder = new Geocoder( getBaseContext(), Locale.getDefault()); 
		try { 
			List<Address> addresses = geoCoder.getFromLocation( 
			p.getLatitudeE6() / 1E6,  
			p.getLongitudeE6() / 1E6, 1); 

			if (addresses.size() > 0)  { 
				for (int index=0;  
					index <= addresses.get(0).getMaxAddressLineIndex(); index++) 
					 address += addresses.get(0).getAddressLine(index) + " "; 
			} 
		}  
		catch (IOException e) {                 
			e.printStackTrace(); 
		}    
		return address; 
	

    
	}
    
	
    /**
     * doInBackground returns at once. The useful work is in onPostExecute, which runs on the UI
     * thread after onCreate or onResume has returned.
     */
    private class SetInitPositionAsyncTask extends AsyncTask<Void, Void, Void> {

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		
    		return null;
    	}
    	
    	@Override
    	protected void onProgressUpdate(Void... values) {
    		super.onProgressUpdate(values);
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {

    		super.onPostExecute(result);
    		

    		// Set location
    		setImageViewCoordinates(mapPoint,getScreenCenterX(),getScreenCenterY());
    		mapPoint.invalidate();


    	}
    }
}
