/*
 * Drives the subscription screen against the stub backend and checks its follow rules, with the
 * first sync leaving 7 albums of which 5 are followed. Each test calls open() first, which starts
 * the grid, taps its menu, builds the subscription activity from the intent that tap started, and
 * waits for 7 rows. tap() and following() then act on the shared list and on the database. The
 * tests cover follow changes reaching the grid's menu, reloading after recreation, the rating
 * asked before a sixth follow, a missing market app, and the last followed category.
 */
package com.beltavia.worldscenic;

import static com.beltavia.worldscenic.TestApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavia.worldscenic.db.CategoryDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {
    /**
     * Set by open() and read by tap() and the tests, so open() must run before any of them.
     */
    private ActivityController<ImageGridActivity> grid;
    private ActivityController<SubscribeActivity> subscribe;
    private ListView list;

    /** Starts the grid and taps the menu's "more" row (first sync: 7 albums, 5 followed). */
    private SubscribeActivity open() throws Exception {
        grid = TestApp.startGrid();
        ListView menu = grid.get().findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        // Position and id 7 are the menu row that starts the subscription screen; its intent is
        // then taken from the application shadow rather than started for real.
        menu.performItemClick(null, 7, 7);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        subscribe = Robolectric.buildActivity(SubscribeActivity.class, intent).setup();
        list = (ListView) subscribe.get().findViewById(R.id.subscribe_list);
        // The rows come from a background load, so the adapter may be null or short until the 7
        // albums are in.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        return subscribe.get();
    }

    /** Taps the checkbox of the row with this title, cities to oceans in name order. */
    private CheckBox tap(String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row is built with no view to reuse; a missing title ends in the AssertionError
            // below, carrying that title.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.row_title)).getText().equals(title)) {
                CheckBox check = row.findViewById(R.id.follow_check);
                check.performClick();
                return check;
            }
        }
        throw new AssertionError(title);
    }

    private static int following() {
        return new CategoryDAO(RuntimeEnvironment.getApplication()).getFollowingCount();
    }

    @Test
    public void followChangesReachTheMenu() throws Exception {
        open();
        // Oceans is followed and Cities is not, so unfollowing Oceans first frees a slot and
        // following Cities then stays within the limit, leaving the count at 5.
        assertFalse(tap("Oceans").isChecked());
        assertTrue(tap("Cities").isChecked());
        assertEquals(5, following());
        // Pausing and resuming the grid is what is expected to refresh its menu with the new set.
        grid.pause().resume();
        ListView menu = grid.get().findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        until(() -> {
            rows.clear();
            // Only the rows between the first two and the last are read, so the comparison covers
            // the category rows alone; the list is rebuilt on each pass because the adapter may
            // still be filling.
            for (int i = 2; i < menu.getAdapter().getCount() - 1; i++) {
                rows.add(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.row_title)).getText().toString());
            }
            return rows.contains("Cities");
        });
        assertEquals(List.of("Cities", "Deserts", "Forests", "Lakes", "Mountains"), rows);
    }

    @Test
    public void aRecreatedListLoadsAgain() throws Exception {
        open();
        // recreate() builds a new activity and a new list, which must load all 7 rows again.
        list = (ListView) subscribe.recreate().get().findViewById(R.id.subscribe_list);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
    }

    @Test
    public void sixthFollowAsksForARatingFirst() throws Exception {
        SubscribeActivity subscribe = open();
        // With five followed, a sixth follow is refused: the box stays unchecked and the alert
        // shows subscribe_max_limit.
        assertFalse(tap("Cities").isChecked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(subscribe.getString(R.string.subscribe_max_limit),
                shadowOf(dialog).getMessage().toString());
        // The positive button starts the store page for the app's package; after that
        // checkAppRating() is true and the same tap is accepted, bringing the count to 6.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.beltavia.worldscenic", market.getDataString());
        assertTrue(MyApplication.checkAppRating());
        assertTrue(tap("Cities").isChecked());
        assertEquals(6, following());
    }

    @Test
    public void ratingWithoutAMarketAppSaysSo() throws Exception {
        open();
        // With activity checking on, no activity resolves the market intent, so the start fails, a
        // toast reports it and no rating is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("Cities");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.checkAppRating());
    }

    @Test
    public void theLastFollowedCategoryStays() throws Exception {
        SubscribeActivity subscribe = open();
        // Unfollowing these four leaves only Oceans; tapping it then keeps it checked, shows
        // subscribe_min_limit, and the count stays 1.
        for (String title : List.of("Deserts", "Forests", "Lakes", "Mountains")) {
            tap(title);
        }
        assertEquals(1, following());
        assertTrue(tap("Oceans").isChecked());
        assertEquals(subscribe.getString(R.string.subscribe_min_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(1, following());
    }
}
