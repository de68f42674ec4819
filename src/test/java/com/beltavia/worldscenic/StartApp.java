package com.beltavia.worldscenic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.StubBackend;
import com.beltavia.worldscenic.provider.fragment.MainFragment;

/**
 * Starts the app from its launcher entry against the stub backend, prints what the screen shows
 * and writes pictures of the window to target/. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubBackend.start();
        // Native graphics set up their JNI class references on first use: done here on the main
        // thread, image workers don't race to do it (a race that can abort the JVM).
        BitmapFactory.decodeFile("stubs/server/data/thumbs/blue.png");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ListView grid = activity.findViewById(R.id.pull_refresh_grid).findViewById(android.R.id.list);
        List<ImageView> thumbs = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            thumbs.clear();
            collect(grid, thumbs);
            if (!thumbs.isEmpty() && loaded(thumbs) == thumbs.size()) {
                break;
            }
        }
        System.out.println("Title: " + activity.getTitle());
        ListAdapter menu = ((ListView) activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; menu != null && i < menu.getCount(); i++) {
            View row = menu.getView(i, null, null);
            TextView title = row.findViewById(R.id.row_title);
            System.out.println("Menu row " + i + ": " + (title == null ? "" : title.getText()));
        }
        System.out.println("Images in the list: " + MainFragment.imageList.size()
                + ", thumbnails on screen: " + thumbs.size() + ", loaded: " + loaded(thumbs));
        draw(activity, "target/start-screen.png");
        ((ImageGridActivity) activity).toggle();
        shadowOf(Looper.getMainLooper()).idle();
        draw(activity, "target/start-menu.png");
        System.out.println("Pictures: target/start-screen.png, target/start-menu.png");
    }

    private static void collect(View view, List<ImageView> thumbs) {
        if (view instanceof ImageView && view.getTag() != null) {
            thumbs.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), thumbs);
            }
        }
    }

    /** Thumbnails showing a downloaded image rather than the small loading picture. */
    private static int loaded(List<ImageView> thumbs) {
        int n = 0;
        for (ImageView thumb : thumbs) {
            if (thumb.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() > 16) {
                n++;
            }
        }
        return n;
    }

    private static void draw(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
