/*
 * Tests parsing of album and photo JSON and the storing of albums through CategoryDAO. albums(n)
 * builds an ok listing of n albums named a0 to a(n-1), each with a description, a photo count of 3
 * and a cover path. The tests expect the first sync to follow a0 to a4, later syncs to keep the
 * user's flags and drop albums no longer listed, and failed or incomplete input to store nothing.
 */
package com.beltavia.worldscenic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beltavia.worldscenic.db.CategoryDAO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * For example, albums(2) gives a list with a0 (cover c/0.png) and a1 (cover c/1.png),
     * separated by one comma.
     */
    private static String albums(int count) {
        StringBuilder json = new StringBuilder("{\"status\":\"ok\",\"albums\":[");
        for (int i = 0; i < count; i++) {
            json.append(i == 0 ? "" : ",").append("{\"name\":\"a").append(i)
                    .append("\",\"description\":\"A,B\",\"photocount\":3,\"cover_url\":\"c/").append(i).append(".png\"}");
        }
        return json.append("]}").toString();
    }

    @Test
    public void categoryJsonNeedsNameTitleAndCover() throws Exception {
        // With no photocount the count is 0, and the cover path is made absolute and its non-ASCII
        // letters percent-encoded as UTF-8, so é becomes %C3%A9; a missing cover_url or name gives
        // null.
        Category category = Category.parseFromJson(new JSONObject(
                "{\"name\":\"n\",\"description\":\"T\",\"cover_url\":\"covers/\u00e9t\u00e9.png\"}"));
        assertEquals("n", category.getName());
        assertEquals(0, category.getPhotoCount());
        assertEquals("http://wallpapers.example/covers/%C3%A9t%C3%A9.png", category.getCoverURL());
        assertNull(Category.parseFromJson(new JSONObject("{\"name\":\"n\",\"description\":\"T\"}")));
        assertNull(Category.parseFromJson(new JSONObject("{\"description\":\"T\",\"cover_url\":\"c\"}")));
    }

    @Test
    public void onlyTheFirstSyncFollowsTheFirstFiveAndLaterSyncsKeepTheUsersChoiceAndDropGoneAlbums() {
        CategoryDAO dao = new CategoryDAO(RuntimeEnvironment.getApplication());
        assertTrue(dao.checkFirstTime());
        assertTrue(Category.storeCategories(albums(7), dao));
        assertEquals(5, dao.getFollowingCount());
        assertEquals(1, dao.checkIsFollowing("a4"));
        assertEquals(0, dao.checkIsFollowing("a5"));

        // Unfollowing one album, then syncing a listing without a6, is expected to keep 4 followed
        // rather than re-follow five, and to keep only 6 albums.
        Category first = Category.parseFromCursor(dao.getCursorForAllFollowingCategory()).get(0);
        first.setFollowingFlag(Category.FLAG_UNFOLLOWING);
        dao.updateInfo(first);
        assertTrue(Category.storeCategories(albums(6), dao));
        assertEquals(4, dao.getFollowingCount());
        assertEquals(6, Category.parseFromCursor(dao.getCursorForAllCategory()).size());
    }

    @Test
    public void failedSyncsStoreNothing() {
        CategoryDAO dao = new CategoryDAO(RuntimeEnvironment.getApplication());
        // In turn: error status, no albums, truncated JSON, and an album lacking fields; all fail,
        // so the database still counts as first time.
        assertFalse(Category.storeCategories(albums(3).replace("\"ok\"", "\"error\""), dao));
        assertFalse(Category.storeCategories(albums(0), dao));
        assertFalse(Category.storeCategories("{\"status\":\"ok\"", dao));
        assertFalse(Category.storeCategories("{\"status\":\"ok\",\"albums\":[{\"name\":\"x\"}]}", dao));
        assertTrue(dao.checkFirstTime());
    }

    @Test
    public void wallpaperListsKeepOnlyCompleteEntries() {
        // The photo without thumb_url is dropped and relative paths get the host; an error status,
        // missing photos or a broken array each give an empty list.
        List<Wallpaper> list = Wallpaper.parseFromJsonObject("{\"status\":\"ok\",\"photos\":["
                + "{\"url\":\"/p/0.png\",\"thumb_url\":\"/t/0.png\"},{\"url\":\"/p/1.png\"}]}");
        assertEquals(1, list.size());
        assertEquals("http://wallpapers.example/p/0.png", list.get(0).getFullURL());
        assertEquals("http://wallpapers.example/t/0.png", list.get(0).getThumbURL());
        assertTrue(Wallpaper.parseFromJsonObject("{\"status\":\"error\",\"photos\":["
                + "{\"url\":\"/p/0.png\",\"thumb_url\":\"/t/0.png\"}]}").isEmpty());
        assertTrue(Wallpaper.parseFromJsonObject("{\"status\":\"ok\"}").isEmpty());
        assertTrue(Wallpaper.parseFromJsonArray("[{").isEmpty());
    }
}
