package com.welratro.free.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welratro.free.application.ApplicationController;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Keeps usage counters in memory and mirrors each one in SharedPreferences under a key of the same
 * name. Every increment is written at once, so counts survive a process restart. They are sent
 * through getURL/postUpdate and zeroed only after the server replies "1".
 */
public class UsageMetrics {

    // Used for debugging purposes
    static final String TAG = "UsageMetricsService";

    /**
     * Identifier of the device sent with the statistics.
     */
    String UUID = "";


    /**
     * Number of times the application was opened/started.
     */
    int started = 0;


    /**
     * The total time that was spent in reducing photos
     */
    long duration = 0;

    /**
     * The number of photos that were added.
     */
    int added = 0;

    /**
     * The number of photos that were processed
     */
    int processed = 0;

    /**
     * The number of hidden photos that were removed
     */
    int removedHidden = 0;

    /**
     * The number of photos which had GPS data that were removed
     */
    int removedGPS = 0;

    /**
     * The number of photos whose thumbnail were updated.
     */
    int removedThumb = 0;

    /**
     * The number of photos whose dates were removed.
     */
    int removedDate = 0;

    /**
     * The number of photos whose titles were changed.
     */
    int removedTitle = 0;

    /**
     * The number of photos whose 'taken on' were changed.
     */
    int removedTaken = 0;


    int sharedOnFacebook = 0;

    int sharedOnFlickr = 0;

    int sharedOnTwitter = 0;

    int sharedOnPicasa = 0;

    int sharedOnPhotobucket = 0;

    int sharedOnEmail = 0;

    int sharedOnFourSquare = 0;

    /**
    * Handle to Shared Preferences
    */
    SharedPreferences preferences = null;


    /**
     * Handle to application controller
     */
    ApplicationController applicationController = null;

    /**
     * Client to run GET requests.
     */
    DefaultHttpClient httpClient;


    /**
     * Missing preference keys load as 0, so a first run starts with all counters at zero.
     * getDeviceId can return null, and string concatenation then puts the text "null" into the log
     * and the URL.
     */
    public UsageMetrics(Context context) {
        // Get Handle to application
        applicationController = (ApplicationController) context.getApplicationContext();

        // Get Handle to SharedPreferences
        preferences = context.getSharedPreferences(ApplicationController.getPreferencesFileName(), Context.MODE_PRIVATE);

        // Device ID
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        UUID = tm.getDeviceId();
        Log.v(TAG, "UUID = " + UUID);

        // Load All Counts
        started = preferences.getInt("started", 0);
        // Duration is milliseconds in a long, saved with putLong. It must be read with getLong,
        // because reading a long key with getInt throws ClassCastException.
        duration = preferences.getLong("duration", 0);

        added = preferences.getInt("added", 0);
        processed = preferences.getInt("processed", 0);
        removedHidden = preferences.getInt("removedHidden", 0);
        removedGPS = preferences.getInt("removedGPS", 0);
        removedThumb = preferences.getInt("removedThumb", 0);
        removedDate = preferences.getInt("removedDate", 0);
        removedTitle = preferences.getInt("removedTitle", 0);
        removedTaken = preferences.getInt("removedTaken", 0);

        sharedOnFacebook = preferences.getInt("sharedOnFacebook", 0);
        sharedOnFlickr = preferences.getInt("sharedOnFlickr", 0);
        sharedOnTwitter = preferences.getInt("sharedOnTwitter", 0);
        sharedOnPicasa = preferences.getInt("sharedOnPicasa", 0);
        sharedOnPhotobucket = preferences.getInt("sharedOnPhotobucket", 0);
        sharedOnEmail = preferences.getInt("sharedOnEmail", 0);
        sharedOnFourSquare = preferences.getInt("sharedOnFourSquare", 0);

        // Get Http Client
        httpClient = new DefaultHttpClient();
    }


    /**
     * commit writes synchronously and persists only this one key on each call.
     */
    private void saveInSharedPreferences(String param, int amount) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(param, amount);
        editor.commit();
    }

    /**
     * Java picks the overload from the static type, so an int argument goes to putInt and a long
     * argument goes to putLong.
     */
    private void saveInSharedPreferences(String param, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(param, value);
        editor.commit();
    }


    /**
     * Adds the time since the last stored "startedAt" to the duration. When "startedAt" was never
     * stored, previousTime is now, so nothing is added.
     * incrementDurationBy then moves "startedAt" to now, so each stretch of time is counted once.
     */
    public void persistDuration() {
        // Save how much time was spent ?
        long timeNow = System.currentTimeMillis();

        // Time at which the duration was last persisted
        long previousTime = preferences.getLong("startedAt", timeNow);

        // So get the difference in time?
        long difference = timeNow - previousTime;

        // Add this difference to total duration?
        incrementDurationBy(difference);
    }


    /**
     * Sets the UUID
     */
    public void setUUID(String uuid) {
        // Replaces the device id for later URLs only. It is not saved, so a new instance reads the
        // device id again.
        UUID = uuid;
    }


    /**
     * Used to increment the counter for number of times application was started by the user.
     */
    public void incrementStartedBy(int amount) {
        // Counters are plain ints with no bounds check. A negative amount lowers the count.
        started += amount;
        saveInSharedPreferences("started", started);

        // Printed to standard output as well as written to the log.
        System.out.println("Started ###### of Times:: " + started);
    }


    /**
     * Increments the amount of time spent while reducing photos.
     */
    public void incrementDurationBy(long amount) {
        // Simply add the new duration that was provided
        duration += amount;

        // Persist the duration (Will be deleted once uploaded)
        saveInSharedPreferences("duration", duration);

        // Persist the timestamp (Will be persisted beyond)
        saveInSharedPreferences("startedAt", System.currentTimeMillis());
    }


    /**
     * Increments the amount of Photos that were added.
     */
    public void incrementAddedBy(int amount) {
        // Add the new count to existing count
        added += amount;

        // Store new count for safe keeping!
        Log.v(TAG, "added photo " + added);
        // The value is saved after logging, so the log line shows the new total even if the commit
        // fails.
        saveInSharedPreferences("added", added);

    }


    /**
     * Increment the amount of Photos that were processed.
     */
    public void incrementProcessedBy(int amount) {
        // Add the new count to existing count
        processed += amount;

        // Store new count for future
        saveInSharedPreferences("processed", processed);
    }


    /**
     * Increment the amount of Photos had hidden photos.
     */
    public void incrementRemovedHiddenBy(int amount) {
        removedHidden += amount;
        saveInSharedPreferences("removedHidden", removedHidden);
    }


    /**
     * Increment the amount of Photos that had GPS data in them.
     */
    public void incrementRemovedGPSBy(int amount) {
        removedGPS += amount;
        saveInSharedPreferences("removedGPS", removedGPS);
    }


    /**
     * Increments the amount of photos whose thumbnails were removed.
     */
    public void incrementRemovedThumbBy(int amount) {
        removedThumb += amount;
        saveInSharedPreferences("removedThumb", removedThumb);

    }


    /**
     * Increments the amount of photos whose dates were removed.
     */
    public void incrementRemovedDateBy(int amount) {
        removedDate += amount;
        saveInSharedPreferences("removedDate", removedDate);

    }


    /**
     * Increments the amount of photos whose title were changed.
     */
    public void incrementRemovedTitleBy(int amount) {
        removedTitle += amount;
        saveInSharedPreferences("removedTitle", removedTitle);
    }


    /**
     * Increments the amount of photos whose taken on were changed.
     */
    public void incrementRemovedTakenBy(int amount) {
        removedTaken += amount;
        saveInSharedPreferences("removedTaken", removedTaken);
    }


    public void incrementSharedOnFacebookBy(int amount) {
        // Each share counter follows the same rule: update the field, then commit under its
        // matching key.
        sharedOnFacebook += amount;
        saveInSharedPreferences("sharedOnFacebook", sharedOnFacebook);
    }


    public void incrementSharedOnFlickrBy(int amount) {
        sharedOnFlickr += amount;
        saveInSharedPreferences("sharedOnFlickr", sharedOnFlickr);
    }

    public void incrementSharedOnTwitterBy(int amount) {
        sharedOnTwitter += amount;
        saveInSharedPreferences("sharedOnTwitter", sharedOnTwitter);
    }


    public void incrementSharedOnPicasaBy(int amount) {
        sharedOnPicasa += amount;
        saveInSharedPreferences("sharedOnPicasa", sharedOnPicasa);
    }


    public void incrementSharedOnPhotoBucketBy(int amount) {
        // The key uses a lowercase "b", matching the field name rather than the method name.
        sharedOnPhotobucket += amount;
        saveInSharedPreferences("sharedOnPhotobucket", sharedOnPhotobucket);
    }


    public void incrementSharedOnEmailBy(int amount) {
        sharedOnEmail += amount;
        saveInSharedPreferences("sharedOnEmail", sharedOnEmail);
    }

    public void incrementSharedOnFourSquareBy(int amount) {
        sharedOnFourSquare += amount;
        saveInSharedPreferences("sharedOnFourSquare", sharedOnFourSquare);
    }


    /**
     * Resets all statistics to default
     */
    public void resetAll() {
        // Resets all counters
        started = 0;
        added = 0;
        // "startedAt" is not cleared. After a reset, the next persistDuration measures from the
        // last persisted timestamp, not from the reset.
        duration = 0;
        processed = 0;
        removedHidden = 0;
        removedGPS = 0;
        removedThumb = 0;
        removedDate = 0;
        removedTitle = 0;
        removedTaken = 0;

        sharedOnFacebook = 0;
        sharedOnFlickr = 0;
        sharedOnTwitter = 0;
        sharedOnPicasa = 0;
        sharedOnPhotobucket = 0;
        sharedOnEmail = 0;
        sharedOnFourSquare = 0;

        // Reset shared preferences
        // Store the Stats.
        SharedPreferences.Editor editor = preferences.edit();
        // All keys are put on one editor and saved by a single commit, so the stored values change
        // together with the fields.
        editor.putInt("started", this.started);
        editor.putLong("duration", this.duration);

        editor.putInt("added", this.added);
        editor.putInt("processed", this.processed);
        editor.putInt("removedHidden", this.removedHidden);
        editor.putInt("removedGPS", this.removedGPS);
        editor.putInt("removedThumb", this.removedThumb);
        editor.putInt("removedDate", this.removedDate);
        editor.putInt("removedTitle", this.removedTitle);
        editor.putInt("removedTaken", this.removedTaken);

        editor.putInt("sharedOnFacebook", sharedOnFacebook);
        editor.putInt("sharedOnFlickr", sharedOnFlickr);
        editor.putInt("sharedOnTwitter", sharedOnTwitter);
        editor.putInt("sharedOnPicasa", sharedOnPicasa);
        editor.putInt("sharedOnPhotobucket", sharedOnPhotobucket);
        editor.putInt("sharedOnEmail", sharedOnEmail);
        editor.putInt("sharedOnFourSquare", sharedOnFourSquare);

        editor.commit();
    }


    /**
     * Returns the URL to post data
     */
    public String getURL() {
        // Parameters are appended straight after the configured server value, so that value must
        // already end with '?' or '&'.
        StringBuffer url = new StringBuffer();

        // Calculate duration here?
        persistDuration();

        // Start with server
        url.append(applicationController.getProperty("welratro.usagemetrics.url"));

        // Session parameters (duration in minutes)
        url.append("uuid=").append(UUID).append("&");
        // The "started" count is sent as stored, with no conversion.
        url.append("started=").append(started).append("&");
        // Converts milliseconds to whole minutes with integer division. For example, 150000 ms
        // becomes 2. The dropped remainder stays in the stored duration until a reset.
        url.append("duration=").append((duration / 1000) / 60).append("&");

        // Add the params
        url.append("added=").append(added).append("&");
        url.append("processed=").append(processed).append("&");
        url.append("r_hidden=").append(removedHidden).append("&");
        url.append("r_gps=").append(removedGPS).append("&");
        // The thumbnail count is sent under the name "r_mark".
        url.append("r_mark=").append(removedThumb).append("&");
        url.append("r_date=").append(removedDate).append("&");
        url.append("r_title=").append(removedTitle).append("&");
        url.append("r_taken=").append(removedTaken).append("&");

        // Share
        url.append("s_facebook=").append(sharedOnFacebook).append("&");
        url.append("s_flickr=").append(sharedOnFlickr).append("&");
        url.append("s_twitter=").append(sharedOnTwitter).append("&");
        url.append("s_picasa=").append(sharedOnPicasa).append("&");
        url.append("s_photob=").append(sharedOnPhotobucket).append("&");
        url.append("s_email=").append(sharedOnEmail).append("&");
        // The last parameter has no trailing '&', unlike the ones before it.
        url.append("s_fs=").append(sharedOnFourSquare);

        return url.toString();
    }


    /**
     * Sends the collected statistics to the server and resets them once the server acknowledges.
     */
    public void postUpdate() {
        // Don't proceed if the user has do not check this option
        if (preferences.getBoolean("usagemetrics", true) == true) {

            // create a get method to execute
            HttpGet usageMetricsMethod = new HttpGet(getURL());

            // On a protocol or I/O failure, the stack trace is printed and the counters are left
            // as they are. The next upload then sends the same cumulative totals.
            try {

                // Calling getURL here runs persistDuration a second time. This moves "startedAt"
                // forward, and the logged URL can show a slightly larger duration than the one
                // requested.
                Log.d(TAG, "Posting Update = " + getURL());

                HttpResponse response = httpClient.execute(usageMetricsMethod);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                // If the response is of ok status?
                if (statusCode == HttpStatus.SC_OK) {
                    // Read the response
                    // Read input stream?
                    InputStream is = response.getEntity().getContent();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // 20 is only the starting capacity, and the buffer grows as the body is
                    // appended.
                    ByteArrayBuffer baf = new ByteArrayBuffer(20);

                    int current = 0;

                    // Go till the End of File?
                    while ((current = bis.read()) != -1) {
                        // Reads one byte at a time. The BufferedInputStream keeps each read from
                        // going to the network stream.
                        baf.append((byte) current);
                    }

                    // Log server response?
                    String responseString = new String(baf.toByteArray());

                    // Close Streams?
                    is.close();
                    // The reply is trimmed before the check, so "1" followed by a newline also
                    // resets. Any other reply, or a status other than 200, keeps the counters.
                    bis.close();

                    // If the response is 1, then reset all
                    if (responseString.trim().equals("1")) {
                        // Reset all
                        resetAll();
                    }

                    // Log that?
                    Log.v(TAG, "Server Response = " + responseString);
                }
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
