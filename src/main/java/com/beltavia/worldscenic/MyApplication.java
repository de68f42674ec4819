/*
 * Holds process-wide state: screen metrics and a square wallpaper size worked out once in
 * onCreate, a language index used to pick localized titles, ad counters, and a shared preferences
 * file read by static helpers. Two image fetchers are built on first request and then reused, one
 * for thumbnails and one for full images. Each has its own disk cache directory and a memory cache
 * of a quarter of the memory class. The static preference helpers need onCreate to have run first,
 * because cachePref is null until then.
 */
package com.beltavia.worldscenic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.beltavia.worldscenic.cache.ImageCache;
import com.beltavia.worldscenic.cache.ImageFetcher;
import com.beltavia.worldscenic.cache.Utils;
import com.beltavia.worldscenic.model.CacheKeys;

import java.util.Locale;

public class MyApplication extends Application {

	/**
	 * Preference key that marks the user as having gone through the rating prompt; checkAppRating
	 * reads it and setAppRated sets it.
	 */
	private static final String KEY_USER_RATED = "key_user_rated";
	
	private static final String IMAGE_CACHE_THUMB_DIR = ".thumbs";
	private static final String IMAGE_CACHE_FULL_DIR = ".full";
	public static boolean isInChina = Utils.isInChina();

	public static final int bg_color = Color.rgb(0x0D, 0x82, 0xBF);
	
	public static int SCREEN_HEIGHT;
	public static float SCREEN_DENSITY;
	public static int WALLPAPER_WIDTH;
	public static int WALLPAPER_HEIGHT;
	public static int LANGUAGE_CODE;

	public static int adShowTimes = 0;
	public static long lastAdShowTime = 0;
	
	private ImageFetcher mThumbnailImageFetcher;
	private ImageFetcher mFullImageFetcher;

	public static SharedPreferences cachePref;

	@Override
	public void onCreate() {
		super.onCreate();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		SCREEN_HEIGHT = dm.heightPixels;
		SCREEN_DENSITY = dm.density;
		
		// Only heights above 1280 pixels get the larger size: a 1920-pixel-tall screen gives 2048,
		// while exactly 1280 gives 1024.
		if (SCREEN_HEIGHT > 1280) {
			WALLPAPER_WIDTH = 2048;
		}else {
			WALLPAPER_WIDTH = 1024;
		}
		
		WALLPAPER_HEIGHT = WALLPAPER_WIDTH;
		
		// Must be assigned before any static preference helper below is called.
		cachePref = getApplicationContext().getSharedPreferences(CacheKeys.KEY_PREF_GENERAL_CACHE, Context.MODE_PRIVATE);
	}

	public ImageFetcher getThumbnailImageFetcher() {
		if (mThumbnailImageFetcher == null) {
			final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
					getApplicationContext(), IMAGE_CACHE_THUMB_DIR);

			// Set memory cache to 25% of mem class
			cacheParams.setMemCacheSizePercent(0.25f);
			// Thumbnails are bounded by the full screen width and height, show a loading drawable
			// and appear without a fade-in.
			mThumbnailImageFetcher = new ImageFetcher(getApplicationContext(),
					getScreenWidth(), getScreenHeight());
			mThumbnailImageFetcher.setLoadingImage(R.drawable.cache_pic);
			mThumbnailImageFetcher.setImageFadeIn(false);
			mThumbnailImageFetcher.addImageCache(cacheParams);
		}
		return mThumbnailImageFetcher;
	}

	public ImageFetcher getFullImageFetcher() {
		if (mFullImageFetcher == null) {
			final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
					getApplicationContext(), IMAGE_CACHE_FULL_DIR);

			// Set memory cache to 25% of mem class
			cacheParams.setMemCacheSizePercent(0.25f);
			// Full images are decoded to the shorter screen side, for example 1080 on a 1080x1920
			// screen.
			int size = Math.min(getScreenWidth(), getScreenHeight());
			mFullImageFetcher = new ImageFetcher(getApplicationContext(), size);
			mFullImageFetcher.addImageCache(cacheParams);
		}
		return mFullImageFetcher;
	}
	
	public static final int getScaledSize(int size) {
		// Converts density-independent units to pixels, rounding half up: 10 at density 1.5 gives
		// 15.5, truncated to 15, and 48 at 2.0 gives 96.
		return (int) (size * SCREEN_DENSITY + 0.5);
	}
	
	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * LANGUAGE_CODE keeps its default 0 until this runs. Locale.equals needs both language and
	 * country to match, so Chinese without a country also maps to 0.
	 */
	public void update() {
		adShowTimes = 0;
		Locale lan = Locale.getDefault();
		if (lan.equals(Locale.CHINA)) {
			LANGUAGE_CODE = 2;
		} else if (lan.equals(Locale.TAIWAN)) {
			LANGUAGE_CODE = 3;
		} else if (lan.equals(Locale.JAPAN)) {
			LANGUAGE_CODE = 1;
		} else {
			LANGUAGE_CODE = 0;
		}
	}
	
	public static boolean checkAppRating() {
		return cachePref.getBoolean(KEY_USER_RATED, false);
	}
	
	public static void setAppRated() {
		cachePref.edit().putBoolean(KEY_USER_RATED, true).commit();
	}
	
	public static String getBannerID() {
		// Returns the stored ID when the key exists, otherwise the fixed fallback string.
		return cachePref.contains(CacheKeys.KEY_PREF_AD_BANNER_ID) ? cachePref.getString(CacheKeys.KEY_PREF_AD_BANNER_ID, "BANNER_AD_ID_PLACEHOLDER")
				: "BANNER_AD_ID_PLACEHOLDER";
	}

	public static String getInterstitialID() {
		return cachePref.contains(CacheKeys.KEY_PREF_AD_INTERSTITIAL_ID) ? cachePref.getString(CacheKeys.KEY_PREF_AD_INTERSTITIAL_ID, "INTERSTITIAL_AD_ID_PLACEHOLDER")
				: "INTERSTITIAL_AD_ID_PLACEHOLDER";
	}
}
