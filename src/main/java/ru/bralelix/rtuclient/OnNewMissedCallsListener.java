/*
 * Callback run when the saved server missed calls include at least one call.
 */
package ru.bralelix.rtuclient;

public interface OnNewMissedCallsListener {
    public void onNewMissedCalls();
}
