/*
 * Turns photo-list responses into wallpaper objects that hold a thumbnail URL and a full-size
 * image URL. parseFromJsonObject checks the response status and passes the photos array to
 * parseFromJsonArray, which calls parseFromJson for each entry. Each step returns an empty list or
 * null instead of throwing. The JSON keys and the URL template depend on MyApplication.isInChina.
 */
package com.beltavia.worldscenic.model;

import com.beltavia.worldscenic.MyApplication;
import com.beltavia.worldscenic.task.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wallpaper {
    
    public static final String KEY_PREF_WALLPAPER_CACHE = "pref_wallpaper_cache";
    
    public static final String KEY_PREF_PHOTOLIST_PREFIX = "pref_list_";

    public static final String KEY_PREF_PHOTOLIST_UPDATE_TIME_PREFIX = "pref_update_time_list_";
    
	public static final String KEY_THUMB = MyApplication.isInChina ? "thumb" : "thumb_url";
    public static final String KEY_FULL = MyApplication.isInChina ? "path" : "url";
    
    private String thumbURL;
    
    private String fullURL;
    
    private String albumName;
    
    public String getThumbURL() {
        return thumbURL;
    }
    
    public void setThumbURL(String thumbURL) {
        this.thumbURL = thumbURL;
    }
    
    public String getFullURL() {
        return fullURL;
    }
    
    public void setFullURL(String fullURL) {
        this.fullURL = fullURL;
    }
    
    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }
    
    public String getAlbumName() {
        return albumName;
    }

    /**
     * Both paths are required: if either key is missing, getString throws and null is returned.
     * Each path is URL-encoded, every "%2F" is turned back into "/" so the directory structure
     * survives, and the result goes into the region's template.
     */
    public static Wallpaper parseFromJson(JSONObject json) {
        Wallpaper image = null;
        String formatStr = "http://wallpapers.example%s";
        
        try {
            image = new Wallpaper();
            if(MyApplication.isInChina) {
                formatStr = "http://cdn.example/%s";
            }
            
            image.setThumbURL(String.format(formatStr,Util.urlEncode(json.getString(KEY_THUMB)).replace("%2F", "/")));
            image.setFullURL(String.format(formatStr, Util.urlEncode(json.getString(KEY_FULL)).replace("%2F", "/")));
        } catch (JSONException e) {
            e.printStackTrace();
            image = null;
        }

        return image;
    }

    /**
     * A null string yields an empty list. Entries that parse to null are skipped. A JSON error,
     * including an entry that is not an object, stops parsing, but the wallpapers already added
     * are still returned.
     */
    public static List<Wallpaper> parseFromJsonArray(String jsonStr) {
        List<Wallpaper> iamges = new ArrayList<Wallpaper>(0);
        if (jsonStr != null) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(jsonStr);

                int length = 0;
                if (jsonArray != null && (length = jsonArray.length()) > 0) {

                    for (int i = 0; i < length; i++) {
                        JSONObject jobject = jsonArray.getJSONObject(i);
                        if (jobject != null) {
                            Wallpaper w = Wallpaper.parseFromJson(jobject);
                            if (w != null) {
                                iamges.add(w);
                            }
                        }
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return iamges;
    }
    
    /**
     * Only a status of "ok" yields wallpapers; a missing status or photos key, or bad JSON, gives
     * an empty list. The photos value is read as a string and then parsed again as an array.
     */
    public static List<Wallpaper> parseFromJsonObject(String jsonStr) {
        List<Wallpaper> iamges = new ArrayList<Wallpaper>(0);
        if(jsonStr != null) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(jsonStr);
                String status = jsonObj.getString("status");
                if(status != null && status.equals("ok")) {
                    String photos = jsonObj.getString("photos");
                    iamges = Wallpaper.parseFromJsonArray(photos);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return iamges;
    }
}
