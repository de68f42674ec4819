package com.beltavia.worldscenic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.beltavia.worldscenic.cache.AsyncTask;
import com.beltavia.worldscenic.provider.fragment.MainFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import backend.StubBackend;

/** Starts screens as the app does, and drives them as a user does. */
public final class TestApp {

    /**
     * Runs the main looper until the app's background tasks are done and the condition holds, on
     * two passes in a row (a pool thread that has just been handed a task looks idle for a
     * moment), failing after 15 seconds.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        int settled = 0;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            boolean done = done(AsyncTask.THREAD_POOL_EXECUTOR) && done(AsyncTask.DUAL_THREAD_EXECUTOR)
                    && shadowOf(Looper.getMainLooper()).isIdle() && condition.call();
            settled = done ? settled + 1 : 0;
            if (settled == 2) {
                return;
            }
        }
        fail("timed out");
    }

    private static boolean done(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getTaskCount() == pool.getCompletedTaskCount();
    }

    /**
     * The launcher activity, started from the manifest's launch intent against the stub backend,
     * once its menu and its random grid are filled.
     */
    static ActivityController<ImageGridActivity> startGrid() throws Exception {
        StubBackend.start();
        MainFragment.categoryName = null;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<ImageGridActivity> grid = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(ImageGridActivity.class), launch);
        ListView menu = grid.setup().get().findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        until(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 3 && !MainFragment.imageList.isEmpty());
        return grid;
    }

    /** Points the app's hosts at a port where nothing listens. */
    public static void serverDown() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    /** A finger moved from one point of the window to another. */
    static void drag(Activity activity, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
