// Stand-in for com.google.android.gms.tasks.OnSuccessListener (play-services-tasks), because the
// real AAR drags in play-services-basement; only what the app calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
