/*
 * Reads photo metadata from one file in two ways: a Sanselan parse, kept as JPEG metadata only
 * when the file is a JPEG, and Android's ExifInterface. The constructor runs both parses up front
 * and lets any exception from either escape. Every getter then answers from those cached objects.
 * Sanselan supplies GPS as numbers, the CustomRendered checks and formatted tag text.
 * ExifInterface supplies GPS as rational strings, which are converted here to signed decimal
 * degrees.
 */
package com.welratro.free.utils;

import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;

public class MetaData {
	static final String TAG = "MetaData";
	 
	IImageMetadata metadata;
	/**
	 * Null whenever the parsed metadata is not JPEG. In that case every Sanselan-based getter
	 * falls back to its default result.
	 */
	JpegImageMetadata jpegMetadata;
	ExifInterface exifDefault ;
	
	public MetaData(String filepath) throws Exception {
    	metadata = Sanselan.getMetadata(new File(filepath));
    	if(metadata instanceof JpegImageMetadata)
    		jpegMetadata = (JpegImageMetadata) metadata;
    	exifDefault = new ExifInterface(filepath);
	}
	
	/**
	 * Returns null when there is no JPEG EXIF block, no GPS directory, or the read fails.
	 * Otherwise it returns [latitude, longitude] in decimal degrees, with south and west as
	 * negative values.
	 */
	public double[] getLatitudeLongitudeUsingJpegMetaData() {
    	double[] latLongValues = null;
    	TiffImageMetadata exif = null;
    	
    	
    	if(jpegMetadata!=null)
    	exif = jpegMetadata.getExif();
    	
    	if(exif!=null) {
    		try {
				TiffImageMetadata.GPSInfo gps = exif.getGPS(); 
				if(gps != null) {
					latLongValues = new double[2];
					latLongValues[0] = gps.getLatitudeAsDegreesNorth();
					latLongValues[1] = gps.getLongitudeAsDegreesEast();
				}
			} catch (ImageReadException e) {
				ExceptionHandler.logException(e);
			}
    	}
    	
    	return latLongValues;
	}
	
	/**
	 * True when the CustomRendered tag is present with a value other than 0 (normal processing).
	 */
	public boolean isModified() {
		boolean result = false;
		
		//custom render is the exif tag that indicate wether the photo is enhanced by the user of 
		//some external photo application
		if(jpegMetadata!=null && jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED)!=null &&
				!jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED).getValueDescription().equals("0"))
			result = true;
		
		return result;
	}
	
	/**
	 * True only when CustomRendered reads as the string "2". Unlike isModified, this compares the
	 * raw string value, and a read error is printed and treated as false.
	 */
	public boolean hasWatermark() {
		boolean result = false;
		
		try {
			//custom render is the exif tag that indicate wether the photo is enhanced by the user of 
			//some external photo application
			if(jpegMetadata!=null && jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED)!=null && 
					jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED).getStringValue().equals("2"))
				result = true;
		} catch (ImageReadException e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	/**
	 * Returns null when any of the four GPS attributes is blank. Otherwise the array keeps its
	 * layout: index 0 (latitude) and index 2 (longitude) become decimal degree strings, while
	 * indexes 1 and 3 keep their reference letters.
	 */
	public String[] getLatitudeLongitudeUsingExifDefault() {
    	String[] latLongValues = null;
    	if(exifDefault != null) {
    		latLongValues = new String[4];
    		latLongValues[0] = exifDefault.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
    		latLongValues[1] = exifDefault.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
    		latLongValues[2] = exifDefault.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
    		latLongValues[3] = exifDefault.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
    		
    		Log.i(TAG, "latLongValues: " + latLongValues[0] + "\t" + 
    				latLongValues[1] + "\t" + latLongValues[2] + "\t" + 
    				latLongValues[3] );
    		
    		if(!AndroidUtil.isEmpty(latLongValues[0]) && !AndroidUtil.isEmpty(latLongValues[1]) && 
    				!AndroidUtil.isEmpty(latLongValues[2]) && !AndroidUtil.isEmpty(latLongValues[3])) {
    			
    			// Any reference other than exactly "N" negates the value. So "40/1,26/1,46/1" with
    			// "S" becomes -40.44611, and an unexpected letter is treated the same way;
    			// likewise only "E" keeps a longitude positive.
    			if(latLongValues[1].equals("N"))
    				latLongValues[0] = String.valueOf(convertToDegree(latLongValues[0]));
    			else 
    				latLongValues[0] = String.valueOf(0-convertToDegree(latLongValues[0]));
    			
    			
    			if(latLongValues[3].equals("E"))
    				latLongValues[2] = String.valueOf(convertToDegree(latLongValues[2]));
    			else 
    				latLongValues[2] = String.valueOf(0-convertToDegree(latLongValues[2]));
    			
    		}
    		else {
    			latLongValues = null;
    		}
    	}
    	
    	return latLongValues;
	}
	
	/**
	 * Expects three comma-separated rationals such as "40/1,26/1,4600/100" and sums degrees +
	 * minutes/60 + seconds/3600: 40 + 0.4333 + 0.0128 = 40.44611 as a Float. A part without '/' or
	 * a non-numeric piece throws, and nothing here catches the exception.
	 */
	private Float convertToDegree(String stringDMS){
		Float result = null;
		String[] DMS = stringDMS.split(",", 3);

		String[] stringD = DMS[0].split("/", 2);
		Double D0 = new Double(stringD[0]);
		Double D1 = new Double(stringD[1]);
		Double FloatD = D0/D1;

		String[] stringM = DMS[1].split("/", 2);
		Double M0 = new Double(stringM[0]);
		Double M1 = new Double(stringM[1]);
		Double FloatM = M0/M1;

		String[] stringS = DMS[2].split("/", 2);
		Double S0 = new Double(stringS[0]);
		Double S1 = new Double(stringS[1]);
		Double FloatS = S0/S1;

		result = new Float(FloatD + (FloatM/60) + (FloatS/3600));

		return result;
	};

	
	/**
	 * Keeps only the numerator of each comma-separated part, so "40/1,26/1,46/1" parses as 40, 26
	 * and 46 and returns "40.446111". Denominators are dropped, not divided. Fewer than three
	 * parts leaves all three values at zero.
	 */
	private String convertLatLongIntoDegrees(String latLongValue) {
		//convert lat long into degrees
		String[] degreesStr = latLongValue.split(",");
		double degrees = 0;
		double minutes = 0;
		double seconds = 0;

		try
		{
			if (degreesStr.length >= 3)
			{
				if (degreesStr[0].length() > 0)
				{
					if (degreesStr[0].indexOf('/') != -1)
					{
						degreesStr[0] = degreesStr[0].substring(0, degreesStr[0].indexOf('/'));
					}
				}

				if (degreesStr[1].length() > 0)
				{
					if (degreesStr[1].indexOf('/') != -1)
					{
						degreesStr[1] = degreesStr[1].substring(0, degreesStr[1].indexOf('/'));
					}
				}
				if (degreesStr[2].length() > 0)
				{
					if (degreesStr[2].indexOf('/') != -1)
					{
						degreesStr[2] = degreesStr[2].substring(0, degreesStr[2].indexOf('/'));
					}
				}

				degrees = Double.parseDouble(degreesStr[0]);
				minutes = Double.parseDouble(degreesStr[1]);
				seconds = Double.parseDouble(degreesStr[2]);
			}

		}
		catch (Exception e)
		{
			ExceptionHandler.logException(e);
		}

		// Conversion happens only when minutes and seconds are both positive. Otherwise the
		// original text is returned unchanged, even for a whole-degree value like "40/1,0/1,0/1".
		if(minutes > 0 && seconds >0)
		{
			degrees = degrees + minutes/60 + seconds/3600;
			DecimalFormat sixDecimals = new DecimalFormat("#.######");
			latLongValue = Double.valueOf(sixDecimals.format(degrees)).toString();
		}

		return latLongValue;
	}
	
	/**
	 * Returns "" when the tag or JPEG metadata is absent. Version, GPS coordinate and GPS time
	 * tags are reformatted; a GPS coordinate with a part that is not a plain number stays as text.
	 */
	public String getMetaTagValue(TagInfo tagInfo) {
		String result = "";
		
		// Only the Sanselan JPEG path supplies a value. Text wrapped in single quotes loses them,
		// so 'abc' becomes abc.
		if(jpegMetadata!=null) {
			TiffField field = jpegMetadata.findEXIFValue(tagInfo);
			if(field!=null)
				result = field.getValueDescription();
			
			//remove '' from the value
			if(result.indexOf("'")==0 &&  result.lastIndexOf("'")==(result.length()-1))
				result = result.substring(1, result.length()-1);
		}
		
		//convert version characters to dotted digit format
		if(TiffConstants.EXIF_TAG_FLASHPIX_VERSION==tagInfo || TiffConstants.EXIF_TAG_EXIF_VERSION==tagInfo) {
			if(result!=null && result.length()>0) {
				// Each comma-separated part is a character code, and its character is read as one
				// digit. "48, 50, 50, 48" gives 0, 2, 2, 0, and since a leading zero is skipped
				// the result is "2.2.0".
				String[] exifVersionPoints = result.split(",");
				StringBuffer exifVersion = new StringBuffer();
				
				for(int i=0; i<exifVersionPoints.length; i++) {
					int number = 0;
					try {
						// A part that is not a number, or whose character is not a digit, is
						// logged and counted as 0.
						number = Integer.parseInt(new StringBuilder().append((char)Integer.parseInt(exifVersionPoints[i].trim())).toString());
					} catch (Exception exception) {
						ExceptionHandler.logException(exception);
					}
						
					// Only the first part is dropped when it is zero; later zeros are kept. A dot
					// follows every part except the last.
					if(number!=0 || i!=0) {
						exifVersion.append(number);
						if(i<exifVersionPoints.length-1)
							exifVersion.append(".");
					}
				}
				
				result = exifVersion.toString();
			}
		}
		
		//convert degrees, minutes and seconds to decimal degrees
		if( (result!=null) & (result.length()>4)) {
			// Lat/long conversion needs text longer than four characters with a comma after the
			// first character. Parts must be plain decimals such as "40, 26, 46.5", which
			// parseDouble accepts despite the spaces, giving 40.44625.
			if(result.indexOf(",")>0 && (TiffConstants.GPS_TAG_GPS_LONGITUDE==tagInfo || 
					TiffConstants.GPS_TAG_GPS_LATITUDE==tagInfo)) {
				//convert lat long into degrees
				String[] degreesStr = result.split(",");
				double degrees = 0;
				double minutes = 0;
				double seconds = 0;
				
				try {
					// With fewer than three parts the text is left as it was, and an empty part
					// counts as zero.
					if(degreesStr.length>=3) {
						if(degreesStr[0].length()>0)
							degrees = Double.parseDouble(degreesStr[0]);
						if(degreesStr[1].length()>0)
							minutes = Double.parseDouble(degreesStr[1]);
						if(degreesStr[2].length()>0)
							seconds = Double.parseDouble(degreesStr[2]);
						degrees = degrees + (minutes/60) + (seconds/3600);
						DecimalFormat sixDecimals = new DecimalFormat("#.######");
						result = Double.valueOf(sixDecimals.format(degrees)).toString();
					}
				} catch (Exception exception) {
					ExceptionHandler.logException(exception);
				}
			}
		}
		
		// Commas become colons, so a value such as "12, 30, 5" reads "12: 30: 5", keeping the
		// spaces.
		if(TiffConstants.GPS_TAG_GPS_TIME_STAMP==tagInfo) {
			result = result.replaceAll(",", ":");
		}
		
		return result;
	}
}
