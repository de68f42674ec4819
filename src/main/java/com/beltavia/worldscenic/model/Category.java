/*
 * Models a wallpaper category and builds it either from a server JSON album or from a database
 * cursor row. The same key constants serve as JSON field names and as cursor column names.
 * storeCategories is the write path: it parses an "albums" response and hands each parsed category
 * to the DAO. parseFromCursor is the read path that turns a query result back into objects.
 * Several keys depend on MyApplication.isInChina, so the JSON fields, the database columns and the
 * cover URLs all follow the same regional choice.
 */
package com.beltavia.worldscenic.model;

import android.database.Cursor;

import com.beltavia.worldscenic.MyApplication;
import com.beltavia.worldscenic.db.CategoryDAO;
import com.beltavia.worldscenic.task.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    public static final String KEY_SERVER = "http://wallpapers.example";
	/**
	 * parseFromCursor also looks up columns by these keys, so the stored columns have to carry the
	 * names that match the current region.
	 */
	public static final String KEY_NAME = MyApplication.isInChina ? "id" : "name";

	public static final String KEY_TITLE = MyApplication.isInChina ? "desc" : "description";

    public static final String KEY_PHOTO_COUNT = "photocount";
    
    public static final String KEY_COVER_URL = "cover_url";
    
    public static final String KEY_FOLLOW = "is_following";

	public static final String KEY_FLAG = "flag";
	
	/**
	 * Values kept in the following flag: 1 marks a followed category and 0 an unfollowed one,
	 * which is also the default of isFollowing.
	 */
	public static final int FLAG_FOLLOWING = 1;

	public static final int FLAG_UNFOLLOWING = 0;
	
    private String name = "-1";
    
    private String title;
    
    private String coverURL;
    
    private int photoCount;
    
    private int isFollowing = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCoverURL() {
		return coverURL;
	}

	public void setCoverURL(String coverURL) {
		this.coverURL = coverURL;
	}

	public int getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	public void setFollowingFlag(int flag) {
		this.isFollowing = flag;
	}
	
	public int getFollowingFlag() {
		return this.isFollowing;
	}
	
    /**
     * Name and title are required: if either is missing, getString throws and null is returned,
     * while a missing photo count leaves it at 0. Outside China the cover comes from the cover_url
     * field; it is URL-encoded and every "%2F" is turned back into "/" so slashes stay path
     * separators, e.g. an encoded "covers%2Fsea.jpg" becomes "covers/sea.jpg". In China the cover
     * path is built from the category name instead.
     */
    public static Category parseFromJson(JSONObject json) {
        Category category = null;
        String formatStr = "http://wallpapers.example/%s";
        String coverUrl = null;
        try {
            category = new Category();
            category.setName(json.getString(KEY_NAME));
            String titleStr = json.getString(KEY_TITLE);
            if(json.has(KEY_PHOTO_COUNT)) {
                int count = json.getInt(KEY_PHOTO_COUNT);
                category.setPhotoCount(count);
            }
            
            category.setTitle(titleStr);
            
            if(MyApplication.isInChina) {
            	coverUrl = String.format("http://cdn.example/data/cover/%s.jpg", category.getName());
            } else {
            	coverUrl = String.format(formatStr,Util.urlEncode(json.getString(KEY_COVER_URL)).replace("%2F", "/"));
            }
            
            category.setCoverURL(coverUrl);

        } catch (JSONException e) {
            e.printStackTrace();
            category = null;
        }
        return category;
    }


    /**
     * A null cursor gives an empty list. Rows are read from the first to the last, and the cursor
     * is then closed, so the caller cannot read it again.
     */
    public static List<Category> parseFromCursor(Cursor c) {
        List<Category> categories = new ArrayList<Category>(0);
        if(c != null) {
            c.moveToFirst();
            while(!c.isAfterLast()) {
                Category category = new Category();
                category.setName(c.getString(c.getColumnIndex(KEY_NAME))); 
                category.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                category.setCoverURL(c.getString(c.getColumnIndex(KEY_COVER_URL)));
                category.setPhotoCount(c.getInt(c.getColumnIndex(KEY_PHOTO_COUNT)));
                category.setFollowingFlag(c.getInt(c.getColumnIndex(KEY_FOLLOW)));
                categories.add(category);
                c.moveToNext();
            }
            if(c != null) {
                c.close();
            }
        }
        
        return categories;
    }

    /**
     * Returns true only if at least one album was parsed and added. A status other than "ok", an
     * empty album list or bad JSON leaves the database untouched. Both menu lists may sync at
     * once, so one store runs at a time.
     */
    public static synchronized boolean storeCategories(String jsonStr, CategoryDAO dao) {
        boolean updateSucceed = false;
        // Read once, before any category of this response is added, so every album in the batch
        // sees the same answer.
        boolean isFirstTime = dao.checkFirstTime();
       
        try {
            JSONObject json = new JSONObject(jsonStr);
            //check status
            String status = json.getString("status");
            if(status.equals("ok")) {
                JSONArray albums = json.getJSONArray("albums");
                int length = 0;
                // An empty albums array returns false without clearing any flags.
                if(albums != null && (length = albums.length()) > 0) {
                    //clear following flag
                    dao.clearFlag();
                    // A null entry, or one that parseFromJson rejects, is skipped. An entry that
                    // is not a JSON object makes getJSONObject throw, which returns false even
                    // though earlier categories were already added.
                    for(int i = 0; i < length; i++) {
                        json = albums.getJSONObject(i);
                        if(json != null) {
                            Category category = Category.parseFromJson(json);
                            if(category != null) {
                                /* Default recommend the first 5 categories*/
                                if(isFirstTime && i < Math.min(length, 5)) {
                                    // On first run, indices 0 to 4 are followed: 12 albums mark
                                    // indices 0-4, and 3 albums mark all three. Skipped entries
                                    // still count toward the index, so a rejected entry among the
                                    // first five lowers the number followed.
                                    category.setFollowingFlag(FLAG_FOLLOWING);
                                }
                                dao.addCategory(category);
                                updateSucceed = true;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return updateSucceed;
    }
}
