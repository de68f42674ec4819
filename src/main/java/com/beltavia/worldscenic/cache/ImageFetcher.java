package com.beltavia.worldscenic.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images by URL into ImageViews: from the memory cache at once, else in the background from
 * the disk cache or the network, decoded down to the image size.
 */
public class ImageFetcher {

    private final Context mContext;
    private int mImageWidth;
    private int mImageHeight;
    private Bitmap mLoadingBitmap;
    private boolean mFadeInBitmap = true;
    private ImageCache mImageCache;
    private volatile boolean mExitTasksEarly;
    private boolean mPauseWork;
    private final Object mPauseWorkLock = new Object();

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        mContext = context;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public ImageFetcher(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    public void setImageSize(int size) {
        mImageWidth = size;
        mImageHeight = size;
    }

    /**
     * While paused, background loads wait before touching the disk or the network.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * While set, background loads that have not started their work give up.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    public void loadImage(String url, ImageView imageView) {
        if (url == null) {
            return;
        }
        imageView.setTag(url);
        Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageBitmap(mLoadingBitmap);
            new BitmapWorkerTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Blocks until the image is on disk and returns it at full size, or null when it can't be
     * fetched. The bitmap is the caller's own.
     */
    public Bitmap getWallpaperBitmap(String url) {
        File file = fetch(url);
        return file == null ? null : BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Downloads the URL into the disk cache once; returns the cached file, or null on failure.
     */
    private File fetch(String url) {
        File file = mImageCache.getDiskCacheFile(url);
        if (file.exists()) {
            return file;
        }
        HttpURLConnection conn = null;
        try {
            File temp = File.createTempFile("download", null, file.getParentFile());
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                temp.renameTo(file);
            }
            temp.delete();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return file.exists() ? file : null;
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the image at least the
     * requested size.
     */
    private Bitmap decodeSampled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (mImageWidth > 0 && mImageHeight > 0
                && options.outWidth / (sampleSize * 2) >= mImageWidth
                && options.outHeight / (sampleSize * 2) >= mImageHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mUrl;
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(String url, ImageView imageView) {
            mUrl = url;
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                while (mPauseWork) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            if (mExitTasksEarly) {
                return null;
            }
            File file = fetch(mUrl);
            Bitmap bitmap = file == null ? null : decodeSampled(file.getPath());
            if (bitmap != null) {
                mImageCache.addBitmapToMemCache(mUrl, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();
            // The view may have been handed another URL since this load began.
            if (bitmap != null && imageView != null && mUrl.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
                if (mFadeInBitmap) {
                    imageView.setAlpha(0f);
                    imageView.animate().alpha(1f);
                }
            }
        }
    }
}
