package com.welratro.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.welratro.free.application.ApplicationController;
import com.welratro.free.standin.MediaScanner;
import com.welratro.free.standin.MediaStoreProvider;
import com.welratro.free.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the device's part in a run: mounted storage, the media provider and scanner stand-ins,
 * photos on the card.
 */
public final class Device {

    private Device() {
    }

    /** Mounts the external storage; call before the application starts. */
    public static File mount() {
        // Set before the application starts, so storage already reads as mounted when it looks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory();
    }

    /** Registers the media provider and scanner stand-ins (this starts the application). */
    public static void start() {
        // "media" is the MediaStore authority, so the app's media queries reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // With a scheme set, the filter only matches MEDIA_MOUNTED intents that carry a file: URI.
        filter.addDataScheme("file");
        RuntimeEnvironment.getApplication().registerReceiver(new MediaScanner(), filter);
    }

    /** The account the stand-in server holds; its browser is signed in with it. */
    public static final String USER = "alice";
    public static final String PASSWORD = "alice-secret";

    /**
     * Starts the stand-in server (once) with the consumers that res/raw/welratro names and the
     * account above; call after start().
     */
    public static void startServer() {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        // Each of these services is registered by its consumer key and secret from the app's
        // properties.
        for (String service : new String[] {"twitter", "flickr", "foursquare", "photobucket"}) {
            StandInServer.addConsumer(app.getProperty(service + ".consumer.key"), app.getProperty(service + ".consumer.secret"));
        }
        // This one is registered by its application id alone, with an empty secret.
        StandInServer.addConsumer(app.getProperty("facebook.application.id"), "");
        StandInServer.addAccount(USER, PASSWORD);
        StandInServer.start();
    }

    /** Writes a small real JPEG at external storage/folder/name. */
    public static File photo(String folder, String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // A 160x120 bitmap in one solid colour, compressed at quality 90, keeps the file small but
        // decodable.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds, letting background threads work. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The wait is limited to 20 seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idleFor advances the looper's clock by 20 ms, so delayed posts run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            // The real sleep gives background threads time to finish before the next check.
            Thread.sleep(20);
        }
    }
}
