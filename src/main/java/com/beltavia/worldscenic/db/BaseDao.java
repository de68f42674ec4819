/*
 * Shared data access base. Each instance opens its own helper and a writable database. Subclasses
 * must set table, which every method uses, right after calling this constructor. Failures come
 * back as return values rather than exceptions: query gives null, update and delete give 0, insert
 * gives -1.
 */
package com.beltavia.worldscenic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BaseDao {

	protected SQLiteDatabase db;
	
	protected MyDatabaseHelper helper;
	
	protected String table;
	
	public BaseDao(Context context) {
		helper = new MyDatabaseHelper(context);
		// One open at a time, so that a new database is created only once
		synchronized (BaseDao.class) {
			db = helper.getWritableDatabase();
		}
	}
	
	public Cursor query(String[] colums, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		Cursor c = null;
		try {
			c = db.query(table, colums, selection, selectionArgs, groupBy, having, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}
	
	public int update(ContentValues values, String whereClause, String[] whereArgs) {
		try {
			// setTransactionSuccessful is reached only when the update succeeds; otherwise
			// endTransaction in finally rolls the change back. insert and delete follow the same
			// pattern.
			db.beginTransaction();
			int index = db.update(table, values, whereClause, whereArgs);
			db.setTransactionSuccessful();
			return index;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		return 0;
	}
	
	public long insert(String nullColumnHack, ContentValues values) {
		try {
			db.beginTransaction();
			long id = db.insert(table, nullColumnHack, values);
			db.setTransactionSuccessful();
			
			return id;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		return -1;
	}
	
	public int delete(String whereClause, String[] whereArgs) {
		try {
			db.beginTransaction();
			int index = db.delete(table, whereClause, whereArgs);
			db.setTransactionSuccessful();
			return index;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		return 0;
	}
	
	public boolean checkItemExisting(String columnName, String value) {
		Cursor c = null;
		
		try {
			// The column name is pasted into the SQL while the value is bound as an argument; the
			// single count(1) row is nonzero when any row matches.
			c = query(new String[] { "count(1)" }, columnName + "=?", new String[] { value }, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (c != null) {
			boolean ok = c.moveToFirst();
			if (ok) {
				int count = c.getInt(0);
				ok = count != 0;
			}
			c.close();
			return ok;
		}
		
		return false;
	}
	
	/**
	 * Closes the helper and with it the database; returns false only when there is no helper.
	 */
	public boolean close() {
		if (helper != null) {
			helper.close();
			return true;
		}
		return false;
	}
}
