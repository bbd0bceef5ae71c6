/*
 * Runs each photo-site share (Facebook, Twitter, Flickr, Photobucket, Picasa) from the Sharing
 * screen against a local server started in setup, driving the sign-in and caption dialogs through
 * Browser helpers. Setup selects two freshly created photos in ApplicationController.
 * assertSharedAs checks a successful share: the activity finishes, exactly two uploads equal the
 * watermarked copies in the temp folder, and the selection is emptied. Share counters in
 * preferences are checked per site. Other tests cover revoked tokens, an unreachable server, the
 * thread Picasa signs in on, and Picasa's sign-out.
 */
package com.welratro.free.activities;

import static com.welratro.free.Browser.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.welratro.free.Browser;
import com.welratro.free.Device;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.sharing.PicasaSharing;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** The Sharing screen's photo-site jobs against the stand-in server (e-mail and MMS: SharingTest). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SharingSitesTest {

    /**
     * The two selected photos; their names also name the watermarked copies that copy() reads
     * back.
     */
    private File beach;
    private File dunes;
    private Sharing sharing;

    @Before
    public void openSharingWithTwoPhotosSelected() throws Exception {
        // Selection and paid flag are static in ApplicationController, so they are reset first or
        // an earlier test's values would carry over.
        ApplicationController.resetSelectedImages();
        ApplicationController.setPaid(false);
        Device.mount();
        beach = Device.photo("Welratro", "beach.jpg");
        dunes = Device.photo("Welratro", "dunes.jpg");
        // Order matters: photos exist before Device.start, and the server runs before Sharing is
        // built and starts uploading.
        Device.start();
        Device.startServer();
        ApplicationController.setSelectedImages(new ArrayList<String>(List.of(beach.getPath(), dunes.getPath())));
        sharing = Robolectric.buildActivity(Sharing.class).setup().get();
    }

    private void click(int button) {
        sharing.findViewById(button).performClick();
    }

    /** The watermarked copy of a photo that sharing made. */
    private static byte[] copy(File photo) throws Exception {
        // Copies are looked up by file name under .welratro_temp on external storage; they must
        // differ from the original bytes, showing sharing altered the photo.
        File copy = new File(Environment.getExternalStorageDirectory(), ".welratro_temp/" + photo.getName());
        byte[] data = Files.readAllBytes(copy.toPath());
        assertFalse(Arrays.equals(Files.readAllBytes(photo.toPath()), data));
        return data;
    }

    /** Both watermarked copies are among the uploads; Sharing cleared the selection and finished. */
    private void assertSharedAs(List<byte[]> uploads) throws Exception {
        // Waiting for finish first means every upload is done before counting; each of the two
        // copies must match one upload byte for byte.
        Device.idleUntil(sharing::isFinishing);
        assertEquals(2, uploads.size());
        for (File photo : new File[] {beach, dunes}) {
            byte[] copy = copy(photo);
            assertTrue(uploads.stream().anyMatch(upload -> Arrays.equals(upload, copy)));
        }
        assertTrue(ApplicationController.getSelectedImages().isEmpty());
    }

    @Test
    public void facebookSignsInThenUploadsTheWatermarkedPhotosWithTheCaption() throws Exception {
        click(R.id.shareByFacebook);
        // yes accepts the sign-in prompt; Twitter and Flickr also need approve, and Photobucket
        // and Picasa a user and password login, before the caption is entered.
        Browser.yes();
        Browser.caption("Facebook beach day");

        assertSharedAs(waitForUploads("facebook/alice", "Facebook beach day"));
        assertEquals("alice", prefs().getString("facebook_user_name", ""));
        assertEquals(2, prefs().getInt("sharedOnFacebook", 0));
    }

    @Test
    public void twitterSignsInThenPostsTheWatermarkedPhotosWithTheMessage() throws Exception {
        click(R.id.shareByTwitter);
        Browser.yes();
        Browser.approve();
        Browser.caption("Twitter beach day");

        assertSharedAs(waitForUploads("twitter/alice", "Twitter beach day"));
        assertEquals(2, prefs().getInt("sharedOnTwitter", 0));
    }

    @Test
    public void flickrSignsInThenUploadsTheWatermarkedPhotosWithTheCaption() throws Exception {
        click(R.id.shareByFlickr);
        Browser.yes();
        Browser.approve();
        Browser.caption("Flickr beach day");

        assertSharedAs(waitForUploads("flickr/alice", "Flickr beach day"));
        assertEquals(2, prefs().getInt("sharedOnFlickr", 0));
    }

    @Test
    public void photobucketSignsInThenUploadsTheWatermarkedPhotosWithTheCaption() throws Exception {
        click(R.id.shareByPhotobucket);
        Browser.yes();
        Browser.login(Device.USER, Device.PASSWORD);
        Browser.caption("Photobucket beach day");

        Device.idleUntil(sharing::isFinishing);
        List<byte[]> uploads = new ArrayList<byte[]>();
        // Each stored upload has a sidecar of the same name plus .properties; only sidecars whose
        // title equals the caption count, and the photo bytes come from the path with that suffix
        // removed.
        for (File meta : Browser.stored("photobucket/alice").listFiles((dir, name) -> name.endsWith(".properties"))) {
            if (load(meta).getProperty("title").equals("Photobucket beach day")) {
                uploads.add(Files.readAllBytes(new File(meta.getPath().replace(".properties", "")).toPath()));
            }
        }
        assertSharedAs(uploads);
        assertEquals(2, prefs().getInt("sharedOnPhotobucket", 0));
    }

    @Test
    public void picasaSignsInThenUploadsTheWatermarkedPhotosWithTheCaptionIntoOneAlbum() throws Exception {
        click(R.id.shareByPicassa);
        Browser.yes();
        Browser.login(Device.USER, Device.PASSWORD);
        Browser.caption("Picasa beach day");

        Device.idleUntil(sharing::isFinishing);
        assertSharedAs(picasaUploads("Picasa beach day"));
        // The latest dialog is the progress dialog, whose final message must read two of two
        // uploaded, in the exact spacing shown.
        assertEquals("Uploaded  2 / 2", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(2, prefs().getInt("sharedOnPicasa", 0));

        // A second share of one photo reuses the stored sign-in, so no login is driven; the server
        // must still hold a single album with the title below, so the second upload goes into the
        // existing album.
        ApplicationController.setSelectedImages(new ArrayList<String>(List.of(beach.getPath())));
        Sharing again = Robolectric.buildActivity(Sharing.class).setup().get();
        again.findViewById(R.id.shareByPicassa).performClick();
        Browser.caption("Picasa dunes day");
        Device.idleUntil(again::isFinishing);
        assertEquals(1, picasaUploads("Picasa dunes day").size());
        File[] albums = Browser.stored("picasa/alice").listFiles();
        assertEquals(1, albums.length);
        assertEquals("Welratro Photo Privacy Editor Photos", load(new File(albums[0], "album.properties")).getProperty("title"));
    }

    @Test
    public void picasaSignsInForTheUploadOffTheUiThread() throws Exception {
        // Storing the Picasa credentials first skips the login dialog, leaving the upload's own
        // sign-in as the only ClientLogin request.
        prefs().edit().putString("picasaemail", Device.USER).putString("picasapass", Device.PASSWORD).commit();
        List<Thread> logins = new ArrayList<Thread>();
        ProxySelector direct = ProxySelector.getDefault();
        // URL connections consult the default ProxySelector on the thread that opens them, so
        // recording the thread for /ClientLogin paths shows where sign-in ran; NO_PROXY keeps
        // every connection direct.
        ProxySelector.setDefault(new ProxySelector() { // sees each connection on the thread that opens it
            public List<Proxy> select(URI uri) {
                if (uri.getPath().endsWith("/ClientLogin")) {
                    logins.add(Thread.currentThread());
                }
                return List.of(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            click(R.id.shareByPicassa);
            Browser.caption("Picasa evening");
            Device.idleUntil(sharing::isFinishing);
        } finally {
            // Restored in finally so a failing share cannot leave the recording selector installed
            // for later tests.
            ProxySelector.setDefault(direct);
        }
        assertEquals(1, logins.size());
        // Exactly one sign-in, and it did not run on the main looper's thread.
        assertFalse(logins.contains(Looper.getMainLooper().getThread()));
    }

    @Test
    public void picasaAsksForTheLoginAgainAfterSigningOut() throws Exception {
        prefs().edit().putString("picasaemail", Device.USER).putString("picasapass", Device.PASSWORD).commit();
        // Built directly with an empty photo list, since only sign-in behaviour is exercised.
        PicasaSharing picasa = new PicasaSharing(sharing, new ArrayList<String>());

        // After signOut, authorize must show the login dialog again, found by its username field,
        // even though credentials were stored above.
        picasa.signOut();
        picasa.authorize(new Handler(Looper.getMainLooper()));

        assertNotNull(Browser.alert().findViewById(R.id.username_edit));
    }

    @Test
    public void uploadsTheServerRefusesAreCountedAndReported() throws Exception {
        // With revoked tokens the server refuses both uploads; the app counts the two failures and
        // reports them in one alert.
        prefs().edit().putString("twitter_access_token", "revoked").putString("twitter_access_token_secret", "revoked").commit();

        click(R.id.shareByTwitter);
        Browser.caption("Refused beach day");
        // Waits for an alert that carries a message, which is the failure report, not just for any
        // dialog.
        Device.idleUntil(() -> Browser.showing(AlertDialog.class) != null
                && shadowOf(Browser.showing(AlertDialog.class)).getMessage() != null);

        AlertDialog report = Browser.alert();
        assertTrue(shadowOf(report).getMessage().toString().startsWith("2 images were failed to upload"));
        // The share counter stays 0 and nothing is stored; pressing OK then finishes Sharing and
        // clears the selection.
        assertEquals(0, prefs().getInt("sharedOnTwitter", 0));
        assertTrue(Browser.uploads("twitter/alice", "Refused beach day").isEmpty());
        Browser.press(report, AlertDialog.BUTTON_POSITIVE);
        assertTrue(sharing.isFinishing());
        assertTrue(ApplicationController.getSelectedImages().isEmpty());
    }

    @Test
    public void aFacebookUploadTheServerRefusesIsReported() throws Exception {
        // Facebook's refusal shows the server's message as is and, unlike the Twitter case, keeps
        // Sharing open.
        prefs().edit().putString("facebook_access_token", "revoked").commit();

        click(R.id.shareByFacebook);
        Browser.caption("Refused facebook day");
        AlertDialog report = Browser.alert();

        assertEquals("Invalid access token", shadowOf(report).getMessage().toString());
        assertEquals(0, prefs().getInt("sharedOnFacebook", 0));
        assertFalse(sharing.isFinishing());

        // After dismissing, the e-mail share asks to select photos, so the failed Facebook attempt
        // left the selection empty.
        Browser.press(report, AlertDialog.BUTTON_POSITIVE);
        click(R.id.shareByEmail);
        assertEquals("Select photos to share", shadowOf(Browser.alert()).getMessage().toString());
    }

    @Test
    public void aFacebookUploadThatCannotReachTheServerIsReported() throws Exception {
        prefs().edit().putString("facebook_access_token", "any").commit();
        // Port 0 picks a free port and closing it leaves nothing listening, so requests there are
        // refused; the standin.url property points the app's requests at that port.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("standin.url", "http://localhost:" + closed.getLocalPort());
        try {
            click(R.id.shareByFacebook);
            Browser.caption("Unreachable facebook day");
            assertEquals("Input/Output Error while processing images !", shadowOf(Browser.alert()).getMessage().toString());
        } finally {
            // Cleared in finally so later tests reach the running server again.
            System.clearProperty("standin.url");
        }
    }

    /**
     * Reads one of the properties files the server writes next to stored photos and albums.
     */
    private static Properties load(File file) throws Exception {
        Properties properties = new Properties();
        properties.load(Files.newInputStream(file.toPath()));
        return properties;
    }

    /** The photos stored in the Picasa albums with the caption as their summary. */
    private static List<byte[]> picasaUploads(String caption) throws Exception {
        List<byte[]> uploads = new ArrayList<byte[]>();
        // Each album is a folder; the pattern keeps only numbered sidecars, so album.properties is
        // skipped, and each matching photo is the .jpg with the same number.
        for (File album : Browser.stored("picasa/alice").listFiles()) {
            for (File meta : album.listFiles((dir, name) -> name.matches("[0-9]+\\.properties"))) {
                if (load(meta).getProperty("summary").equals(caption)) {
                    uploads.add(Files.readAllBytes(new File(meta.getPath().replace(".properties", ".jpg")).toPath()));
                }
            }
        }
        return uploads;
    }

    /** Waits until both photos with the text are stored in the server folder. */
    private static List<byte[]> waitForUploads(String folder, String text) throws Exception {
        // Uploads finish asynchronously, so this polls until both appear; checked exceptions from
        // Browser.uploads become AssertionError because the lambda cannot throw them, and the
        // final listing is returned.
        Device.idleUntil(() -> {
            try {
                return Browser.uploads(folder, text).size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return Browser.uploads(folder, text);
    }
}
