/*
 * Stand-in for the SlidingMenu library's activity, which no registry serves: the window holds a
 * SlidingMenu with the activity's content and its menus.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu mSlidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
            super.setContentView(mSlidingMenu);
        }
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        getSlidingMenu().setContent(getLayoutInflater().inflate(layoutResID, null));
    }

    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, null));
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }
}
