// Stand-in for com.google.android.gms.tasks.OnFailureListener (play-services-tasks), because the
// real AAR drags in play-services-basement; only what the app calls.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
