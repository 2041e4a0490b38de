/*
 * Callback invoked once CallLogDbHelper has deleted a batch of call logs.
 */
package ru.bralelix.rtuclient.model.db;

public interface OnDBCallLogRemovedListener {
    void onDBCallLogRemoved();
}
