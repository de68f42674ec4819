/*
 * Robolectric tests of the wallpaper detail screen. Each test opens it the way a grid tap does,
 * then checks the pager position and paging, action-bar toggling on tap, and the download,
 * set-wallpaper and share menu actions with the server running or stopped. The static
 * MainFragment.imageList is filled by the grid and paged by the detail screen, and the index field
 * is set by openImage before each test reads it.
 */
package com.beltavia.worldscenic;

import static com.beltavia.worldscenic.TestApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.beltavia.worldscenic.provider.fragment.MainFragment;
import com.beltavia.worldscenic.task.MD5;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest {

    /**
     * Set only by openImage; a -1 from a missing extra would make imageList.get throw.
     */
    private int index;

    /**
     * Taps the middle thumbnail of a grid row and starts the screen it asks for, with the server
     * up or down.
     */
    private ImageDetailActivity openImage(boolean serverDown) throws Exception {
        ImageGridActivity grid = TestApp.startGrid().get();
        ListView list = ((PullToRefreshListView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
        // Row 3 and its second cell must exist before the tap, so the test waits for more than
        // three rows.
        until(() -> list.getChildCount() > 3);
        View thumbnail = ((ViewGroup) list.getChildAt(3)).getChildAt(1);
        thumbnail.performClick();
        // Under Robolectric the click only records the intent instead of launching anything, so
        // the intent is built into the activity by hand below.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), intent.getComponent().getClassName());
        index = intent.getIntExtra(ImageDetailActivity.EXTRA_IMAGE, -1);
        // The tapped cell's tag must equal the thumbnail URL at the intent's index, which ties the
        // extra to the cell that was tapped.
        assertEquals(thumbnail.getTag(), MainFragment.imageList.get(index).getThumbURL());
        // The server goes down only after the grid has loaded, so the list is full but the detail
        // screen's own fetches fail.
        if (serverDown) {
            TestApp.serverDown();
        }
        return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
    }

    /** The page that shows this image. */
    private static ImageView page(ViewPager pager, int index) {
        // Pager children are page containers in no fixed order, so each first child is matched by
        // its tag, which loadImage sets to the full URL; null means that page is not attached.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            if (MainFragment.imageList.get(index).getFullURL().equals(page.getTag())) {
                return (ImageView) page;
            }
        }
        return null;
    }

    private static File saved(String name) {
        // The file the app is expected to write: DCIM/World Scenic/ plus the MD5 of the name plus
        // .jpg on external storage.
        return new File(Environment.getExternalStorageDirectory(), "DCIM/World Scenic/" + MD5.crypt(name) + ".jpg");
    }

    @Test
    public void pagerOpensAtTheTappedImageSwipesAndTapTogglesTheActionBar() throws Exception {
        ImageDetailActivity detail = openImage(false);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        assertEquals(index, pager.getCurrentItem());
        assertEquals(MainFragment.imageList.size(), pager.getAdapter().getCount());
        // A drag from x=300 to x=10 at the same height swipes to the next page.
        TestApp.drag(detail, 300, 200, 10, 200);
        int next = index + 1;
        until(() -> pager.getCurrentItem() == next && page(pager, next) != null
                && page(pager, next).getDrawable() instanceof BitmapDrawable);
        assertEquals(640, ((BitmapDrawable) page(pager, next).getDrawable()).getBitmap().getHeight());
        // The action bar starts hidden, and each tap on the page toggles it through the activity's
        // click listener that ImageDetailFragment installs.
        assertFalse(detail.getSupportActionBar().isShowing());
        page(pager, next).performClick();
        assertTrue(detail.getSupportActionBar().isShowing());
        page(pager, next).performClick();
        assertFalse(detail.getSupportActionBar().isShowing());
    }

    @Test
    public void downloadSavesTheWallpaperWithoutAnInterstitial() throws Exception {
        ImageDetailActivity detail = openImage(false);
        String url = MainFragment.imageList.get(index).getFullURL();
        shadowOf(detail).clickMenuItem(R.id.menu_download_wallpaper);
        // Both conditions must hold, because the file can appear before the toast is shown.
        until(() -> saved(url).exists() && ShadowToast.getTextOfLatestToast().startsWith("Wallpaper saved"));
        assertEquals("Wallpaper saved in World Scenic", ShadowToast.getTextOfLatestToast());
        // The first broadcast is expected to be the media-scanner request for exactly the saved
        // file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved(url)), scan.getData());
        assertEquals(0, MyApplication.adShowTimes);
    }

    @Test
    public void downloadWithNothingToFetchSaysItFailed() throws Exception {
        // With the server down after the grid has loaded, the only expected outcome of a download
        // is the save-failed toast.
        ImageDetailActivity detail = openImage(true);
        shadowOf(detail).clickMenuItem(R.id.menu_download_wallpaper);
        until(() -> detail.getString(R.string.wallpaper_save_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Robolectric's own WallpaperManager shadow needs a class of SDK 36; this one keeps the bitmap. */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Static so that the test can read it after the app calls setBitmap through the shadow.
         */
        static Bitmap wallpaper;

        /**
         * Matches the four-argument WallpaperManager.setBitmap and returns a nonzero id, so the
         * app sees a successful call.
         */
        @Implementation
        protected int setBitmap(Bitmap image, Rect crop, boolean allowBackup, int which) {
            wallpaper = image;
            return 1;
        }
    }

    @Test
    @Config(shadows = Wallpapers.class)
    public void setGivesTheBitmapToTheWallpaperManagerAndKeepsACopy() throws Exception {
        ImageDetailActivity detail = openImage(false);
        String url = MainFragment.imageList.get(index).getFullURL();
        shadowOf(detail).clickMenuItem(R.id.menu_set_wallpaper);
        // Setting the wallpaper also writes the saved copy, so the file's existence marks that the
        // action has finished before the toast is read.
        until(() -> saved(url).exists());
        assertEquals(detail.getString(R.string.wallpaper_set_succeed), ShadowToast.getTextOfLatestToast());
        assertNotNull(Wallpapers.wallpaper);
    }

    @Test
    public void shareSendsTheSavedFileInAChooser() throws Exception {
        ImageDetailActivity detail = openImage(false);
        String url = MainFragment.imageList.get(index).getFullURL();
        shadowOf(detail).clickMenuItem(R.id.menu_share_wallpaper);
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // saved receives the URL's hash instead of the URL, so the expected shared file is named
        // MD5(MD5(url)).jpg, unlike the download check, which uses MD5(url).
        assertEquals(Uri.fromFile(saved(MD5.crypt(url))), send.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must contain the current category and a store link for the app's package; the
        // message argument prints the text if the check fails.
        assertTrue(text, text.contains(MainFragment.categoryName) && text.contains("details?id=com.beltavia.worldscenic"));
    }
}
