package ru.bralelix.rtuclient.core.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.bralelix.rtuclient.SoftphoneApplication;

/**
 * Delete broadcast of the dismissible "Do not disturb" notification: remembers that the user
 * closed it, so AppNotificationManager does not post it again until DND is switched off.
 */
public class DndNotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ru.bralelix.rtuclient.clear.dnd.notification".equals(intent.getAction())) {
            SoftphoneApplication.Companion.getDi().getSettingsRepository().setDNDNotificationClosedManually(true);
        }
    }
}
