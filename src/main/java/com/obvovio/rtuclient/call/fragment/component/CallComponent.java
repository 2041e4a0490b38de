/*
 * Receives duration in seconds and state text forwarded by CallContext.
 */
package com.obvovio.rtuclient.call.fragment.component;

public interface CallComponent {
    void onUpdateDuration(int seconds);

    void onUpdateState(String state);
}
