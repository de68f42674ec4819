package com.beltavia.worldscenic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.actionbarsherlock.app.ActionBar;
import com.beltavia.worldscenic.provider.fragment.LeftListFragment;
import com.beltavia.worldscenic.provider.fragment.MainFragment;
import com.beltavia.worldscenic.provider.fragment.RightListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageGridActivityTest {

    @Test
    public void startShowsGridMenusAndActionBar() throws Exception {
        ImageGridActivity activity = TestApp.startGrid();
        assertNotNull(activity.findViewById(R.id.pull_refresh_grid));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof LeftListFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two) instanceof RightListFragment);
        ActionBar bar = activity.getSupportActionBar();
        assertTrue(bar.isShowing());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
