/*
 * Callback telling whether rows marked new remain after CallLogDbHelper updates a value.
 */
package ru.bralelix.rtuclient.model.db;

public interface OnDBValueUpdatedListener {
    void onDBValueUpdated(boolean hasNewCalls);
}
