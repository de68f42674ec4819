/*
 * Stores favorite wallpapers as pairs of full and thumbnail URLs and looks them up by full URL.
 */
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
		
		// Inserts without checking for an existing row, so the same URL can be stored more than
		// once; removeFavorite deletes every match.
		return insert(null, values);
	}
	
	public int removeFavorite(String fullURL) {
		return delete(Wallpaper.KEY_FULL + "=?", new String[]{fullURL});
	}
	
	public Cursor checkIsFavorite(String fullURL) {
		return query(new String[]{Wallpaper.KEY_FULL}, Wallpaper.KEY_FULL + "=?", new String[]{fullURL}, null, null, null);
	}
	
	public Cursor getCursorForAllFavorites() {
		// Newest first, because autoincrement gives each insert a larger _id.
		return query(null, null, null, null, null, "_id desc");
	}
	
	/**
	 * False on a failed query, no match or any exception.
	 */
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
