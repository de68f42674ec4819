/*
 * Runs HttpAsyncTask against the stub backend with a listener that logs each callback together
 * with whether it came on the main looper, and checks which ad ids AdmobIDLoader keeps.
 */
package com.beltavia.worldscenic.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beltavia.worldscenic.AdmobIDLoader;
import com.beltavia.worldscenic.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {

    /** Records the callbacks of one task, each with the thread it came on. */
    private static class Recorder implements HttpTaskLisenter {
        final String url;
        final List<String> calls = new ArrayList<>();
        Result result;

        Recorder(String url) {
            this.url = url;
        }

        private void record(String call) {
            // The main looper test tells the background step from callbacks posted to the main
            // thread.
            calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " in background"));
        }

        @Override public void setFake(boolean isFake) { }
        @Override public void onTaskError(int what) { record("error " + what); }
        @Override public void onTaskCompleted(Result result) { this.result = result; record("completed"); }
        @Override public void onReceivedData(String data) { record("received " + data.length()); }
        @Override public String generateURL() { return url; }
    }

    private static Recorder run(String url) throws Exception {
        StubBackend.start();
        Recorder recorder = new Recorder(url);
        HttpAsyncTask task = new HttpAsyncTask(RuntimeEnvironment.getApplication());
        task.setHttpTaskListener(recorder);
        // get() waits for the background work, then idling the main looper runs the callbacks it
        // posted, so all calls are logged before returning.
        task.executeOnExecutor(HttpAsyncTask.DUAL_THREAD_EXECUTOR, 0).get();
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void bodyIsReceivedInTheBackgroundThenCompletedWithCode100() throws Exception {
        // On success the body reaches onReceivedData in the background, then onTaskCompleted on
        // main with code 100 and a body of the same length.
        Recorder recorder = run("http://api.example/admin/api/adid/?filter=android");
        assertEquals(100, recorder.result.code);
        int length = recorder.result.data.length();
        assertEquals(List.of("received " + length + " in background", "completed on main"), recorder.calls);
    }

    @Test
    public void noUrlEndsWith101AndAFailedRequestWithAnotherCode() throws Exception {
        assertEquals(List.of("error 101 on main"), run(null).calls);
        // A null URL gives only error 101, on main; a path the server lacks gives exactly one
        // error, with some other code.
        List<String> calls = run("http://wallpapers.example/no/such/path").calls;
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("error "));
        assertNotEquals("error 101 on main", calls.get(0));
    }

    @Test
    public void adIdsNeedBothKeysAndAnEmptyIdKeepsTheOldOne() {
        AdmobIDLoader loader = new AdmobIDLoader(RuntimeEnvironment.getApplication());
        // An object with only a banner is ignored; later, an empty banner keeps b1 while the
        // interstitial still changes to i2.
        loader.onReceivedData("{\"banner\":\"b1\"}");
        assertEquals("BANNER_AD_ID_PLACEHOLDER", MyApplication.getBannerID());
        loader.onReceivedData("{\"banner\":\"b1\",\"interstitial\":\"i1\"}");
        loader.onReceivedData("{\"banner\":\"\",\"interstitial\":\"i2\"}");
        assertEquals("b1", MyApplication.getBannerID());
        assertEquals("i2", MyApplication.getInterstitialID());
    }
}
