package com.beltavia.worldscenic.task;

/**
 * Callbacks of an HttpAsyncTask. generateURL and onReceivedData run in the background, the
 * others on the UI thread.
 */
public interface HttpTaskLisenter {

    void setFake(boolean isFake);

    void onTaskError(int what);

    void onTaskCompleted(Result result);

    void onReceivedData(String data);

    String generateURL();
}
