/*
 * Fetches ad unit IDs as JSON on a background task and caches them in the private general-cache
 * preferences opened in the constructor. updateAdmobIDInBackground registers this object as the
 * listener of an HttpAsyncTask. When onReceivedData gets the reply, it parses it and commits each
 * non-empty ID under its own key. A missing or empty value leaves the ID already cached there in
 * place.
 */
package com.beltavia.worldscenic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.beltavia.worldscenic.model.CacheKeys;
import com.beltavia.worldscenic.task.HttpAsyncTask;
import com.beltavia.worldscenic.task.HttpTaskLisenter;
import com.beltavia.worldscenic.task.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the banner and interstitial ad IDs and caches them in the general cache preferences.
 */
public class AdmobIDLoader implements HttpTaskLisenter {
    SharedPreferences mPref;
    Context mContext;
    public AdmobIDLoader(Context ctx) {
        mContext = ctx;
        mPref = ctx.getSharedPreferences(CacheKeys.KEY_PREF_GENERAL_CACHE,
                Context.MODE_PRIVATE);
    }

    public void updateAdmobIDInBackground() {
        HttpAsyncTask task = new HttpAsyncTask(mContext);
        task.setHttpTaskListener(this);
        task.executeOnExecutor(HttpAsyncTask.DUAL_THREAD_EXECUTOR, 0);
    }
    @Override
    public void setFake(boolean isFake) {
    }

    @Override
    public void onTaskError(int what) {
    }

    @Override
    public void onTaskCompleted(Result result) {
    }

    @Override
    public void onReceivedData(String data) {
        // Both keys are read before anything is written. If either key is absent, getString throws
        // JSONException and neither ID is stored, even one that was present.
        if (data != null) {
            try {
                JSONObject idJson = new JSONObject(data);
                String bannerID = idJson.getString("banner");
                String interstitialID = idJson.getString("interstitial");
                if (!TextUtils.isEmpty(bannerID)) {
                    mPref.edit().putString(CacheKeys.KEY_PREF_AD_BANNER_ID, bannerID).commit();
                }
                if (!TextUtils.isEmpty(interstitialID)) {
                    mPref.edit().putString(CacheKeys.KEY_PREF_AD_INTERSTITIAL_ID, interstitialID).commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String generateURL() {
        return "http://api.example/admin/api/adid/?filter=android";
    }
}
