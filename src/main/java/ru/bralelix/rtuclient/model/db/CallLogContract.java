/*
 * Holds the table and column names for the call history table that CallLogDbHelper creates,
 * writes, deletes from by timestamp and reads back into call log objects.
 */
package ru.bralelix.rtuclient.model.db;

import android.provider.BaseColumns;

public class CallLogContract {
    public static abstract class CallLogEntry implements BaseColumns {
        public static final String TABLE_NAME = "calllog";
        public static final String COLUMN_NAME_CALL_FROM = "call_from";
        public static final String COLUMN_NAME_CALL_TO = "call_to";
        public static final String COLUMN_NAME_CALL_DIRECTION = "call_direction";
        public static final String COLUMN_NAME_CALL_STATUS = "call_status";
        public static final String COLUMN_NAME_CALL_TIMESTAMP = "call_timestamp";
        public static final String COLUMN_NAME_CALL_DURATION = "call_duration";
        public static final String COLUMN_NAME_CALL_REASON = "call_reason";
        public static final String COLUMN_NAME_CALL_ID = "call_id";
        public static final String COLUMN_NAME_IS_NEW_ENTRY = "is_new_entry";
        public static final String COLUMN_NAME_CALL_GUID = "call_guid";

        /**
         * Handed to SQLiteDatabase.insert as the null column hack; no column of this name is
         * declared.
         */
        public static final String COLUMN_NAME_NULLABLE = "null";
    }
}
