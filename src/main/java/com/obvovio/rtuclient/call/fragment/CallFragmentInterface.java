package com.obvovio.rtuclient.call.fragment;

import android.content.Intent;
import android.view.KeyEvent;

import com.obvovio.rtuclient.call.fragment.component.CallComponent;

/**
 * Return true from the key methods when the input was consumed.
 */
public interface CallFragmentInterface extends CallComponent {
    boolean onBackPressed();

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);

    /**
     * Gets every event id except Constants.UPDATE_EVENT_CALL, which CallContext handles itself.
     */
    void onNewEvent(int id, Intent data);
}
