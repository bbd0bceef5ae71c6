package com.welratro.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.welratro.free.activities.ImageViewer;
import com.welratro.free.application.ApplicationController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Real JPEGs with EXIF on the card, the camera played by the run, and the app's shared state
 * reset between runs.
 */
public final class Photos {

    private Photos() {
    }

    /** Writes a small JPEG at external storage/folder/name with the EXIF given (nulls left out). */
    public static File jpeg(String folder, String name, Double latitude, Double longitude,
            String taken, String artist) throws Exception {
        // The EXIF below is merged into the plain JPEG that Device.photo leaves at this path.
        File file = Device.photo(folder, name);
        TiffOutputSet set = new TiffOutputSet();
        if (latitude != null) {
            // Sanselan takes longitude first. Only latitude is checked, so a latitude without a
            // longitude fails when null is unboxed.
            set.setGPSInDegrees(longitude, latitude);
        }
        if (taken != null) {
            set.getOrCreateExifDirectory().add(ascii(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL, taken));
        }
        if (artist != null) {
            set.getOrCreateRootDirectory().add(ascii(TiffConstants.EXIF_TAG_ARTIST, artist));
        }
        // With no tag given, the file stays as written and no EXIF is added.
        if (set.getDirectories().isEmpty()) {
            return file;
        }
        // The rewriter reads the source while writing, so the output goes to a sibling temp file
        // that then replaces it. Because the name is fixed, two calls in one folder must not
        // overlap.
        File tmp = new File(file.getParent(), "exif.tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        new ExifRewriter().updateExifMetadataLossless(file, out, set);
        out.close();
        tmp.renameTo(file);
        return file;
    }

    /** Writes a small PNG at external storage/folder/name with a text chunk, metadata that is not EXIF. */
    public static File png(String folder, String name, String comment) throws Exception {
        File file = Device.photo(folder, name);
        // Re-encodes the photo as PNG so the text chunk is spliced into real PNG bytes.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // tEXt data is Latin-1: a keyword, a NUL separator, then the text.
        byte[] text = ("Comment\0" + comment).getBytes("ISO-8859-1");
        // A chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so 12 bytes
        // surround the text. For comment "Alice" the data is 13 bytes and the chunk is 25.
        ByteBuffer chunk = ByteBuffer.allocate(12 + text.length);
        chunk.putInt(text.length).put("tEXt".getBytes("ISO-8859-1")).put(text);
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length: it starts at offset 4 and spans 4 + 13
        // = 17 bytes for "Alice".
        crc.update(chunk.array(), 4, 4 + text.length);
        // The CRC sits in the low 32 bits of the long. The cast keeps them, and ByteBuffer writes
        // big-endian as PNG expects.
        chunk.putInt((int) crc.getValue());
        FileOutputStream out = new FileOutputStream(file);
        // 33 bytes is the 8-byte signature plus the 25-byte IHDR chunk. The text chunk must come
        // after IHDR.
        out.write(bytes, 0, 33);
        out.write(chunk.array());
        out.write(bytes, 33, bytes.length - 33);
        out.close();
        return file;
    }

    private static TiffOutputField ascii(TagInfo tag, String value) {
        // EXIF ASCII values end in NUL, and the count includes it: "Alice" gives 6.
        byte[] bytes = (value + "\0").getBytes();
        return new TiffOutputField(tag, TiffFieldTypeConstants.FIELD_TYPE_ASCII, bytes.length, bytes);
    }

    /** The EXIF value of the tag as text, or null when the file has no such tag. */
    public static String tag(File file, TagInfo tag) throws Exception {
        // Only for JPEGs: any other format's metadata fails this cast.
        JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(file);
        TiffField field = metadata == null ? null : metadata.findEXIFValue(tag);
        // trim drops the NUL terminator and padding so callers compare plain strings.
        return field == null ? null : field.getValue().toString().trim();
    }

    /** Whether the photo carries the watermark in its bottom-right corner. */
    public static boolean watermarked(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // The top-left pixel stands for the background. A watermark is any pixel in the
        // bottom-right 120x40 area whose red differs from it by more than 40. The photo must be at
        // least 120x40.
        int base = bitmap.getPixel(0, 0);
        for (int x = bitmap.getWidth() - 120; x < bitmap.getWidth(); x++) {
            for (int y = bitmap.getHeight() - 40; y < bitmap.getHeight(); y++) {
                if (Math.abs(Color.red(bitmap.getPixel(x, y)) - Color.red(base)) > 40) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A file of the card. */
    public static File card(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Starts the app with the host stand-ins and resets the state app classes keep in statics. */
    public static ApplicationController start() throws Exception {
        Device.start();
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        // These statics outlive a single test, so each run puts them back to the free, empty
        // state.
        ApplicationController.resetSelectedImages();
        ApplicationController.setPaid(false);
        // The counter is only added to, so adding its negative brings it to zero.
        app.addToPhotoCounter(-app.getPhotoCounter());
        app.setdismissbox(true);
        ImageViewer.latitude = 0;
        ImageViewer.longitude = 0;
        // isSelected is a static of Home that this package reaches only through reflection.
        Field selected = Class.forName("com.welratro.free.activities.Home").getDeclaredField("isSelected");
        selected.setAccessible(true);
        selected.set(null, false);
        // Written before any screen starts, so every screen reads it at creation.
        prefs().edit().putBoolean("helpTutorial", false).commit();
        return app;
    }

    /** The app's preferences. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                ApplicationController.getPreferencesFileName(), Context.MODE_PRIVATE);
    }

    /** Opens the activity the given one started last, which must be of the given class. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the intent off the queue. If nothing was started, this fails on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with that intent so its extras reach the new screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The latest alert dialog, which must show the message. */
    public static AlertDialog alert(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * Plays the camera for an activity that asked for a picture: writes a JPEG with the EXIF given
     * at the path of the row the app inserted and returns RESULT_OK. Returns the camera's file.
     */
    public static File camera(Activity activity, double latitude, double longitude) throws Exception {
        return camera(activity, activity, latitude, longitude);
    }

    /** As camera, for a screen recreated while the camera was open: asked started it, answer gets the result. */
    public static File camera(Activity asked, Activity activity, double latitude, double longitude) throws Exception {
        // Robolectric records a start for result in both queues. Popping both keeps them in step,
        // so a later next() does not see the camera request.
        Intent request = shadowOf(asked).getNextStartedActivityForResult().intent;
        shadowOf(asked).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Uri row = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The path the app chose is in the row's _data column, and the camera must write exactly
        // there.
        Cursor c = activity.getContentResolver().query(row, new String[] { "_data" }, null, null, null);
        c.moveToFirst();
        File shot = new File(c.getString(0));
        c.close();
        // jpeg takes a folder relative to the card, so the absolute parent is made relative.
        String folder = Environment.getExternalStorageDirectory().toURI()
                .relativize(shot.getParentFile().toURI()).getPath();
        // Tests read this fixed taken date back from the copies.
        jpeg(folder, shot.getName(), latitude, longitude, "2012:03:05 10:20:30", null);
        // The result goes to activity, which may be a recreated screen rather than asked.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        return shot;
    }
}
