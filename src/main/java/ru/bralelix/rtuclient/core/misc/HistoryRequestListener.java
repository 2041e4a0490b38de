/*
 * Callback run when the history is requested.
 */
package ru.bralelix.rtuclient.core.misc;

public interface HistoryRequestListener {
    void onHistoryRequested();
}
