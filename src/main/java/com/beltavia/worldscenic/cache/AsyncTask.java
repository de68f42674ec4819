package com.beltavia.worldscenic.cache;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The platform AsyncTask with one more executor of two threads.
 */
public abstract class AsyncTask<Params, Progress, Result> extends
        android.os.AsyncTask<Params, Progress, Result> {

    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
