/*
 * Shows where a picture sits on a map. It reads the static ImageViewer.latitude and
 * ImageViewer.longitude in degrees, converts them to a microdegree GeoPoint and centres the map
 * there. It then adds a marker overlay whose snippet is the reverse-geocoded address, and also
 * shows that address in a text view. Two radio buttons switch the map between satellite mode and
 * plain map mode. Geocoding runs inline during onCreate, so the address is ready before the
 * overlay is added.
 */
package com.welratro.free.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.welratro.free.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class mapPic extends MapActivity {

	GeoPoint 			centerPoint;
	Context				context;
	GeoPoint			eventPoint;
	TextView 			mapAddress;
	Button 				listButton;
	Projection 			projection;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mappic);
        
        context = this;
        
		// ImageViewer's static coordinates must already be set before this activity starts. The
		// int cast truncates toward zero, so 12.3456789 becomes 12345678.
		double lat = ImageViewer.latitude * 1E6;
		double lng = ImageViewer.longitude * 1E6;
		
		GeoPoint point = new GeoPoint((int) lat, (int) lng);
        
		MapView mapView = (MapView)findViewById(R.id.mapview);
        MapController mapController = mapView.getController();
        mapController.setCenter(point);
        
        mapView.setSatellite(false);
        mapView.setStreetView(false);
        
        RadioButton map = (RadioButton)findViewById(R.id.mapRadio);
        RadioButton satillite = (RadioButton)findViewById(R.id.satelliteRadio);
        mapAddress = (TextView)findViewById(R.id.address);
        
        map.setText("Map View");
        satillite.setText("Satellite View");
        
        mapView.setBuiltInZoomControls(true);
        
        satillite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Satellite mode also turns on street view, and the map button turns both off
				// again.
				mapView.setSatellite(true);
				mapView.setStreetView(true);
			}
        });
        
        map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.setSatellite(false);
				mapView.setStreetView(false);
			}
        });
       
        List<Overlay> mapOverlays = mapView.getOverlays();
        
        Drawable drawable = this.getResources().getDrawable(R.drawable.map_point);
        // The overlay gets its single item before it is added to the map's overlay list.
        MapMarker itemizedoverlay = new MapMarker(drawable, context);
        
        String address;

        // Returns an empty string when no address is found, leaving both the marker snippet and
        // the label blank.
        address = this.convertPointToLocation(point);
        
        OverlayItem overlayitem = new OverlayItem(point, "Address", address);

        itemizedoverlay.addOverlay(overlayitem);
        mapOverlays.add(itemizedoverlay);
        
        mapAddress.setText(address);

	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return (false);
	}

	/* Look up the address lines for the given point as one string */
	public String convertPointToLocation(GeoPoint p) { 
		// This mirrors the lookup in mapLocation: it uses only the first result and joins its
		// lines with spaces, and returns an empty string on no match or IOException.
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
}
