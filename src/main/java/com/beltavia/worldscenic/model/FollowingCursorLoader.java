/*
 * Reuses AllCursorLoader's loading, cursor wrapping and cancel handling but swaps the query for
 * the followed categories only, so setCategoryDAO must be called before the first load.
 */
package com.beltavia.worldscenic.model;

import android.content.Context;
import android.database.Cursor;

/**
 * Loads the cursor of the followed categories.
 */
public class FollowingCursorLoader extends AllCursorLoader {

    public FollowingCursorLoader(Context context) {
        super(context);
    }

    @Override
    protected Cursor query() {
        return mCategoryDAO.getCursorForAllFollowingCategory();
    }
}
