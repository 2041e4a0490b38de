// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging), because the
// real library needs Google Play services. Without them (as here) the real getToken() fails with
// IOException("SERVICE_NOT_AVAILABLE"), which is what this stand-in reports: this build has no push
// transport, so it has no token to give. A token can still be delivered through onNewToken.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        return source.getTask();
    }
}
