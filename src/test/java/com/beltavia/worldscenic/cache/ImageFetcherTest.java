/*
 * Checks the app's image fetchers against the stub backend. A downloaded thumbnail is 96 px wide
 * and the loading image 16 px, so width tells them apart. shown() returns the bitmap a view holds,
 * or null when it holds none.
 */
package com.beltavia.worldscenic.cache;

import static com.beltavia.worldscenic.TestApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.beltavia.worldscenic.MyApplication;
import com.beltavia.worldscenic.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {
    private static final String GREEN = "http://wallpapers.example/thumbs/forests/0.png";
    private static final String PURPLE = "http://wallpapers.example/thumbs/cities/0.png";

    private static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void aViewShowsItsLatestUrlAndASecondLoadComesFromMemory() throws Exception {
        StubBackend.start();
        ImageFetcher fetcher = ((MyApplication) RuntimeEnvironment.getApplication()).getThumbnailImageFetcher();
        ImageView purple = new ImageView(RuntimeEnvironment.getApplication());
        fetcher.loadImage(PURPLE, purple);
        // The first view loads PURPLE from the server so that it is in memory for the checks
        // below.
        until(() -> shown(purple).getWidth() == 96);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        fetcher.loadImage(GREEN, view);
        // A view given two URLs ends up with the latest one's bitmap, and the very same instance
        // as the first view, so it was served from memory.
        fetcher.loadImage(PURPLE, view);
        until(() -> true);
        assertSame(shown(purple), shown(view));

        TestApp.serverDown();
        ImageView again = new ImageView(RuntimeEnvironment.getApplication());
        fetcher.loadImage(GREEN, again);
        // The server is down and the looper is not run, so a 96 px image here must come from what
        // was kept in memory.
        assertEquals(96, shown(again).getWidth());
    }

    @Test
    public void pausedWorkWaitsAndExitingEarlySkipsIt() throws Exception {
        StubBackend.start();
        ImageFetcher fetcher = ((MyApplication) RuntimeEnvironment.getApplication()).getThumbnailImageFetcher();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        fetcher.setPauseWork(true);
        fetcher.loadImage(GREEN, view);
        // While paused, neither the wait nor running the looper gets past the 16 px loading image.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, shown(view).getWidth());
        fetcher.setPauseWork(false);
        until(() -> shown(view).getWidth() == 96);

        // With tasks exiting early, a new load leaves the loading image in place.
        fetcher.setExitTasksEarly(true);
        fetcher.loadImage(PURPLE, view);
        until(() -> true);
        assertEquals(16, shown(view).getWidth());
    }

    @Test
    public void wallpaperBitmapsAreFetchedOnceAtFullSize() throws Exception {
        StubBackend.start();
        ImageFetcher fetcher = ((MyApplication) RuntimeEnvironment.getApplication()).getFullImageFetcher();
        String url = "http://wallpapers.example/photos/forests/0.png";
        // The full fetcher returns bitmaps at full size, 640 px tall; a second call works with the
        // server down, while a photo never fetched gives null.
        assertEquals(640, fetcher.getWallpaperBitmap(url).getHeight());
        TestApp.serverDown();
        assertEquals(640, fetcher.getWallpaperBitmap(url).getHeight());
        assertNull(fetcher.getWallpaperBitmap("http://wallpapers.example/photos/forests/1.png"));
    }
}
