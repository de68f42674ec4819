package com.beltavia.worldscenic.model;

import android.content.Context;
import android.database.Cursor;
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

    @Override
    public Cursor loadInBackground() {
        return mCategoryDAO.getCursorForAllCategory();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
