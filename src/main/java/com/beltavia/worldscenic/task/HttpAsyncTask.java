/*
 * Runs one HTTP GET in the background for a listener. The listener supplies the URL and receives
 * the UTF-8 body on the worker thread, then gets a completion or error callback on the UI thread,
 * chosen by the Result code. setHttpTaskListener must be called before execute, because both
 * doInBackground and onPostExecute dereference mListener.
 */
package com.beltavia.worldscenic.task;

import android.content.Context;

import com.beltavia.worldscenic.cache.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one GET for an HttpTaskLisenter. The URL comes from generateURL; the body goes to
 * onReceivedData in the background, then to onTaskCompleted with code 100. No URL ends in
 * onTaskError(101), a failed request in onTaskError(102).
 */
public class HttpAsyncTask extends AsyncTask<Integer, Void, Result> {
    private static final int CODE_OK = 100;
    private static final int CODE_NO_URL = 101;
    private static final int CODE_FAILED = 102;

    private HttpTaskLisenter mListener;

    public HttpAsyncTask(Context context) {
    }

    public void setHttpTaskListener(HttpTaskLisenter listener) {
        mListener = listener;
    }

    @Override
    protected Result doInBackground(Integer... params) {
        String url = mListener.generateURL();
        if (url == null) {
            return new Result(CODE_NO_URL, null);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 becomes CODE_FAILED without reading a body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new Result(CODE_FAILED, null);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            String data = body.toString("UTF-8");
            // onReceivedData runs here on the worker thread, so its work is finished before
            // onTaskCompleted is called on the UI thread.
            mListener.onReceivedData(data);
            return new Result(CODE_OK, data);
        } catch (IOException e) {
            e.printStackTrace();
            return new Result(CODE_FAILED, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        // Only CODE_OK reaches onTaskCompleted; 101 and 102 go to onTaskError with just the code.
        if (result.code == CODE_OK) {
            mListener.onTaskCompleted(result);
        } else {
            mListener.onTaskError(result.code);
        }
    }
}
