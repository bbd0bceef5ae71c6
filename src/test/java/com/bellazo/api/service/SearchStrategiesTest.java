/*
 * Tests public search and find-stuff categories over data the test creates itself. Search puts a
 * unique term in one title and adds a second upload without it, so exactly one result is expected.
 * Categories are read back from a uniquely named album that holds a subalbum and a photo.
 */
package com.bellazo.api.service;

import static com.bellazo.api.service.Photobucket.createAlbum;
import static com.bellazo.api.service.Photobucket.service;
import static com.bellazo.api.service.Photobucket.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellazo.api.service.model.Category;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;
import com.welratro.free.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Public search and find-stuff categories over what the stand-in server stores. */
@RunWith(RobolectricTestRunner.class)
public class SearchStrategiesTest {

    private User user;

    @Before
    public void signIn() throws Exception {
        Photobucket.start();
        user = Photobucket.login();
    }

    @Test
    public void searchFindsStoredMediaByTerm() throws Exception {
        // The unique term appears only in the second title, so the Lion upload must not be found.
        String term = Photobucket.unique("zebra");
        String path = createAlbum(user, "/", Photobucket.unique("Zoo"));
        upload(user, path, "Lion");
        Media zebra = upload(user, path, "A " + term + " at the zoo");

        SearchStrategy search = new SearchStrategy();
        search.setTerm(term);
        service().execute(search);

        assertEquals(1, search.getTotalResults());
        // A single result fits on one page.
        assertEquals(1, search.getTotalPages());
        Media found = search.getPrimaryMedia().get(0);
        assertEquals(zebra.getBrowseUrl(), found.getBrowseUrl());
        assertEquals("A " + term + " at the zoo", found.getTitle());
        assertEquals(Device.USER, found.getUsername());
        // Upload dates are compared in whole seconds.
        assertEquals(zebra.getUploadDate().getTime() / 1000, found.getUploadDate().getTime() / 1000);
    }

    @Test
    public void categoriesAreTheStoredAlbums() throws Exception {
        String name = Photobucket.unique("Cats");
        String path = createAlbum(user, "/", name);
        createAlbum(user, path, "Kittens");
        Media tom = upload(user, path, "Tom");

        FindStuffCategoryStrategy find = new FindStuffCategoryStrategy();
        // Asking by name returns that album as the first category. Its term equals its name, and
        // its thumb is the photo's URL.
        find.setCategoryName(name);
        service().execute(find);

        Category category = find.getCategories().get(0);
        assertEquals(name, category.getName());
        assertEquals(name, category.getTerm());
        assertEquals(tom.getUrl(), category.getThumbUrl());
        assertEquals("Kittens", category.getCategories().get(0).getName());

        // With no category name set, the strategy lists categories. The test only needs the new
        // album to appear among them, with the same URL it had when found by name.
        FindStuffCategoryStrategy all = new FindStuffCategoryStrategy();
        service().execute(all);
        boolean listed = false;
        for (Category each : all.getCategories()) {
            // The |= keeps listed true once any category matches, so the order of the list does
            // not matter.
            listed |= each.getName().equals(name) && each.getUrl().equals(category.getUrl());
        }
        assertTrue(listed);
    }
}
