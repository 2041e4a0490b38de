/*
 * Pairs each contact-sync choice with a label resource and a period in seconds.
 */
package ru.bralelix.rtuclient.sync

import ru.bralelix.rtuclient.core.R

enum class ContactsSyncPeriod(val resIdName: Int, val period: Long) {
    NEVER(R.string.contacts_sync_never, 0),
    /**
     * Long.MIN_VALUE marks this choice apart from zero and the positive periods.
     */
    BY_SYSTEM(R.string.contacts_sync_by_system, Long.MIN_VALUE),
    ONCE_A_DAY(R.string.contacts_sync_once_a_day, 1 * 24 * 60 * 60),
    ONCE_A_WEEK(R.string.contacts_sync_once_a_week, 7 * 24 * 60 * 60),
    ONCE_A_MONTH(R.string.contacts_sync_once_a_month, 30 * 24 * 60 * 60);

    companion object {
        /**
         * Returns the first constant whose period matches exactly, or null for any other value,
         * such as 3600.
         */
        fun parseLong(period: Long): ContactsSyncPeriod? {
            for (syncPeriod in values()) {
                if (syncPeriod.period == period)
                    return syncPeriod
            }
            return null
        }
    }
}
