package ru.bralelix.rtuclient.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.core.SoftphoneEventListener;
import ru.bralelix.rtuclient.core.client.EventManager;

/**
 * Base activity that can subscribe to softphone events through {@link EventManager}.
 * It does not deal with any UI (apart from {@link AppCompatActivity});
 * subclasses handle the received events in onNewEvent()
 */
public abstract class SoftphoneActivity extends AppCompatActivity
    implements SoftphoneEventListener {

    /**
     * Should an activity initiate subscription to service events
     */
    private boolean mPendingSubscribe = false;
    /**
     * Should an activity initiate unsubscribing from service events
     */
    private boolean mPendingUnsubscribe = false;

    private final EventManager eventManager = SoftphoneApplication.Companion.getDi().getEventManager();

    /**
     * Events are ignored by default; subclasses override this to react to them.
     */
    @Override
    public void onNewEvent(int evt, Intent data) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is cleared before subscribing, so a pending subscription runs at most once.
        if(mPendingSubscribe){
            mPendingSubscribe = false;
            subscribeEvents();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unsubscribing happens only when flagged, and the flag is cleared first so it runs once.
        if(mPendingUnsubscribe){
            mPendingUnsubscribe = false;
            unsubscribeEvents();
        }
    }

    protected final void subscribeEvents() {
        eventManager.subscribe(this);
        // Clearing the flag keeps onCreate from subscribing a second time.
        mPendingSubscribe  = false;
        mPendingUnsubscribe = true;
    }

    protected final void unsubscribeEvents() {
        eventManager.unsubscribe(this);
        mPendingUnsubscribe = false;
    }
}
