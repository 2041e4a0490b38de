// Stand-in for com.google.android.gms.tasks.Task (play-services-tasks), because the real AAR drags
// in play-services-basement. A task completes once, with a result or an exception; listeners added
// before completion run when it completes, listeners added after run at once.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private boolean mComplete;
    private TResult mResult;
    private Exception mException;
    private final List<OnSuccessListener<? super TResult>> mSuccessListeners = new ArrayList<>();
    private final List<OnFailureListener> mFailureListeners = new ArrayList<>();

    Task() {
    }

    /**
     * Listeners run on the calling thread, at once or inside complete(), unlike Play Services,
     * where a listener added without an executor runs on the main thread.
     */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        boolean runNow;
        synchronized (this) {
            runNow = mComplete;
            if (!runNow) {
                mSuccessListeners.add(listener);
            }
        }
        if (runNow && mException == null) {
            listener.onSuccess(mResult);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        boolean runNow;
        synchronized (this) {
            runNow = mComplete;
            if (!runNow) {
                mFailureListeners.add(listener);
            }
        }
        if (runNow && mException != null) {
            listener.onFailure(mException);
        }
        return this;
    }

    public synchronized boolean isComplete() {
        return mComplete;
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    void complete(TResult result, Exception exception) {
        List<OnSuccessListener<? super TResult>> success;
        List<OnFailureListener> failure;
        synchronized (this) {
            if (mComplete) {
                throw new IllegalStateException("Task is already complete");
            }
            mComplete = true;
            mResult = result;
            mException = exception;
            success = new ArrayList<>(mSuccessListeners);
            failure = new ArrayList<>(mFailureListeners);
            mSuccessListeners.clear();
            mFailureListeners.clear();
        }
        if (exception == null) {
            for (OnSuccessListener<? super TResult> l : success) {
                l.onSuccess(result);
            }
        } else {
            for (OnFailureListener l : failure) {
                l.onFailure(exception);
            }
        }
    }
}
