package com.beltavia.worldscenic.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.LruCache;

import com.beltavia.worldscenic.task.MD5;

import java.io.File;

/**
 * Bitmaps kept in memory by URL, and downloaded files kept in a folder of the app's cache dir.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;

    private final File mDiskCacheDir;

    public ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        mDiskCacheDir = params.diskCacheDir;
        mDiskCacheDir.mkdirs();
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return mMemoryCache.get(url);
    }

    public void addBitmapToMemCache(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
    }

    /**
     * The file that holds the download of this URL, whether or not it exists yet.
     */
    public File getDiskCacheFile(String url) {
        return new File(mDiskCacheDir, MD5.crypt(url));
    }

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    public static class ImageCacheParams {
        final File diskCacheDir;
        int memCacheSize;

        public ImageCacheParams(Context context, String dirName) {
            diskCacheDir = new File(context.getCacheDir(), dirName);
        }

        /**
         * Sets the memory cache, in kilobytes, to this share of the maximum heap.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
