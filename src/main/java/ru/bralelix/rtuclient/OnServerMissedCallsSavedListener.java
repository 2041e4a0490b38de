/*
 * Callback receiving the server missed calls once they are saved, plus a listener to notify about
 * new ones, which may be null.
 */
package ru.bralelix.rtuclient;

import java.util.List;

import ru.bralelix.rtuclient.model.RtuServerMissedCall;

public interface OnServerMissedCallsSavedListener {
    void onServerMissedCallSaved(List<RtuServerMissedCall> serverMissedCalls, OnNewMissedCallsListener onNewMissedCallListener);
}
