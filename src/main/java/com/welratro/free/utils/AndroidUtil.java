/*
 * Static helpers for Android screens and storage: a one-button alert dialog, a short toast,
 * blank-string tests, and an external storage check. When write access is asked for, the storage
 * check proves it by creating and deleting a probe file in the DCIM folder.
 */
package com.welratro.free.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class AndroidUtil {
	static final String TAG = "AndroidUtil";

	/**
	 * The dialog cannot be closed with the back key. The Ok listener does nothing itself, so the
	 * button's default dismissal is the only way to close it. The caller still has to call show().
	 */
	public static AlertDialog createAlertDialog(final Context c, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(message).setCancelable(false).setPositiveButton(
			"Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				return;
			}
		});
		return builder.create();
	}
	
	public static boolean hasStorage() {
	    return hasStorage(true);
	}
	
	/**
	 * Mounted storage passes a read check at once but must pass the probe write for a write check.
	 * Read-only media passes only when write access is not required.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    if (requireWriteAccess) {
		    	return checkFsWritable();
		        }
		    return true;
		} else if (!requireWriteAccess && 
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Creates DCIM if it is missing, deletes any leftover probe, then creates and removes a fresh
	 * one. Any failure, including an IOException, gives false.
	 */
	private static boolean checkFsWritable() {
		// Create a temporary file to see whether a volume is really writeable.
		String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File directory = new File(directoryName);
		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				return false;
			}
		}
		File f = new File(directoryName, ".probe");
		try {
			// Remove stale file if any
			if (f.exists()) {
				f.delete();
			}
			if (!f.createNewFile()) {
				return false;
			}
			f.delete();
			return true;
		} catch (IOException ex) {
			ExceptionHandler.logException(ex);
		}
		return false;
	}
	
	/**
	 * Whitespace-only strings count as empty, so "  " gives false.
	 */
	public static boolean isNotEmpty(String s) {
        return s!=null && s.trim().length()>0;
    }
	
	public static boolean isEmpty(String s) {
        return !AndroidUtil.isNotEmpty(s);
    }
	

	/**
	 * Shows toast message on bottom of screen for short duration
	 * @param context
	 * @param message
	 */
	public static void showToastMessage(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}
}
