package com.beltavia.worldscenic.model;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v4.content.AsyncTaskLoader;

import com.beltavia.worldscenic.db.CategoryDAO;

/**
 * Loads the cursor of every listed category. The receiver closes each cursor it gets.
 */
public class AllCursorLoader extends AsyncTaskLoader<Cursor> {

    protected CategoryDAO mCategoryDAO;

    public AllCursorLoader(Context context) {
        super(context);
    }

    public void setCategoryDAO(CategoryDAO categoryDAO) {
        mCategoryDAO = categoryDAO;
    }

    /**
     * The rows are read when the receiver first moves to the first row. That read takes the lock
     * Category.storeCategories holds, so a list the other menu is storing is never seen half
     * written.
     */
    @Override
    public Cursor loadInBackground() {
        Cursor cursor = query();
        return cursor == null ? null : new CursorWrapper(cursor) {
            @Override
            public boolean moveToFirst() {
                synchronized (Category.class) {
                    return super.moveToFirst();
                }
            }
        };
    }

    protected Cursor query() {
        return mCategoryDAO.getCursorForAllCategory();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    /** A load cancelled by a newer one closes the cursor nobody receives. */
    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
