/*
 * Delivers an event to one listener when the intent's action matches this receiver's filter,
 * passing along the integer event type read from the extras under "extras_event_type".
 * EventManager creates one receiver per subscribed listener and posts onReceive to the main thread
 * for each matching intent. Any exception while reading the extras or running the listener is
 * logged together with both class loader chains, then rethrown.
 */
package ru.bralelix.rtuclient.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ru.bralelix.rtuclient.common.RtuLog;

public class SoftphoneEventReceiver extends BroadcastReceiver {

    private IntentFilter mFilter;
    private SoftphoneEventListener mListener;

    /**
     * With no filter, matches() returns false for every action, so an instance built here ignores
     * all intents.
     */
    public SoftphoneEventReceiver() {
    }

    public SoftphoneEventReceiver(SoftphoneEventListener listener, IntentFilter filter) {
        super();
        mFilter = filter;
        mListener = listener;
    }

    public boolean matches(String action) {
        return mFilter != null && mFilter.matchAction(action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (intent != null) {
                if (matches(intent.getAction())) {

                    // Получим тип события
                    int eventType = 0;
                    if (intent.getExtras() != null) {
                        // The bundle is unparcelled only when getInt runs, so its class loader is
                        // set first to let custom Parcelable extras resolve with this class's
                        // loader; a failure here lands in the catch below.
                        intent.setExtrasClassLoader(getClass().getClassLoader());
                        // An intent without extras, or without this key, yields event type 0.
                        eventType = intent.getExtras().getInt("extras_event_type", 0);
                    }

                    // Отправим событие
                    if (mListener != null) {
                        mListener.onNewEvent(eventType, intent);
                    }
                }
            }

        } catch (Exception e) {

            if (intent != null && intent.getExtras() != null) {

                // Log the receiver and bundle class loader hierarchies to help diagnose
                // class loading failures while reading the extras
                RtuLog.d("SoftphoneEventReceiver", "Receiver class loader hierarchy: ");
                for (ClassLoader cl = getClass().getClassLoader(); cl != null; cl = cl.getParent()) {
                    RtuLog.d("SoftphoneEventReceiver", "[rcvr->] " + cl);
                }
                RtuLog.d("SoftphoneEventReceiver", "[rcvr->] <null>");
                RtuLog.d("SoftphoneEventReceiver", "Bundle class loader hierarchy: ");
                for (ClassLoader cl = intent.getExtras().getClassLoader(); cl != null; cl = cl.getParent()) {
                    RtuLog.d("SoftphoneEventReceiver", "[bndl->] " + cl);
                }
                RtuLog.d("SoftphoneEventReceiver", "[bndl->] <null>");
            }

            String action = mFilter != null ? mFilter.getAction(0) : "0";
            RtuLog.e("Exception while processing incoming event [filter with action=" + action
                    + ", listener=" + mListener + ", event=" + intent + "]", e);
            // Wrapped unchecked so the failure reaches the caller of onReceive instead of being
            // swallowed.
            throw new RuntimeException(e);
        }
    }
}
