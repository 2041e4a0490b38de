/*
 * Callback for app events, given an integer event id and an Intent.
 */
package ru.bralelix.rtuclient.core;

import android.content.Intent;

public interface SoftphoneEventListener {

    void onNewEvent(int eventId, Intent intent);
}
