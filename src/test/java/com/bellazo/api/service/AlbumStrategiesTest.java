/*
 * Checks the album strategies end to end. Each test starts the server and signs in, creates albums
 * and uploads through the shared helpers, then runs one strategy through a fresh service. It
 * compares the parsed result with what it created, or with the server's files on disk. Album names
 * carry unique suffixes, so albums from earlier tests or runs never collide with these.
 */
package com.bellazo.api.service;

import static com.bellazo.api.service.Photobucket.album;
import static com.bellazo.api.service.Photobucket.createAlbum;
import static com.bellazo.api.service.Photobucket.service;
import static com.bellazo.api.service.Photobucket.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;
import com.welratro.free.Device;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Album get, create and delete against the albums the stand-in server stores. */
@RunWith(RobolectricTestRunner.class)
public class AlbumStrategiesTest {

    private User user;

    /**
     * Runs before every test, so each test gets a freshly signed-in user whose token the
     * strategies sign with.
     */
    @Before
    public void signIn() throws Exception {
        Photobucket.start();
        user = Photobucket.login();
    }

    @Test
    public void createdAlbumComesBackWithItsMediaAndSubalbums() throws Exception {
        String name = Photobucket.unique("Trip");
        String path = createAlbum(user, "/", name);
        assertEquals("/" + name, path);
        // A nested album gives the recursive fetch a subalbum to return, and the photo at each
        // level lets the test tell the levels apart.
        String subPath = createAlbum(user, path, "Day1");
        Media beach = upload(user, path, "Beach");
        Media hotel = upload(user, subPath, "Hotel");

        AlbumStrategy get = new AlbumStrategy(user, album(path));
        // Recursion is requested so that the subalbum comes back with its own media, which the
        // test checks below.
        get.setRecursive(true);
        service().execute(get);
        String requested = get.getApi().getSignedRequest().getURI().getRawPath();
        // The album path is URL-encoded after the user name, so its slash appears as %2F. For
        // example, user "u" and path "/Trip1" give a raw path ending in "/album/u%2FTrip1". The
        // assertion message shows the path that was actually requested.
        assertTrue(requested, requested.endsWith("/album/" + URLEncoder.encode(Device.USER + path, "UTF-8")));

        Album album = get.getAlbum();
        assertEquals(name, album.getName());
        assertEquals(path, album.getPath());
        // The counts cover only this level: one photo here, while the Day1 photo is counted in the
        // subalbum.
        assertEquals(1, album.getPhotoCount());
        assertEquals(1, album.getSubalbumCount());
        // The album's thumb is expected to be the URL of its only photo.
        assertEquals(beach.getUrl(), album.getThumb());
        Media media = album.getMedia().get(0);
        assertEquals(beach.getBrowseUrl(), media.getBrowseUrl());
        assertEquals("Beach", media.getTitle());
        assertEquals(Device.USER, media.getUsername());
        // Upload dates are compared in whole seconds, so a server that keeps only seconds still
        // matches.
        assertEquals(beach.getUploadDate().getTime() / 1000, media.getUploadDate().getTime() / 1000);
        Album sub = album.getSubalbums().get(0);
        assertEquals("Day1", sub.getName());
        assertEquals(path + "/Day1", sub.getPath());
        assertEquals(1, sub.getPhotoCount());
        assertEquals(hotel.getBrowseUrl(), sub.getMedia().get(0).getBrowseUrl());
        assertEquals("Hotel", sub.getMedia().get(0).getTitle());
        assertEquals(Device.USER, sub.getMedia().get(0).getUsername());
    }

    @Test
    public void pagesInAnotherSortOrderHaveAnotherCacheKey() {
        // The two strategies share user, album and page and differ only in sort order, so the
        // cache code has to depend on the sort order. Nothing is executed here, so no server call
        // is made.
        AlbumStrategy newest = new AlbumStrategy(user, album("/"));
        newest.setPaging(1, 10);
        AlbumStrategy oldest = new AlbumStrategy(user, album("/"));
        oldest.setPaging(1, 10);
        oldest.setSortOrder(AlbumStrategy.SortOrder.OLDEST);

        assertNotEquals(newest.cacheCode(), oldest.cacheCode());
    }

    @Test
    public void deletedAlbumIsGoneFromTheServer() throws Exception {
        String path = createAlbum(user, "/", Photobucket.unique("Old"));
        upload(user, path, "Old photo");
        // The server keeps each album as a directory under the user's storage, which lets the test
        // check existence on disk before and after the delete.
        assertTrue(new File(Photobucket.stored(Device.USER), path).isDirectory());

        AlbumDeleteStrategy delete = new AlbumDeleteStrategy(user, album(path));
        service().execute(delete);

        assertTrue(delete.isSuccessful());
        assertFalse(new File(Photobucket.stored(Device.USER), path).exists());
    }
}
