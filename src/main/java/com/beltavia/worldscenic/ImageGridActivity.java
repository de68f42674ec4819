/*
 * Hosts MainFragment in the content frame, with LeftListFragment and RightListFragment as sliding
 * menus on the left and right. onCreate reuses any fragment already registered under its tag and
 * adds the missing ones in a single transaction. It then gives both menu lists a reference to the
 * main fragment. The up button opens or closes the menu, and a configuration change reloads the
 * main list for the new screen width and recomputes the menu offset.
 */
package com.beltavia.worldscenic;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.beltavia.worldscenic.provider.fragment.LeftListFragment;
import com.beltavia.worldscenic.provider.fragment.MainFragment;
import com.beltavia.worldscenic.provider.fragment.RightListFragment;

public class ImageGridActivity extends SlidingFragmentActivity {
    private static final String TAG_MAIN = "fragmet_main";
    private static final String TAG_LEFT = "fragment_left";
    private static final String TAG_RIGHT = "fragment_right";

    private LeftListFragment mLeftListFragment;
    private RightListFragment mRightListFragment;
    private MainFragment mMainFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);
        ((MyApplication) getApplication()).update();
        setBehindContentView(R.layout.menu_frame);
        // On first start the menu leaves a third of the screen width uncovered. For a 1080 px wide
        // screen, integer division gives a 360 px behind offset.
        int offset = ((MyApplication) getApplication()).getScreenWidth() / 3;
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffset(offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setMode(SlidingMenu.LEFT_RIGHT);
        sm.setSecondaryMenu(R.layout.menu_frame_two);
        sm.setSecondaryShadowDrawable(R.drawable.shadowright);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(MyApplication.bg_color));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each fragment is looked up by tag first, so fragments restored after the activity is
        // recreated are reused rather than replaced by new copies. Only the missing ones are added
        // to the transaction.
        mMainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(TAG_MAIN);
        if (mMainFragment == null) {
            mMainFragment = new MainFragment();
            ft.replace(R.id.content_frame, mMainFragment, TAG_MAIN);
        }
        mLeftListFragment = (LeftListFragment) getSupportFragmentManager().findFragmentByTag(TAG_LEFT);
        if (mLeftListFragment == null) {
            mLeftListFragment = new LeftListFragment();
            ft.replace(R.id.menu_frame, mLeftListFragment, TAG_LEFT);
        }
        // The main fragment is found or created first so both menu lists can be given a reference
        // to it.
        mLeftListFragment.setmMainFragment(mMainFragment);
        mRightListFragment = (RightListFragment) getSupportFragmentManager().findFragmentByTag(TAG_RIGHT);
        if (mRightListFragment == null) {
            mRightListFragment = new RightListFragment();
            ft.replace(R.id.menu_frame_two, mRightListFragment, TAG_RIGHT);
        }
        mRightListFragment.setmMainFragment(mMainFragment);
        // One commit applies all the pending replacements together.
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button opens or closes the sliding menu instead of leaving the activity.
                toggle();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations do the same work. The list is reloaded for the current screen width,
        // and the offset becomes that width minus the slidingmenu_offset dimension rather than the
        // width/3 used in onCreate. For example, a 1920 px width and a 320 px dimension give a
        // 1600 px offset.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMainFragment.reloadListView(((MyApplication) getApplication()).getScreenWidth());
            int offset = (int) (((MyApplication) getApplication()).getScreenWidth() - getResources()
                    .getDimension(R.dimen.slidingmenu_offset));
            getSlidingMenu().setBehindOffset(offset);

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mMainFragment.reloadListView(((MyApplication) getApplication()).getScreenWidth());
            int offset = (int) (((MyApplication) getApplication()).getScreenWidth() - getResources()
                    .getDimension(R.dimen.slidingmenu_offset));
            getSlidingMenu().setBehindOffset(offset);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Delegates to the left menu list. mLeftListFragment is assigned only in onCreate, so a call
     * before then throws NullPointerException.
     */
    public void checkCategories() {
        mLeftListFragment.checkCategories();
    }

}
