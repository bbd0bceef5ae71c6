package com.welratro.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;

import com.welratro.free.application.ApplicationController;
import com.welratro.free.sharing.SharingAuthenticationDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user's side of the sign-in and share dialogs (and of the browser that opens an authorize
 * page), and what the stand-in server stored.
 */
public final class Browser {

    private Browser() {
    }

    /** The showing dialog of the type given, the latest shown first; null when none shows. */
    public static <T extends Dialog> T showing(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks backwards so the most recently shown dialog wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // ProgressDialog is an AlertDialog subclass, so it is skipped or it would be taken for
            // the question being waited on.
            if (type.isInstance(dialog) && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    /** Waits for an alert (question, caption or login) and returns it. */
    public static AlertDialog alert() throws InterruptedException {
        Device.idleUntil(() -> showing(AlertDialog.class) != null);
        // Looked up again because idleUntil only waits and returns nothing.
        return showing(AlertDialog.class);
    }

    /** Presses a button of the dialog. */
    public static void press(AlertDialog dialog, int which) throws InterruptedException {
        dialog.getButton(which).performClick();
        // Waiting for the dialog to close keeps the next alert() from finding this same dialog.
        Device.idleUntil(() -> !dialog.isShowing());
    }

    /** Answers yes (Ok) to the alert now showing. */
    public static void yes() throws InterruptedException {
        press(alert(), AlertDialog.BUTTON_POSITIVE);
    }

    /** Types the caption into the caption dialog and presses Ok. */
    public static void caption(String text) throws InterruptedException {
        AlertDialog dialog = alert();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Fills in the user name and password of the login dialog and presses Ok. */
    public static void login(String user, String password) throws InterruptedException {
        AlertDialog dialog = alert();
        ((EditText) dialog.findViewById(R.id.username_edit)).setText(user);
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Opens the authorize page the sign-in dialog shows, as the user's browser would, then presses Done. */
    public static void approve() throws Exception {
        Dialog dialog = showing(SharingAuthenticationDialog.class);
        WebView page = (WebView) dialog.findViewById(R.id.sharing_dialog_webview);
        // The shadow WebView only records the URL it was given, so the page is fetched directly.
        // The account must already be signed in there for this to return 200.
        HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        Assert.assertEquals(200, browser.getResponseCode());
        browser.disconnect();
        done();
    }

    /** Presses Done in the sign-in dialog. */
    public static void done() throws InterruptedException {
        Dialog dialog = showing(SharingAuthenticationDialog.class);
        dialog.findViewById(R.id.sharing_dialog_okbtn).performClick();
        Device.idleUntil(() -> !dialog.isShowing());
    }

    /** The app's preferences. */
    public static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(ApplicationController.getPreferencesFileName(), 0);
    }

    /** A file or folder of the stand-in server's storage. */
    public static File stored(String path) {
        // Must match the folder the server writes to; Photobucket.stored uses the same default.
        return new File(System.getProperty("standin.dir", System.getProperty("java.io.tmpdir") + "/welratro-standin"), path);
    }

    /** The photos stored in the server folder with a text (message, caption) equal to text. */
    public static List<byte[]> uploads(String folder, String text) throws Exception {
        List<byte[]> photos = new ArrayList<byte[]>();
        File[] files = stored(folder).listFiles();
        // listFiles gives null for a missing folder, which here yields an empty list.
        for (File file : files != null ? files : new File[0]) {
            // The photo is the .jpg with the same base name, so 3.txt pairs with 3.jpg.
            File photo = new File(file.getPath().replace(".txt", ".jpg"));
            // the server writes the text first, then the photo
            if (file.getName().endsWith(".txt") && photo.exists()
                    && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).equals(text)) {
                // Only an exact match of the text, read as UTF-8, counts; a photo with no text
                // file is never returned.
                photos.add(Files.readAllBytes(photo.toPath()));
            }
        }
        return photos;
    }

    /** The server's "started" metric summed over every device's totals. */
    public static long metricsStarted() throws Exception {
        long sum = 0;
        File[] files = stored("metrics").listFiles();
        for (File file : files != null ? files : new File[0]) {
            Properties totals = new Properties();
            totals.load(Files.newInputStream(file.toPath()));
            // A device file without "started" adds 0.
            sum += Long.parseLong(totals.getProperty("started", "0"));
        }
        return sum;
    }
}
