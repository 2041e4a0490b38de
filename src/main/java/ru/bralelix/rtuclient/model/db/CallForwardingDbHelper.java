/*
 * Keeps call forwarding rules in a local SQLite table, one row per rule, built from the column
 * names in CallForwardingEntry. Most methods take an SQLiteDatabase from the caller and leave
 * opening and closing it to the caller. recreateTable() and clearTable() instead open a writable
 * database, do their work and close it. Rows are written from RtuCallForwardingInfo by insert,
 * matched by guid in updateIntField and remove, and read back through getCursorWithData.
 */
package ru.bralelix.rtuclient.model.db;

import static ru.bralelix.rtuclient.model.db.ConstantDBHelper.COMMA_SEP;
import static ru.bralelix.rtuclient.model.db.ConstantDBHelper.INTEGER_TYPE;
import static ru.bralelix.rtuclient.model.db.ConstantDBHelper.TEXT_TYPE;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo;
import ru.bralelix.rtuclient.model.db.CallForwardingSetting.CallForwardingEntry;

public class CallForwardingDbHelper extends SQLiteOpenHelper {

    /**
     * Booleans, the type and the condition are stored as integers, and days holds a bit mask. When
     * an insert leaves them out, type defaults to 1 and the flag, condition and days columns to 0.
     * _ID is the SQLite row key; guid has no uniqueness constraint, so inserting a repeated guid
     * adds a second row.
     */
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " +
            CallForwardingEntry.TABLE_NAME + " (" +
            CallForwardingEntry._ID + " INTEGER PRIMARY KEY," +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_GUID + TEXT_TYPE + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TYPE + INTEGER_TYPE + " DEFAULT 1" + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_DEFAULT + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_ENABLED + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_PRIORITY + INTEGER_TYPE + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_CONDITION + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_TIME_ENABLED + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIME_FROM + TEXT_TYPE + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIME_TO + TEXT_TYPE + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_DAYS_ENABLED + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_DAYS + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_NUMBER_FROM + TEXT_TYPE + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_NUMBER_TO + TEXT_TYPE + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIMER + INTEGER_TYPE + COMMA_SEP +
            CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_SYNC + INTEGER_TYPE + " DEFAULT 0" +
            " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS "+ CallForwardingEntry.TABLE_NAME;

    /**
     * The first four fragments end in a space so the next name can be appended directly;
     * updateIntField and clearTable join them into statements.
     */
    private static final String SQL_DELETE_TABLE = "DELETE FROM ";
    private static final String SQL_SET = "SET ";
    private static final String SQL_WHERE = "WHERE  ";
    private static final String SQL_UPDATE = "UPDATE ";
    private static final String SQL_VACUUM = "VACUUM";

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "rtuclientcallforwardingsdb.db";

    public CallForwardingDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateTable(db);
    }

    /**
     * Only whereValue is bound as a parameter; table, key and value are written into the SQL text.
     * For example table callforwarding, key is_enabled, value 1 and whereKey guid give UPDATE
     * callforwarding SET is_enabled=1 WHERE guid=?, which changes every row with that guid.
     */
    public void updateIntField(SQLiteDatabase database, String whereKey, String whereValue, String key, int value, String table){
        database.execSQL(SQL_UPDATE+ table +" "+ SQL_SET+ key +"="+value+" "+SQL_WHERE+ whereKey +"=?", new Object[]{whereValue});
    }

    /**
     * Drops and recreates the table on a database it opens and closes itself, deleting all rules.
     */
    public void recreateTable() {
        SQLiteDatabase db = getWritableDatabase();
        recreateTable(db);
        db.close();
    }

    private void recreateTable(SQLiteDatabase db) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * The caller supplies the database and must close the returned cursor; the arguments go
     * straight to SQLiteDatabase.query.
     */
    public Cursor getCursorWithData(String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, SQLiteDatabase mDb) {
        return mDb.query(table, projection, selection, selectionArgs, groupBy, having, sortOrder);
    }

    /**
     * Maps each field of info onto its column. Boolean flags become integers through
     * Utils.getIntFromBool, and the type and condition enums become their integer codes. It
     * returns true without looking at the row id that db.insert reports.
     */
    public boolean insert(SQLiteDatabase db, RtuCallForwardingInfo info) {
        ContentValues values = new ContentValues();
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_GUID, info.getGuid());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TYPE, info.getType().getCallForwardingType());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_DEFAULT, Utils.getIntFromBool(info.isDefault()));
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_ENABLED, Utils.getIntFromBool(info.isEnabled()));
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_PRIORITY, info.getPriority());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_CONDITION, info.getCondition().getCallForwardingCondition());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_TIME_ENABLED, Utils.getIntFromBool(info.isTimeEnabled()));
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIME_FROM, info.getFromTime());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIME_TO, info.getToTime());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_DAYS_ENABLED, Utils.getIntFromBool(info.isDaysEnabled()));
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_DAYS, info.getCallForwardingDaysBitMask());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_NUMBER_FROM, info.getFromNumber());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_NUMBER_TO, info.getToNumber());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIMER, info.getUnansweredTimer());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_SYNC, Utils.getIntFromBool(info.isSync()));

        // COLUMN_NAME_NULLABLE is passed as the null column hack, which SQLite only uses when
        // values is empty.
        db.insert(
                CallForwardingEntry.TABLE_NAME,
                CallForwardingEntry.COLUMN_NAME_NULLABLE,
                values);
        return true;
    }

    /**
     * Deletes every row of the named table but keeps its schema. VACUUM then rebuilds the file so
     * freed pages are released. VACUUM cannot run inside a transaction, so this must not be called
     * while one is open on this database.
     */
    public void clearTable(String table){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(SQL_DELETE_TABLE+table);
        db.execSQL(SQL_VACUUM);
        db.close();
    }

    /**
     * Deletes every row whose guid equals the argument; the caller owns db and closes it.
     */
    public void remove(String guid, SQLiteDatabase db){
        db.delete(CallForwardingEntry.TABLE_NAME, CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_GUID+"=?", new String[]{guid});
    }

}
