/*
 * Tests the strategies that change one stored photo: move with rename, new title, new description,
 * delete, and upload progress. Setup signs in and creates a fresh album. Each test uploads into
 * that album, runs one strategy, then reads the album back from the server or checks the server's
 * files. The last test feeds a hand-written response straight to deserialize, so it needs no
 * server reply.
 */
package com.bellazo.api.service;

import static com.bellazo.api.service.Photobucket.album;
import static com.bellazo.api.service.Photobucket.createAlbum;
import static com.bellazo.api.service.Photobucket.get;
import static com.bellazo.api.service.Photobucket.service;
import static com.bellazo.api.service.Photobucket.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bellazo.api.rest.RESTfulResponse;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;
import com.welratro.free.Device;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Move, retitle, describe and delete stored media, and the progress of an upload. */
@RunWith(RobolectricTestRunner.class)
public class MediaStrategiesTest {

    private User user;
    private String path;

    @Before
    public void signIn() throws Exception {
        Photobucket.start();
        user = Photobucket.login();
        // A unique album per test keeps photo counts and media order independent of other tests.
        path = createAlbum(user, "/", Photobucket.unique("Media"));
    }

    @Test
    public void moveRenamesTheMediaIntoTheOtherAlbum() throws Exception {
        String to = createAlbum(user, "/", Photobucket.unique("To"));
        Media photo = upload(user, path, "Dog");

        MoveMediaStrategy move = new MoveMediaStrategy(user, photo);
        move.setNewName("rex.jpg");
        move.setDestinationAlbum(album(to));
        service().execute(move);

        // The strategy updates the name of the Media object passed in, as well as the name on the
        // server.
        assertEquals("rex.jpg", photo.getName());
        // The source album ends up empty, which shows the move is not a copy.
        assertEquals(0, get(user, path).getPhotoCount());
        Media moved = get(user, to).getMedia().get(0);
        assertEquals("rex.jpg", moved.getName());
        // The browse URL and title survive the move; only the name and the album change.
        assertEquals(photo.getBrowseUrl(), moved.getBrowseUrl());
        assertEquals("Dog", moved.getTitle());
    }

    @Test
    public void newTitleIsStored() throws Exception {
        Media photo = upload(user, path, "Old title");

        // The new title is set on the Media object, and the strategy takes it from there.
        photo.setTitle("New title");
        service().execute(new MediaSetTitleStrategy(user, photo));

        assertEquals("New title", get(user, path).getMedia().get(0).getTitle());
    }

    @Test
    public void newDescriptionIsStored() throws Exception {
        Media photo = upload(user, path, "Cat");

        photo.setDescription("Asleep on the sofa");
        service().execute(new MediaSetDescriptionStrategy(user, photo));

        Media stored = get(user, path).getMedia().get(0);
        assertEquals("Asleep on the sofa", stored.getDescription());
        // Setting the description leaves the title untouched.
        assertEquals("Cat", stored.getTitle());
    }

    @Test
    public void deletedMediaIsGoneFromItsAlbum() throws Exception {
        Media photo = upload(user, path, "Blurred");
        // A second photo shows that delete removes only the one it is given.
        upload(user, path, "Sharp");

        service().execute(new DeleteMediaStrategy(user, photo));

        Album album = get(user, path);
        assertEquals(1, album.getPhotoCount());
        assertEquals("Sharp", album.getMedia().get(0).getTitle());
        // Stored files are named by the media's name inside the album's directory.
        assertFalse(new File(Photobucket.stored(Device.USER), path + "/" + photo.getName()).exists());
    }

    @Test
    public void uploadProgressReportsTheStoredUploadComplete() throws Exception {
        Media photo = upload(user, path, "Sunset");
        Properties stored = new Properties();
        // The server keeps a properties file beside each stored photo. Its id entry is the upload
        // id that the progress strategy asks about.
        try (FileInputStream in = new FileInputStream(new File(Photobucket.stored(Device.USER), path + "/" + photo.getName() + ".properties"))) {
            stored.load(in);
        }

        UploadProgressStrategy progress = new UploadProgressStrategy(user, stored.getProperty("id"));
        service().execute(progress);

        assertEquals(UploadProgressStrategy.Stage.COMPLETE, progress.getStage());
        // A finished upload reports 100 percent encoding.
        assertEquals(100, progress.getEncodingProgress());
        assertEquals(photo.getBrowseUrl(), progress.getMedia().getBrowseUrl());
        assertEquals("Sunset", progress.getMedia().getTitle());
        assertEquals(photo.getUploadDate(), progress.getMedia().getUploadDate());
    }

    @Test
    public void finishedUploadWithoutEncodingProgressHasItsStage() throws Exception {
        UploadProgressStrategy progress = new UploadProgressStrategy(user, "7");
        // The response field is set directly, so deserialize parses this body without any request
        // being made.
        progress.response = new RESTfulResponse(200, "{\"content\":{\"stage\":\"complete\"}}");
        progress.deserialize();

        assertEquals(UploadProgressStrategy.Stage.COMPLETE, progress.getStage());
        // With no encoding progress in the reply, the value stays -1, which keeps "not reported"
        // distinct from 0.
        assertEquals(-1, progress.getEncodingProgress());
    }
}
