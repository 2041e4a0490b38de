// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging), because
// the real library needs Google Play services. Like the real one, it handles an intent with action
// com.google.firebase.MESSAGING_EVENT (a push: its extras are the message) or
// com.google.firebase.messaging.NEW_TOKEN (extra "token") on a background thread and then stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String EXTRA_TOKEN = "token";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Object mLock = new Object();
    private int mLastStartId;
    private int mRunning;

    public FirebaseMessagingService() {
    }

    /** Called on a background thread for every data message. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the registration token changes. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        synchronized (mLock) {
            mLastStartId = startId;
            mRunning++;
        }
        mExecutor.execute(() -> {
            try {
                handleIntent(intent);
            } finally {
                finishTask();
            }
        });
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
        }
    }

    private void finishTask() {
        int stopId = -1;
        synchronized (mLock) {
            mRunning--;
            if (mRunning == 0) {
                stopId = mLastStartId;
            }
        }
        if (stopId != -1) {
            stopSelfResult(stopId);
        }
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }
}
