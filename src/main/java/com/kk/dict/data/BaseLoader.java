/*
 * Gives loader subclasses one way to run a query: load hands the Callable to a single shared
 * worker thread, then posts the result back to the main looper for the listener. Because the
 * worker is static and single-threaded, queries from every loader run one after another in the
 * order they were submitted.
 */
package com.kk.dict.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs queries off the main thread, one at a time, and answers on the main thread. */
public abstract class BaseLoader {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public interface Listener {
        void onDataReceived(int dataType, Object result);
    }

    protected final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected BaseLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    protected void load(final int dataType, final Callable<Object> query, final Listener listener) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    // A failing query is logged and answered with null, so the listener is still
                    // called once for each load.
                    result = query.call();
                } catch (Exception e) {
                    Log.w("BaseLoader", "query " + dataType + " failed", e);
                }
                final Object answer = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataReceived(dataType, answer);
                    }
                });
            }
        });
    }
}
