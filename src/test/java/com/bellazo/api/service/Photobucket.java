package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;
import com.welratro.free.Device;
import com.welratro.free.application.ApplicationController;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

/**
 * The library as a caller uses it (PhotobucketService with the app's consumer) against the
 * stand-in server and its account Device.USER.
 */
final class Photobucket {

    private Photobucket() {
    }

    /** Starts the application and the stand-in server; call from each test's setup. */
    static void start() {
        // Order matters: storage is mounted before the application starts, and the server starts
        // last.
        Device.mount();
        Device.start();
        Device.startServer();
    }

    static String property(String key) {
        return ((ApplicationController) RuntimeEnvironment.getApplication()).getProperty(key);
    }

    static PhotobucketService service() {
        // A new service for each call, so no state carries over between requests.
        return new PhotobucketService(property("photobucket.consumer.key"), property("photobucket.consumer.secret"));
    }

    static User login() throws APIException {
        User user = new User();
        user.setUsername(Device.USER);
        user.setPassword(Device.PASSWORD);
        service().execute(new DirectLoginStrategy(user));
        return user;
    }

    /** An album name no other test uses. */
    static String unique(String prefix) {
        // For example, unique("Trip") gives "Trip" followed by the nanoTime digits.
        return prefix + System.nanoTime();
    }

    static Album album(String path) {
        Album album = new Album();
        album.setPath(path);
        return album;
    }

    /** Creates album name below parentPath; returns the new album's path. */
    static String createAlbum(User user, String parentPath, String name) throws APIException {
        AlbumCreateStrategy create = new AlbumCreateStrategy(user, album(parentPath));
        create.setNewAlbumName(name);
        service().execute(create);
        // The path comes from the server's reply, so tests use it rather than building it
        // themselves.
        return create.getAlbum().getPath();
    }

    /** The album at path as the server holds it, with all its media. */
    static Album get(User user, String path) throws APIException {
        AlbumStrategy get = new AlbumStrategy(user, album(path));
        // ALL lists every media type, not only the default selection.
        get.setMediaType(AlbumStrategy.MediaType.ALL);
        service().execute(get);
        return get.getAlbum();
    }

    /** Uploads a new photo with the library's UploadMediaStrategy. */
    static Media upload(User user, String albumPath, String title) throws Exception {
        // Every upload rewrites pb/photo.jpg and sends that same small JPEG.
        UploadMediaStrategy upload = new UploadMediaStrategy(user, album(albumPath), Device.photo("pb", "photo.jpg"));
        upload.setTitle(title);
        service().execute(upload);
        return upload.getMedia();
    }

    /** The server's storage of user (its on-disk layout). */
    static File stored(String user) {
        // The same default folder as Browser.stored, under standin.dir or the temp directory.
        return new File(System.getProperty("standin.dir", System.getProperty("java.io.tmpdir") + "/welratro-standin"), "photobucket/" + user);
    }
}
