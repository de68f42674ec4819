/*
 * Shows the wallpapers of the current list full screen in a swipeable pager and lets the user
 * save, set as wallpaper or share the image on screen. The list is copied from MainFragment in
 * onCreate, and the adapter and the menu actions all index that copy by the pager's current item.
 * Each action fetches the full-size bitmap through the application's full image fetcher on a
 * background task. The shared wallpaperSetting flag lets only one action run at a time. Results
 * are written to external storage by saveWallpaper(Bitmap, String), and an interstitial ad may be
 * shown when an action starts.
 */
package com.beltavia.worldscenic;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.beltavia.worldscenic.cache.AsyncTask;
import com.beltavia.worldscenic.cache.ImageCache;
import com.beltavia.worldscenic.model.Wallpaper;
import com.beltavia.worldscenic.provider.fragment.ImageDetailFragment;
import com.beltavia.worldscenic.provider.fragment.MainFragment;
import com.beltavia.worldscenic.task.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageDetailActivity extends SherlockFragmentActivity implements View.OnClickListener,AdListener {
    public static final String EXTRA_IMAGE = "extra_image";

    private ImagePagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Snapshot of MainFragment.imageList taken in onCreate. Later additions or removals in that
     * list do not reach the pager or the menu actions.
     */
    private List<Wallpaper> imageList;
    private InterstitialAd mInterstitialAd;
    /**
     * True while a save, set or share task is running. It is checked at the start of each action
     * and cleared in that task's onPostExecute, so taps during a running task are ignored.
     */
    protected boolean wallpaperSetting;
    /**
     * Limits the interstitial to one showing per activity instance, on top of the app-wide limits
     * checked in displayAdView.
     */
    private boolean adHasShowed;
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        // The ad is requested at once so it may have loaded by the time a menu action runs.
        // displayAdView shows it only if isReady() reports true.
        mInterstitialAd = new InterstitialAd(this,MyApplication.getInterstitialID());
        mInterstitialAd.setAdListener(this);  
        mInterstitialAd.loadAd(new AdRequest());  

        imageList = new ArrayList<Wallpaper>(0);
        imageList.addAll(MainFragment.imageList);
        setTitle(MainFragment.title);

        // Set up ViewPager and backing adapter
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
        // Keeps two pages on each side of the current one alive, so nearby images are already in
        // place when the user swipes.
        mPager.setOffscreenPageLimit(2);

        // Set up activity to go full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set action bar background color
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(MyApplication.bg_color));

        // Show title text and set home as up
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            }
        });

        // Start low profile mode and hide ActionBar
        mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // With the low-profile flag above, the screen starts with the system UI dimmed and the bar
        // hidden. onClick switches between this state and the normal one.
        actionBar.hide();

        // Set the current item based on the extra passed in to this activity
        final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
        // The default of -1 leaves the pager on its first page. Any other value is used directly
        // as an index into imageList.
        if (extraCurrentItem != -1) {
            mPager.setCurrentItem(extraCurrentItem);
        }

    }

    private void displayAdView() {
        long time = System.currentTimeMillis();
        // All four conditions must hold: the ad has loaded, it has not been shown by this
        // activity, MyApplication has counted fewer than 5 showings, and more than 60000 ms have
        // passed since the last one. For example, with 4 showings and the last one 45 s ago, 45000
        // is not above 60000, so nothing is shown. The counters change only when the ad is
        // actually shown.
        if(mInterstitialAd.isReady() && !adHasShowed && MyApplication.adShowTimes < 5 && time - MyApplication.lastAdShowTime > 60000) {
            mInterstitialAd.show();
            adHasShowed = true;
            MyApplication.lastAdShowTime = time;
            MyApplication.adShowTimes ++;
        } 
    }
    /**
     * The fetcher's exit-early flag is cleared while this screen is in front, and onPause sets it
     * to true again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).getFullImageFetcher().setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).getFullImageFetcher().setExitTasksEarly(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Up navigation closes this activity.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.menu_download_wallpaper:
                saveWallpaper();
                handled = true;
                break;
            case R.id.menu_set_wallpaper:
                setWallpaper();
                handled = true;
                break;
            case R.id.menu_share_wallpaper:
                shareWallpaper();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }


    private void saveWallpaper() {
        // The flag is set before the task starts and cleared only in onPostExecute. Repeated taps
        // are ignored until the file is written or the fetch fails.
        if (!wallpaperSetting) {
            displayAdView();
            Toast.makeText(getApplicationContext(), R.string.wallpaper_preparing,
                    Toast.LENGTH_SHORT).show();
            wallpaperSetting = true;
            // The image is taken from the page on screen when the action starts, even if the user
            // swipes away before the task finishes.
            Wallpaper image = imageList.get(mPager.getCurrentItem());
            new AsyncTask<Object, Void, File>() {
                String url;

                @Override
                protected File doInBackground(Object... params) {
                    url = (String) params[0];
                    Bitmap bmp = ((MyApplication) getApplication())
                        .getFullImageFetcher().getWallpaperBitmap(url);

                    if (bmp != null) {
                        // The file is named by the MD5 of url, so saving the same image twice
                        // returns the file that already exists. The bitmap is recycled once it has
                        // been written.
                        File file = saveWallpaper(bmp, url);
                        bmp.recycle();
                        return file;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    wallpaperSetting = false;
                    if (file != null) {
                        // The toast names the parent folder, which is the app name under DCIM.
                        String toastStr = String.format(getResources().getString(R.string.wallpaper_save_succeed), file.getParentFile().getName());
                        Toast.makeText(getApplicationContext(), toastStr,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.wallpaper_save_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image.getFullURL());
        }
    }

    private void setWallpaper() {
        if (!wallpaperSetting) {
            displayAdView();
            Toast.makeText(getApplicationContext(), R.string.wallpaper_setting,
                    Toast.LENGTH_SHORT).show();
            wallpaperSetting = true;
            Wallpaper image = imageList.get(mPager.getCurrentItem());
            new AsyncTask<Object, Void, Bitmap>() {
                String url;

                @Override
                protected Bitmap doInBackground(Object... params) {
                    url = (String) params[0];
                    Bitmap bmp = ((MyApplication) getApplication())
                            .getFullImageFetcher().getWallpaperBitmap(url);

                    if (bmp != null) {
                        try {

                            // If setBitmap throws IOException, the user sees the same failure
                            // toast as for a failed fetch.
                            WallpaperManager.getInstance(getApplicationContext())
                                .setBitmap(bmp);
                            return bmp;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Bitmap bmp) {
                    super.onPostExecute(bmp);
                    wallpaperSetting = false;
                    if (bmp != null) {
                        Toast.makeText(getApplicationContext(),
                                R.string.wallpaper_set_succeed,
                                Toast.LENGTH_SHORT).show();
                        // A successful set also keeps a copy on storage. The copy is written on a
                        // plain thread so the UI thread is not blocked, and the bitmap is recycled
                        // only after that write.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                saveWallpaper(bmp, url);
                                bmp.recycle();
                            }
                            
                        }).start();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.wallpaper_set_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image.getFullURL());
        }
    }

    private void shareWallpaper() {
        if (!wallpaperSetting) {
            displayAdView();
            Toast.makeText(getApplicationContext(), R.string.wallpaper_preparing,
                    Toast.LENGTH_SHORT).show();
            wallpaperSetting = true;
            Wallpaper image = imageList.get(mPager.getCurrentItem());
            new AsyncTask<Object, Void, File>() {
                String url;

                @Override
                protected File doInBackground(Object... params) {
                    url = (String) params[0];
                    Bitmap bmp = ((MyApplication) getApplication())
                        .getFullImageFetcher().getWallpaperBitmap(url);
                    // saveWallpaper hashes its second argument again. The shared file is therefore
                    // named by the MD5 of this MD5, so it is a different file from the one the
                    // download action writes for the same image.
                    String fileName = MD5.crypt(url);
                    if (bmp != null) {
                        return saveWallpaper(bmp, fileName);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    wallpaperSetting = false;
                    // The chooser opens only for an existing file. If the fetch or the write
                    // failed, the task ends without any message to the user.
                    if (file != null && file.exists()) {
                        Intent sharingIntent = new Intent(
                                android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("image/*");
                        Uri uri = Uri.fromFile(file);
                        // The share text is filled with the current category name and a store link
                        // built from this app's package name.
                        sharingIntent.putExtra(Intent.EXTRA_TEXT,
                                String.format(getResources().getString(R.string.share_text)
                                        ,MainFragment.categoryName,
                                        "https://play.google.com/store/apps/details?id="
                                                + getPackageName()));
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

                        startActivity(Intent.createChooser(sharingIntent, getResources()
                                .getString(R.string.share_wallpaper)));
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image.getFullURL());
        }
    }

    /**
     * Writes bmp as a quality-100 JPEG to DCIM/<app name> on external storage, named by the MD5 of
     * url plus .jpg, and returns that file. It returns null when storage is unavailable or the
     * write fails. A file that already exists is returned without writing.
     */
    protected File saveWallpaper(Bitmap bmp, String url) {
        Bitmap saveBitmap = Bitmap.createBitmap(bmp);
        OutputStream fOut = null;
        // Goes on when external storage is mounted, or when the storage is not removable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !ImageCache.isExternalStorageRemovable()) {
            File path = Environment.getExternalStorageDirectory();
            if (path != null) {
                File saveFolder = new File(path.getPath() + "/DCIM/"
                        + getResources().getString(R.string.app_name));
                // If the folder cannot be created, the FileOutputStream below throws
                // FileNotFoundException and the method ends with null.
                if (!saveFolder.exists()) {
                    saveFolder.mkdirs();
                }
                String fileName = MD5.crypt(url) + ".jpg";
                File imageFile = new File(saveFolder, fileName);
                // This early return lets repeated saves of the same URL reuse one file.
                if (imageFile.exists()) {
                    return imageFile;
                }
                try {
                    fOut = new FileOutputStream(imageFile);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    // Let the media scanner pick up the new image
                    Uri uri = Uri.fromFile(imageFile); 
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(scanFileIntent);
                    return imageFile;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path through the try, whether the write returned normally or
                    // threw.
                    if (saveBitmap != null)
                        saveBitmap.recycle();
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
        return null;

    }

    /**
     * The adapter that backs the ViewPager.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count follows the snapshot list, which is not changed after onCreate, so it
            // stays fixed while the activity lives.
            return imageList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is built from nothing but the image's full URL.
            return ImageDetailFragment.newInstance(imageList.get(position).getFullURL());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        mPager.getSystemUiVisibility();
        ActionBar actionBar = getSupportActionBar();
        // Switches between full screen (low profile, bar hidden) and the normal state (system UI
        // visible, bar shown).
        if (actionBar.isShowing()) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            actionBar.hide();
        } else {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            actionBar.show();
        }
    }

    /**
     * These AdListener callbacks take no action. When the ad is shown is decided in displayAdView
     * alone.
     */
    @Override
    public void onDismissScreen(Ad arg0) {
    }

    @Override
    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
    }

    @Override
    public void onLeaveApplication(Ad arg0) {
    }

    @Override
    public void onPresentScreen(Ad arg0) {
    }

    @Override
    public void onReceiveAd(Ad arg0) {
    }

}
