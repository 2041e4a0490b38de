/*
 * Holds the table and column names for stored call forwarding rules. CallForwardingDbHelper uses
 * them to build its CREATE TABLE statement, fill ContentValues and match rows by guid.
 */
package ru.bralelix.rtuclient.model.db;

import android.provider.BaseColumns;

public class CallForwardingSetting {
    /**
     * Implementing BaseColumns brings in the _ID column name, which the table uses as its integer
     * primary key.
     */
    public static abstract class CallForwardingEntry implements BaseColumns {
        public static final String TABLE_NAME = "callforwarding";
        public static final String COLUMN_NAME_CALLFORWARDING_GUID = "guid";
        public static final String COLUMN_NAME_CALLFORWARDING_TYPE = "type";
        public static final String COLUMN_NAME_CALLFORWARDING_IS_DEFAULT = "is_default";
        public static final String COLUMN_NAME_CALLFORWARDING_IS_ENABLED = "is_enabled";
        public static final String COLUMN_NAME_CALLFORWARDING_PRIORITY = "priority";
        public static final String COLUMN_NAME_CALLFORWARDING_CONDITION = "condition";
        public static final String COLUMN_NAME_CALLFORWARDING_IS_TIME_ENABLED = "is_time_enabled";
        public static final String COLUMN_NAME_CALLFORWARDING_TIME_FROM = "time_from";
        public static final String COLUMN_NAME_CALLFORWARDING_TIME_TO = "time_to";
        public static final String COLUMN_NAME_CALLFORWARDING_IS_DAYS_ENABLED = "is_days_enabled";
        public static final String COLUMN_NAME_CALLFORWARDING_DAYS = "days";
        public static final String COLUMN_NAME_CALLFORWARDING_NUMBER_FROM = "number_from";
        public static final String COLUMN_NAME_CALLFORWARDING_NUMBER_TO = "number_to";
        public static final String COLUMN_NAME_CALLFORWARDING_TIMER = "timer";
        public static final String COLUMN_NAME_CALLFORWARDING_IS_SYNC = "is_sync";
        /**
         * Passed to SQLiteDatabase.insert as the null column hack; no column of this name is
         * declared in the table.
         */
        public static final String COLUMN_NAME_NULLABLE = "null";
    }
}
