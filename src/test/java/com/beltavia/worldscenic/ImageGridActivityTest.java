/*
 * Robolectric tests of the main grid screen, which TestApp.startGrid starts. They check the
 * fragments in the three frames, the sliding menus, category sync and its half-hour refresh, the
 * random and per-category image lists, paging, locale-dependent titles and the behaviour with an
 * unreachable server. Most of the state they check is static, such as MainFragment.imageList,
 * MainFragment.categoryName and MyApplication fields, or lives in shared preferences, and it is
 * read after until has waited for the asynchronous loads.
 */
package com.beltavia.worldscenic;

import static com.beltavia.worldscenic.TestApp.drag;
import static com.beltavia.worldscenic.TestApp.startGrid;
import static com.beltavia.worldscenic.TestApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.beltavia.worldscenic.model.CacheKeys;
import com.beltavia.worldscenic.model.Wallpaper;
import com.beltavia.worldscenic.provider.fragment.LeftListFragment;
import com.beltavia.worldscenic.provider.fragment.MainFragment;
import com.beltavia.worldscenic.provider.fragment.RightListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageGridActivityTest {

    /**
     * Each menu frame holds a list fragment whose ListView has the platform id android.R.id.list.
     */
    private static ListView menu(ImageGridActivity activity, int frame) {
        return activity.findViewById(frame).findViewById(android.R.id.list);
    }

    /** The titles of the menu's rows, below its spacer header. */
    private static List<String> rows(ImageGridActivity activity) {
        // Position 0 is skipped because the adapter's first item is a spacer header; each
        // remaining row is inflated fresh from the adapter instead of read from the screen.
        ListView menu = menu(activity, R.id.menu_frame);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < menu.getAdapter().getCount(); i++) {
            titles.add(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startShowsGridMenusActionBarAndFetchesAdIds() throws Exception {
        // Before startup fetches the ad ids, the banner id is still the built-in placeholder;
        // afterwards both ids take the stub server's values.
        assertEquals("BANNER_AD_ID_PLACEHOLDER", MyApplication.getBannerID());
        ImageGridActivity activity = startGrid().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof LeftListFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two) instanceof RightListFragment);
        ActionBar bar = activity.getSupportActionBar();
        assertTrue(bar.isShowing());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        until(() -> MyApplication.getInterstitialID().equals("stub-interstitial-0001"));
        assertEquals("stub-banner-0001", MyApplication.getBannerID());
    }

    @Test
    public void homeButtonAndSwipesOpenAndCloseTheMenus() throws Exception {
        ActivityController<ImageGridActivity> grid = startGrid();
        ImageGridActivity activity = grid.get();
        View left = activity.findViewById(R.id.menu_frame);
        View right = activity.findViewById(R.id.menu_frame_two);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        shadowOf(activity).clickMenuItem(android.R.id.home);
        until(() -> left.isShown() && !right.isShown());
        // The left menu leaves a third of the screen uncovered, computed with integer division;
        // for a width of 480 it is 480 - 160 = 320.
        assertEquals(width - width / 3, left.getWidth());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        until(() -> !left.isShown());
        // Drags go from the first point to the second in pixels: a drag from the left edge to the
        // right opens the left menu, a right-to-left drag closes it, and a second right-to-left
        // drag opens the right menu.
        drag(activity, 20, 300, 250, 300);
        until(left::isShown);
        drag(activity, 250, 300, 20, 300);
        until(() -> !left.isShown() && !right.isShown());
        drag(activity, 250, 300, 20, 300);
        until(() -> right.isShown() && !left.isShown());

        // After the switch to landscape and the replayed configuration change, the right menu's
        // width must equal slidingmenu_offset as resolved for landscape.
        RuntimeEnvironment.setQualifiers("+land");
        grid.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        int offset = activity.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);
        until(() -> right.getWidth() == offset);
    }

    @Test
    public void firstStartSyncsCategoriesAndPullDownResyncsAfterHalfAnHour() throws Exception {
        ImageGridActivity activity = startGrid().get();
        // The first sync yields six titles plus an empty last row, and the right menu's count of 8
        // is those seven rows plus its header.
        assertEquals(List.of("Random", "Deserts", "Forests", "Lakes", "Mountains", "Oceans", ""), rows(activity));
        assertEquals(8, menu(activity, R.id.menu_frame_two).getAdapter().getCount());
        SharedPreferences pref = activity.getSharedPreferences(CacheKeys.KEY_PREF_CATEGORY_CACHE, Context.MODE_PRIVATE);
        // A time 31 minutes ago is just past the half-hour limit, so the pull-down drag from y=120
        // to y=450 must resync and move the stored time forward.
        long old = System.currentTimeMillis() - 31 * 60 * 1000;
        pref.edit().putLong(CacheKeys.KEY_PREF_LAST_UPDATE_TIME, old).commit();
        drag(activity, 160, 120, 160, 450);
        until(() -> pref.getLong(CacheKeys.KEY_PREF_LAST_UPDATE_TIME, 0) > old);
    }

    @Test
    public void randomGridShowsAFollowedAlbumInSquareThumbnails() throws Exception {
        ImageGridActivity activity = startGrid().get();
        assertEquals(activity.getString(R.string.dice), activity.getTitle());
        assertTrue(MainFragment.imageList.size() <= 21);
        String album = MainFragment.imageList.get(0).getThumbURL().split("/")[4];
        assertTrue(List.of("deserts", "forests", "lakes", "mountains", "oceans").contains(album));
        for (Wallpaper wallpaper : MainFragment.imageList) {
            assertTrue(wallpaper.getThumbURL().startsWith("http://wallpapers.example/thumbs/" + album + "/"));
        }
        ListView grid = ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
        until(() -> grid.getChildCount() > 2);
        // Row 2 is used because the list has been laid out with more than two children.
        android.view.ViewGroup row = (android.view.ViewGroup) grid.getChildAt(2);
        assertEquals(3, row.getChildCount());
        assertEquals(row.getChildAt(0).getWidth(), row.getChildAt(0).getHeight());
    }

    @Test
    public void categoryRowShowsItsFirstPageCachedForTenMinutes() throws Exception {
        ImageGridActivity activity = startGrid().get();
        // toggle opens the left menu, and position 5 is Mountains because position 0 is the spacer
        // header, then Random, Deserts, Forests and Lakes.
        activity.toggle();
        ListView menu = menu(activity, R.id.menu_frame);
        menu.performItemClick(null, 5, 5);
        until(() -> MainFragment.imageList.size() == 21);
        assertEquals("Mountains", activity.getTitle());
        // Choosing a row closes the menu, and the first page holds images 0 to 20 of the album,
        // cached under pref_list_mountains.
        assertFalse(activity.findViewById(R.id.menu_frame).isShown());
        assertTrue(MainFragment.imageList.get(0).getThumbURL().endsWith("/thumbs/mountains/0.png"));
        SharedPreferences cache = activity.getSharedPreferences("pref_category_cache", Context.MODE_PRIVATE);
        assertTrue(cache.contains("pref_list_mountains"));

        // With the server down, the same row is answered from its fresh cache: the list stays at
        // 21 and no error toast appears once the refresh stops.
        TestApp.serverDown();
        menu.performItemClick(null, 5, 5);
        assertEquals(21, MainFragment.imageList.size());
        until(() -> !((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_grid)).isRefreshing());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void chinaCategoryRowReadsItsCachedPage() throws Exception {
        ImageGridActivity activity = startGrid().get();
        // The cached page is stamped with the current time so that it counts as fresh, and its
        // URLs are relative paths.
        activity.getSharedPreferences("pref_category_cache", Context.MODE_PRIVATE).edit()
                .putString("pref_list_mountains", "[{\"thumb_url\":\"t/0.png\",\"url\":\"p/0.png\"}]")
                .putLong("pref_update_time_list_mountains", System.currentTimeMillis()).commit();
        // isInChina is static, so the finally block resets it to keep later tests on the default
        // endpoints.
        MyApplication.isInChina = true;
        try {
            menu(activity, R.id.menu_frame).performItemClick(null, 5, 5);
            assertEquals("http://cdn.example/t/0.png", MainFragment.imageList.get(0).getThumbURL());
        } finally {
            MyApplication.isInChina = false;
        }
    }

    @Test
    public void recreatedGridKeepsItsMenusWorking() throws Exception {
        // recreate tears the activity down and rebuilds it, so the menus must reload their rows
        // and still respond afterwards.
        ImageGridActivity activity = startGrid().recreate().get();
        ListView menu = menu(activity, R.id.menu_frame);
        until(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 3);
        drag(activity, 160, 120, 160, 450);
        menu.performItemClick(null, 5, 5);
        until(() -> MainFragment.imageList.size() == 21);
    }

    @Test
    public void pullUpInACategoryAppendsTheNextPage() throws Exception {
        ImageGridActivity activity = startGrid().get();
        menu(activity, R.id.menu_frame).performItemClick(null, 5, 5);
        until(() -> MainFragment.imageList.size() == 21);
        // Drags scroll the list to its end; the drag there pulls up.
        for (int i = 0; i < 10 && MainFragment.imageList.size() < 30; i++) {
            // Up to ten upward drags are tried, stopping once the next page has arrived; it takes
            // the list from 21 to 30 and starts at image 21.
            drag(activity, 160, 450, 160, 60);
            until(() -> true);
        }
        until(() -> MainFragment.imageList.size() == 30);
        assertTrue(MainFragment.imageList.get(21).getThumbURL().endsWith("/thumbs/mountains/21.png"));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void titlesFollowTheDeviceLanguage() throws Exception {
        ImageGridActivity activity = startGrid().get();
        // Under the Japanese locale LANGUAGE_CODE is 1 and the category titles are translated,
        // while the Random row keeps its English title.
        assertEquals(1, MyApplication.LANGUAGE_CODE);
        assertEquals(List.of("Random", "砂漠", "森", "湖", "山", "海", ""), rows(activity));
        // categoryName is set only after the random album loads, so the test waits for it before
        // checking that it is one of the translated names.
        until(() -> MainFragment.categoryName != null);
        assertTrue(List.of("砂漠", "森", "湖", "山", "海").contains(MainFragment.categoryName));
    }

    @Test
    public void unreachableServerClosesThePullAndSaysSo() throws Exception {
        ActivityController<ImageGridActivity> grid = startGrid();
        ImageGridActivity activity = grid.get();
        // ShadowToast counts every toast in the test, so starting at 0 means the failed pull must
        // add exactly one.
        assertEquals(0, ShadowToast.shownToastCount());
        TestApp.serverDown();
        drag(activity, 160, 120, 160, 450);
        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_grid);
        until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.no_network_connection_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(pull.isRefreshing());

        // A category tap while the server is down, followed by destroying the activity, must not
        // produce a second toast once the pending work has run.
        menu(activity, R.id.menu_frame).performItemClick(null, 5, 5);
        grid.pause().stop().destroy();
        until(() -> true);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
