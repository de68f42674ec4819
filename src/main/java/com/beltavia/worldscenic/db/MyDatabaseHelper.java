/*
 * Defines the SQLite schema for the category and favorite wallpaper tables and manages its
 * lifecycle. onCreate runs only when the database file does not exist yet. A higher version number
 * triggers onUpgrade, which drops both tables and recreates them, so every stored category and
 * favorite is lost.
 */
package com.beltavia.worldscenic.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.beltavia.worldscenic.model.Category;
import com.beltavia.worldscenic.model.Wallpaper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * database name
	 */
	private static final String DB_NAME = "ACG_WALLPAPER_DB";
	
	/**
	 * Raising this makes the next open call onUpgrade.
	 */
	private static final int VERSION = 1;
    
	public static final String TABLE_CATEGORY = "table_categorys";
	/**
	 * Column names here must match the literal names flag and is_following used in CategoryDAO
	 * selections.
	 */
	public static final String TABLE_CATEGORY_CREATE_SQL = "CREATE TABLE " + TABLE_CATEGORY +"( _id integer primary key autoincrement, "
            + Category.KEY_NAME + " text not null, "+ Category.KEY_TITLE +" text, photocount integer, cover_url text, flag integer,is_following integer);";


	/**
     * table name
     */
	public static final String TABLE_FAVORITE_WALLPAPERS = "table_favorite_wallpapers";
	public static final String TABLE_FAVORITE_WALLPAPERS_CREATE_SQL = "CREATE TABLE " + TABLE_FAVORITE_WALLPAPERS +"( _id integer primary key autoincrement, "
            + Wallpaper.KEY_FULL + " text not null, "+ Wallpaper.KEY_THUMB +" text);";

	public MyDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * The constructor BaseDao uses, with the fixed name and version 1.
	 */
	public MyDatabaseHelper(Context context) {
		this(context, DB_NAME, null, VERSION);
	}
	
	public MyDatabaseHelper(Context context, int version) {
		this(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CATEGORY_CREATE_SQL);
		
		db.execSQL(TABLE_FAVORITE_WALLPAPERS_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MyDatabaseHelper.class.getName(),
				  "Upgrading database from version " + oldVersion + " to "
				  + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
		
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE_WALLPAPERS);
		
		try {
			onCreate(db);
		} catch (Exception e) {
		}
	}
	  
    /**
     * Skips null or already closed cursors, so it can be called from any cleanup path.
     */
    public static final void closeCursor(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}
}
