/*
 * Holds the names of the shared-preference files and entries used to cache update times, ad
 * identifiers and category or general data.
 */
package com.beltavia.worldscenic.model;

public class CacheKeys {
	
	public static final String KEY_PREF_LAST_UPDATE_TIME = "pref_last_update_time";

	public static final String KEY_PREF_AD_BANNER_ID = "pref_ad_banner_id";

	public static final String KEY_PREF_AD_INTERSTITIAL_ID = "pref_ad_interstitial_id";
	
	public static final String KEY_PREF_CATEGORY_CACHE = "pref_category_cache";
	
	public static final String KEY_PREF_GENERAL_CACHE = "pref_general_cache";
}
