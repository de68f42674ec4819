package com.beltavia.worldscenic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavia.worldscenic.provider.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app from its launcher entry against the stub backend, prints what the screen shows
 * once it settles, and writes pictures of the window to target/. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Native graphics set up their JNI class references on first use: done here on the main
        // thread, image workers don't race to do it (a race that can abort the JVM).
        BitmapFactory.decodeFile("stubs/server/data/thumbs/blue.png");
        ImageGridActivity activity = TestApp.startGrid().get();
        TestApp.until(() -> true);
        System.out.println("Title: " + activity.getTitle());
        ListView menu = activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        for (int i = 1; i < menu.getAdapter().getCount(); i++) {
            System.out.println("Menu row " + i + ": "
                    + ((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.row_title)).getText());
        }
        int[] thumbnails = new int[2];
        count(activity.findViewById(R.id.pull_refresh_grid), thumbnails);
        System.out.println("Images in the list: " + MainFragment.imageList.size() + ", thumbnails on screen: "
                + thumbnails[0] + ", loaded: " + thumbnails[1]);
        draw(activity, "target/start-screen.png");
        activity.toggle();
        shadowOf(Looper.getMainLooper()).idle();
        draw(activity, "target/start-menu.png");
        System.out.println("Pictures: target/start-screen.png, target/start-menu.png");
    }

    /** Counts the grid's image views, and those showing a downloaded image, not the small loading one. */
    private static void count(View view, int[] thumbnails) {
        if (view instanceof ImageView && view.getTag() != null) {
            thumbnails[0]++;
            if (((ImageView) view).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth() > 16) {
                thumbnails[1]++;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count(((ViewGroup) view).getChildAt(i), thumbnails);
            }
        }
    }

    private static void draw(ImageGridActivity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
