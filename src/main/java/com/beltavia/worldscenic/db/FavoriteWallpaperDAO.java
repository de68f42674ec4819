package com.beltavia.worldscenic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.beltavia.worldscenic.model.Wallpaper;

public class FavoriteWallpaperDAO extends BaseDao {

	public FavoriteWallpaperDAO(Context context) {
		super(context);
		table = MyDatabaseHelper.TABLE_FAVORITE_WALLPAPERS;
	}
	
	public long addFavorite(Wallpaper wallpaper) {
		ContentValues values = new ContentValues();
		values.put(Wallpaper.KEY_FULL, wallpaper.getFullURL());
		values.put(Wallpaper.KEY_THUMB, wallpaper.getThumbURL());
		
		long id = insert(null, values);
		return id; 
	}
	
	public int removeFavorite(String fullURL) {
		int id = delete(Wallpaper.KEY_FULL + "=?", new String[]{fullURL});
		return id; 
	}
	
	public Cursor checkIsFavorite(String fullURL) {
		Cursor mCursor = query(new String[]{Wallpaper.KEY_FULL}, Wallpaper.KEY_FULL + "=?", new String[]{fullURL}, null, null, null);
		return mCursor;
	}
	
	public Cursor getCursorForAllFavorites() {
		Cursor mCursor = query(null, null, null, null, null, "_id desc");
		return mCursor;
	}
	
	public boolean isFavorite(String fullURL) {
		Cursor c = null;
		
		try {
			c = checkIsFavorite(fullURL);
			if (c == null) {
				return false;
			}
			if (c.moveToFirst()) {
				String URL = c.getString(0);
				if (URL != null) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (c != null) {
				c.close();
			}
		}
		
		return false;
	}
}
