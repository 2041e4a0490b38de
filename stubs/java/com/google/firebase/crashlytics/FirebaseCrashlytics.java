// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics, because the real Crashlytics
// needs Firebase options, a build id and a network upload that this build lacks. Instead of being
// kept for a crash report, custom keys and breadcrumb lines go to logcat under the tag
// "FirebaseCrashlytics" while collection is enabled.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile boolean mCollectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void setCustomKey(String key, String value) {
        if (mCollectionEnabled) {
            Log.i(TAG, "key " + key + "=" + value);
        }
    }

    public void log(String message) {
        if (mCollectionEnabled) {
            Log.d(TAG, message);
        }
    }
}
