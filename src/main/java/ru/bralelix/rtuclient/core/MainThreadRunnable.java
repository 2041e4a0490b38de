/*
 * Base helper that posts runnables to the main looper of the given context, optionally after a
 * delay in milliseconds; subclasses cancel one runnable through quit, or pass null to drop every
 * pending callback and message on this handler.
 */
package ru.bralelix.rtuclient.core;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

public class MainThreadRunnable {

    private final Handler mHandler;

    protected MainThreadRunnable(@NonNull Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void runOnUiThread(Runnable runnable) {
        runOnUiThread(runnable, 0);
    }

    public void runOnUiThread(Runnable runnable, long after) {
        mHandler.postDelayed(runnable, after);
    }

    protected void quit(Runnable runnable) {
        if (runnable != null)
            mHandler.removeCallbacks(runnable);
        else
            mHandler.removeCallbacksAndMessages(null);
    }
}
