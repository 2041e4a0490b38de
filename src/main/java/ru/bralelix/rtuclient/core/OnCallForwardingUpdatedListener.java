package ru.bralelix.rtuclient.core;

/**
 * Interface definition for a callback to be invoked when call forwarding has been updated.
 */
public interface OnCallForwardingUpdatedListener {

    /**
     * Receives the updated call-forwarding flag after a change.
     */
    void onCallForwardingUpdated(boolean callForwarding);
}
