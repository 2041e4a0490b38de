/*
 * Shows an ongoing "incoming call" notification and keeps this started service in the foreground
 * until it is destroyed. onCreate registers the notification channel on Android 8.0 and later, and
 * onStartCommand builds a notification on that channel. Both use the same channel id string, so
 * changing one means changing the other. Binding is not supported, so the service runs only when
 * started.
 */
package ru.bralelix.rtuclient.core.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.RtuLog;

public class CallActivityService extends Service {
    static final String TAG = CallActivityService.class.getSimpleName();
    /**
     * The same id is used to post, promote and cancel the notification, so there is only ever one
     * of it.
     */
    private final int notificationId = 1000;
    private NotificationManager notificationManager;

    public CallActivityService() {
        super();
        RtuLog.d(TAG, "CallActivityService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private synchronized void createNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel("rtuclient_channel_incoming_call",
                getString(R.string.incoming_call), NotificationManager.IMPORTANCE_HIGH);
        // If the system gives no NotificationManager, no channel is registered.
        if (notificationManager != null) {
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(2699601);
            // The channel has no sound, and the builder also clears its sound, so the call alert
            // is silent.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onCreate() {
        RtuLog.d(TAG, "onCreate");
        super.onCreate();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the notification when the service stops.
        notificationManager.cancel(notificationId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RtuLog.d(TAG, "onHandleWork");

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "rtuclient_channel_incoming_call");
        builder.setContentTitle(this.getString(R.string.incoming_call))
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setOngoing(true)
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setContentText(this.getString(R.string.incoming_call));
        final Notification notification = builder.build();

        notificationManager.notify(notificationId, notification);
        // Uses the notification just posted as the foreground notification.
        startForeground(notificationId, notification);
        // If the process is killed, the system restarts the service and calls this method again,
        // possibly with a null intent, which is never read here.
        return START_STICKY;
    }
}
