/*
 * Reads and writes category rows keyed by name. The flag column works as a visibility mark:
 * addCategory and updateInfo set it to 1, and clearFlag turns every 1 into -1. The list queries
 * return only rows with flag 1, so a cleared row stays hidden until it is added or updated again.
 * The is_following column holds the user's follow choice.
 */
package com.beltavia.worldscenic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.beltavia.worldscenic.model.Category;

public class CategoryDAO extends BaseDao {

	public CategoryDAO(Context context) {
		super(context);
		table = MyDatabaseHelper.TABLE_CATEGORY;
	}
	
	/**
	 * Overwrites every stored field, including the follow choice, for rows with this name and
	 * returns how many rows changed.
	 */
	public int updateInfo(Category category) {
		ContentValues values = new ContentValues();
		values.put(Category.KEY_NAME, category.getName());
		values.put(Category.KEY_TITLE, category.getTitle());
		values.put(Category.KEY_PHOTO_COUNT, category.getPhotoCount());
		values.put(Category.KEY_COVER_URL, category.getCoverURL());
		values.put(Category.KEY_FOLLOW, category.getFollowingFlag());
		values.put(Category.KEY_FLAG, 1);
		
		return update(values, Category.KEY_NAME + "=?", new String[]{category.getName()});
	}
	
	public long addCategory(Category category) {
		ContentValues values = new ContentValues();
		values.put(Category.KEY_NAME, category.getName());
		values.put(Category.KEY_TITLE, category.getTitle());
		values.put(Category.KEY_PHOTO_COUNT, category.getPhotoCount());
		values.put(Category.KEY_COVER_URL, category.getCoverURL());
		values.put(Category.KEY_FLAG, 1);
		
		long id = 0;
		// A new name is inserted with its follow flag and the row id is returned. An existing name
		// is updated without touching is_following, so the user's choice survives, and 0 is
		// returned.
		if (!checkItemExisting(Category.KEY_NAME, category.getName())) {
			values.put(Category.KEY_FOLLOW, category.getFollowingFlag());
			id = insert(null, values);
		}else {
			id = 0;
			update(values, Category.KEY_NAME + "=?", new String[] { category.getName() });
		}
		return id; 
	}
	
	public void clearFlag() {
		ContentValues values = new ContentValues();
		values.put(Category.KEY_FLAG, -1);
		
		update(values, "flag=?", new String[]{"1"});
	}
	
	public int removeCategory(String name) {
		return delete(Category.KEY_NAME + "=?", new String[]{name});
	}
	
	public Cursor getIsFollowingFlag(String name) {
		return query(new String[] {Category.KEY_FOLLOW}, Category.KEY_NAME + "=?", new String[]{name}, null, null, null);
	}
	
	public Cursor getCursorForAllFollowingCategory() {
		// The literal column names is_following and flag match the table definition in
		// MyDatabaseHelper.
		return query(null, "is_following=? and flag=?", new String[]{"1", "1"}, null, null, Category.KEY_NAME + " asc");
	}
	
	public Cursor getCursorForAllCategory() {
		return query(null, "flag=?", new String[]{"1"}, null, null, Category.KEY_NAME + " asc");
	}
	
	/**
	 * Returns the stored is_following value, -2 when the query failed, or -3 when no row has this
	 * name; the cursor is closed on every path.
	 */
	private int queryFlag(String name) {
		Cursor c = null;
		try {
			c = getIsFollowingFlag(name);
			if (c == null) {
				return -2;
			}
			if (c.moveToFirst()) {
				return c.getInt(0);
			}else {
				return -3;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Reduces queryFlag's result to 1 only for a stored 1; missing rows, failures and any other
	 * value give 0.
	 */
	public int checkIsFollowing(String name) {
		try {
			int res = queryFlag(name);
			if (res == 1) {
				return 1;
			}else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * True when no visible category exists or the query failed.
	 */
	public boolean checkFirstTime() {
		Cursor mCursor = getCursorForAllCategory();
		
		if(mCursor != null && mCursor.moveToFirst()) {
			mCursor.close();
			return false;
		}
		
		if (mCursor != null) {
			mCursor.close();			
		}
		return true;
	}
	
	/**
	 * Counts rows that are both visible and followed; a failed query counts as 0.
	 */
	public int getFollowingCount() {
		Cursor cursor = getCursorForAllFollowingCategory();
		if(cursor == null) {
			return 0;
		}else {
			int count =  cursor.getCount();
			cursor.close();
			return count;
		}
	}
}
