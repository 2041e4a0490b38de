package ru.bralelix.rtuclient.common;

/**
 * Интерфейс для прослушивания результатов
 * настройки переадресации
 */

public interface OnCallForwardingScheduleChangedListener {
    /**
     * Called with the outcome of a forwarding schedule change.
     */
    void onScheduleChanged(String result);

}
