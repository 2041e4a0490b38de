/*
 * Stores the phone's call history in a local SQLite table and converts rows to and from SipCallLog
 * objects. Calls arrive either as SipCallLog from the SIP layer or as missed calls reported by the
 * server, which insert first turns into an incoming missed record; both paths end in the same row
 * write. Rows with is_new_entry = 1 form the set of new calls that readNewCallLogs returns and
 * that updateIntValue reports to its listener. Most public methods open and close their own
 * database per call, while readNewCallLogs works on a handle the caller owns.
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
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bralelix.webrtc.sip.CallDirection;
import org.bralelix.webrtc.sip.SipAddress;
import org.bralelix.webrtc.sip.SipCallLog;
import org.bralelix.webrtc.sip.SipFactory;

import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.misc.CustomCallLog;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.LocalAccount;
import ru.bralelix.rtuclient.model.RtuServerMissedCall;
import ru.bralelix.rtuclient.model.SipAccount;

public class CallLogDbHelper extends SQLiteOpenHelper {
    private Context mContext;

    /**
     * Guid stored for call records that carry none of their own: SipCallLog objects not created by
     * this class, and rows backfilled during the upgrade to version 4.
     */
    private static final String MISSED_GUID = "11111111";
    /**
     * Value of is_new_entry for rows counted as new. Missed calls get it on insert, and
     * readNewCallLogs keeps only rows equal to it.
     */
    private static final int MISSED_NEW = 1;

    /**
     * _ID is the SQLite row key, call_id and call_guid are text, and is_new_entry defaults to 0.
     * Direction is stored as text; status, reason, duration and timestamp are stored as integers.
     */
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " +
            CallLogContract.CallLogEntry.TABLE_NAME + " (" +
            CallLogContract.CallLogEntry._ID + " INTEGER PRIMARY KEY," +
            CallLogContract.CallLogEntry.COLUMN_NAME_CALL_FROM + TEXT_TYPE + COMMA_SEP +
            CallLogContract.CallLogEntry.COLUMN_NAME_CALL_TO + TEXT_TYPE + COMMA_SEP +
            CallLogContract.CallLogEntry.COLUMN_NAME_CALL_DIRECTION + TEXT_TYPE + COMMA_SEP +
            CallLogContract.CallLogEntry.COLUMN_NAME_CALL_STATUS + INTEGER_TYPE + COMMA_SEP +
            CallLogContract.CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP + INTEGER_TYPE + COMMA_SEP +
            CallLogContract.CallLogEntry.COLUMN_NAME_CALL_DURATION + INTEGER_TYPE + COMMA_SEP +
            CallLogContract.CallLogEntry.COLUMN_NAME_CALL_REASON + INTEGER_TYPE + COMMA_SEP +
            CallLogContract.CallLogEntry.COLUMN_NAME_CALL_ID + TEXT_TYPE + COMMA_SEP +
            CallLogContract.CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
            CallLogContract.CallLogEntry.COLUMN_NAME_CALL_GUID + TEXT_TYPE +
            " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS "+ CallLogContract.CallLogEntry.TABLE_NAME;

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "rtuclientdb.db";

    public CallLogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        recreateTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 2 or 3 straight to 4 keeps the data, by adding the three
        // newer columns. Every other version pair drops and recreates the table, so all rows are
        // lost.
        if((oldVersion == 2 || oldVersion==3)&& newVersion ==4){
            db.execSQL("ALTER TABLE "+ CallLogContract.CallLogEntry.TABLE_NAME+" ADD COLUMN "+CallLogContract.CallLogEntry.COLUMN_NAME_CALL_ID+"  TEXT");
            db.execSQL("ALTER TABLE "+ CallLogContract.CallLogEntry.TABLE_NAME+" ADD COLUMN "+CallLogContract.CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY+"  INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE "+ CallLogContract.CallLogEntry.TABLE_NAME+" ADD COLUMN "+CallLogContract.CallLogEntry.COLUMN_NAME_CALL_GUID+"  TEXT");
            // Backfills every row by id; for example the row with _ID 42 gets call_id "1000042".
            // is_new_entry needs no update because the ALTER already gave it default 0.
            Cursor c = db.query(CallLogContract.CallLogEntry.TABLE_NAME,
                    new String[]{CallLogContract.CallLogEntry._ID}, null, null, null, null, null);
            if(c.moveToFirst()){
                do{
                    // Existing rows get a synthetic call id and the default guid
                    ContentValues values = new ContentValues();
                    int id = c.getInt(0);
                    values.put(CallLogContract.CallLogEntry.COLUMN_NAME_CALL_ID, Integer.toString(1000000 +id));
                    values.put(CallLogContract.CallLogEntry.COLUMN_NAME_CALL_GUID, MISSED_GUID);
                    db.update(CallLogContract.CallLogEntry.TABLE_NAME, values, CallLogContract.CallLogEntry._ID + "=?",
                            new String[]{Integer.toString(id)});
                }while(c.moveToNext());
            }
            c.close();
        }
        else
            recreateTable(db);
    }

    /**
     * Drops and recreates the table on a database it opens and closes itself, deleting all
     * history.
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
     * Opens a writable database and leaves it open so the returned cursor stays usable; the caller
     * must close the cursor.
     */
    public Cursor getCursorWithData(String table, String[] projection, String selection,
                                    String[] selectionArgs, String groupBy, String having,
                                    String sortOrder){
        return getWritableDatabase().query(table, projection, selection, selectionArgs, groupBy, having, sortOrder);
    }

    /**
     * Builds an incoming, missed, not-answered record from the server's report. From is the
     * caller's normalized number and to is the local account's normalized login, both at the SIP
     * account's gateway host and port. It returns null and writes nothing when there is no current
     * SIP account, no local account, or either address cannot be created. Otherwise the record is
     * stored with is_new_entry 1 and the server's call id and guid, then returned.
     */
    public SipCallLog insert(RtuServerMissedCall missedCall){
        SipAddress fromAddress;

        SipAddress toAddress;

        SipAccount mainAccount = SoftphoneApplication.Companion.getDi().getSipAccountRepository().getSipAccount().getValue();
        if(mainAccount==null)
            return null;
        fromAddress = SipFactory.createAddress(mainAccount.getWebrtcToSipAddr(), String.valueOf(mainAccount.getWebrtcToSipPort()), Utils.normalizeNumberForCall(missedCall.getNumber()));
        LocalAccount account = SoftphoneApplication.Companion.getDi().getLocalAccountGateway().getLocalAccount();
        if(account==null)
            return null;
        toAddress = SipFactory.createAddress(mainAccount.getWebrtcToSipAddr(), String.valueOf(mainAccount.getWebrtcToSipPort()), Utils.normalizeNumberForCall(account.getLogin()));
        if(fromAddress==null || toAddress ==null)
            return null;
        MySipCallLog log = new MySipCallLog(fromAddress.asString(), toAddress.asString(), CallDirection.Incoming.toString(),
                SipCallLog.CallStatus.Missed.toInt(), missedCall.getTimestamp(), missedCall.getCallDuration(), SipCallLog.CallReason.NotAnswered.toInt(),
                missedCall.getCallId(), MISSED_NEW, missedCall.getGuid());
        // This MySipCallLog keeps its guid. Because the direction is incoming, insert still trims
        // a trailing -digits suffix from the stored call id.
        insert(log);
        return log;
    }

    /**
     * Writes one row and returns a MySipCallLog for it. is_new_entry is 1 only for a missed status
     * and 0 otherwise, and for incoming calls the call id loses a trailing -digits suffix. A log
     * that is not a MySipCallLog is copied into one with the trimmed id, that flag and
     * MISSED_GUID. A MySipCallLog keeps its own guid and is returned as passed, so its call id and
     * new-entry flag may differ from the row just written.
     */
    public SipCallLog insert(SipCallLog log){
        SipCallLog tmpCallLog = log;
        String callId;
        String guid = MISSED_GUID;
        int isNewEntry;
        if(log.getStatus() == SipCallLog.CallStatus.Missed)
            isNewEntry = MISSED_NEW;
        else
            isNewEntry = 0;
        callId = log.getCallId();
        // Если CallId пришел от терминальника
        if(log.getDirection() == CallDirection.Incoming)
            callId = removeTerminalIdFromCallId(callId);
        if(!(log instanceof MySipCallLog)){
            tmpCallLog = new MySipCallLog(log.getFrom().asString(), log.getTo().asString(), log.getDirection().toString(),
                log.getStatus().toInt(), log.getTimestamp(), log.getCallDuration(), log.getReason().toInt(),
                    callId, isNewEntry, guid);
        }
        else
            guid = ((MySipCallLog) tmpCallLog).getGuid();
        // The database is opened and closed for each insert; the row's other fields are read from
        // the original log, not from tmpCallLog.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CallLogContract.CallLogEntry.COLUMN_NAME_CALL_FROM, log.getFrom().asString());
        values.put(CallLogContract.CallLogEntry.COLUMN_NAME_CALL_TO, log.getTo().asString());
        values.put(CallLogContract.CallLogEntry.COLUMN_NAME_CALL_DIRECTION, log.getDirection().toString());
        values.put(CallLogContract.CallLogEntry.COLUMN_NAME_CALL_STATUS, log.getStatus().toInt());
        values.put(CallLogContract.CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP, log.getTimestamp());
        values.put(CallLogContract.CallLogEntry.COLUMN_NAME_CALL_DURATION, log.getCallDuration());
        values.put(CallLogContract.CallLogEntry.COLUMN_NAME_CALL_REASON, log.getReason().toInt());
        values.put(CallLogContract.CallLogEntry.COLUMN_NAME_CALL_ID, callId);
        values.put(CallLogContract.CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY, isNewEntry);
        values.put(CallLogContract.CallLogEntry.COLUMN_NAME_CALL_GUID, guid);
        db.insert(
                CallLogContract.CallLogEntry.TABLE_NAME,
                CallLogContract.CallLogEntry.COLUMN_NAME_NULLABLE,
                values);

        db.close();
        return tmpCallLog;
    }

    /**
     * Deletes by timestamp rather than row id, so every row sharing a call's timestamp is removed,
     * even one belonging to a different call. Each deletion opens and closes the database
     * separately.
     */
    public void remove(CustomCallLog calls) {
        Iterator<SipCallLog> iterator = calls.getCalls().iterator();
        while(iterator.hasNext()){
            SipCallLog log = iterator.next();
            SQLiteDatabase db = getWritableDatabase();
            db.delete(CallLogContract.CallLogEntry.TABLE_NAME, CallLogContract.CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP+"=?",
                    new String[]{String.valueOf(log.getTimestamp())});
            db.close();
        }
    }

    /**
     * Uses the same timestamp-based deletion over several groups, with one database handle for the
     * whole batch. The listener is called after the database is closed and must not be null.
     */
    public void remove(List<CustomCallLog> callLogs, OnDBCallLogRemovedListener listener){
        SQLiteDatabase db = getWritableDatabase();
        for (CustomCallLog customCallLog : callLogs) {
            Iterator<SipCallLog> iterator = customCallLog.getCalls().iterator();
            while (iterator.hasNext()) {
                SipCallLog log = iterator.next();
                db.delete(CallLogContract.CallLogEntry.TABLE_NAME, CallLogContract.CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP + "=?",
                        new String[]{String.valueOf(log.getTimestamp())});
            }
        }
        db.close();
        listener.onDBCallLogRemoved();
    }

    /**
     * Sets one text column on every row whose whereColumnName equals whereValue. Column names go
     * into the SQL text; only the value and whereValue are bound.
     */
    public void updateStringValue(String columnName, String whereColumnName, String whereValue, String value){
        ContentValues values = new ContentValues();
        values.put(columnName, value);
        String selection = whereColumnName + "=?";
        String[] selectionArgs = {whereValue};
        SQLiteDatabase db = getWritableDatabase();
        db.update(CallLogContract.CallLogEntry.TABLE_NAME, values, selection, selectionArgs);
        db.close();
    }

    /**
     * Synchronized so concurrent calls on this helper run one at a time. After the update, a
     * non-null listener is told whether any rows with is_new_entry 1 remain, read on the same
     * handle before it is closed. For example, setting is_new_entry to 0 on the last new call
     * reports false.
     */
    public synchronized void updateIntValue(String columnName, String whereColumnName, String whereValue, int value, OnDBValueUpdatedListener listener){
        ContentValues values = new ContentValues();
        values.put(columnName, value);
        String selection = whereColumnName + "=?";
        String[] selectionArgs = {whereValue};
        SQLiteDatabase db = getWritableDatabase();
        db.update(CallLogContract.CallLogEntry.TABLE_NAME, values, selection, selectionArgs);
        List<SipCallLog> newLogs;
        if(listener!=null) {
            newLogs = readNewCallLogs(db);
            if(newLogs!=null){
                listener.onDBValueUpdated(newLogs.size()> 0);
            }
        }
        db.close();
    }

    /**
     * Reads every row into MySipCallLog objects, in no set order since no sort is given. Rows with
     * an empty from or to address are skipped; the continue jumps to the moveToNext condition, so
     * the loop still advances.
     */
    public List<SipCallLog> readCallLogs(){
        List<SipCallLog> logs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(CallLogContract.CallLogEntry.TABLE_NAME,
                new String[]{CallLogContract.CallLogEntry.COLUMN_NAME_CALL_FROM,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_TO,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_DIRECTION,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_STATUS,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_DURATION,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_REASON,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_ID,
                        CallLogContract.CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_GUID},
                null,
                null,
                null,
                null,
                null);
            if(c!=null && c.moveToFirst()) {
                do {

                    String call_from = c.getString(0);
                    String call_to = c.getString(1);
                    String call_direction = c.getString(2);
                    int call_status = c.getInt(3);
                    long call_timestamp = c.getLong(4);
                    int call_duration = c.getInt(5);
                    int call_reason = c.getInt(6);
                    String callId = c.getString(7);
                    int isNewEntry = c.getInt(8);
                    String callGuid = c.getString(9);
                    if (TextUtils.isEmpty(call_from) || TextUtils.isEmpty(call_to))
                        continue;
                    logs.add(new MySipCallLog(call_from, call_to, call_direction,
                            call_status, call_timestamp, call_duration, call_reason, callId, isNewEntry, callGuid));
                } while (c.moveToNext());
            }
        c.close();
        db.close();
        return logs;
    }

    /**
     * Queries all rows and filters in Java, keeping only those whose is_new_entry equals
     * MISSED_NEW. The caller owns db: the cursor is closed here but the database is not. An empty
     * table yields an empty list rather than null.
     */
    public List<SipCallLog> readNewCallLogs(SQLiteDatabase db){
        List<SipCallLog> logs = new ArrayList<>();
        Cursor c = db.query(CallLogContract.CallLogEntry.TABLE_NAME,
                new String[]{CallLogContract.CallLogEntry.COLUMN_NAME_CALL_FROM,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_TO,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_DIRECTION,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_STATUS,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_DURATION,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_REASON,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_ID,
                        CallLogContract.CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY,
                        CallLogContract.CallLogEntry.COLUMN_NAME_CALL_GUID},
                null,
                null,
                null,
                null,
                null);
                if(c!=null && c.moveToFirst()) {
                    do {

                        int isNewCall = c.getInt(8);
                        if( isNewCall != MISSED_NEW)
                            continue;
                        String call_from = c.getString(0);
                        String call_to = c.getString(1);
                        String call_direction = c.getString(2);
                        int call_status = c.getInt(3);
                        long call_timestamp = c.getLong(4);
                        int call_duration = c.getInt(5);
                        int call_reason = c.getInt(6);
                        String callId = c.getString(7);
                        String callGuid = c.getString(9);
                        logs.add(new MySipCallLog(call_from, call_to, call_direction,
                                call_status, call_timestamp, call_duration, call_reason, callId, isNewCall, callGuid));
                    } while (c.moveToNext());
                }
        c.close();
        return logs;
    }

    /**
     * Strips a trailing "-digits" suffix from an incoming call id. For "abc-12" the last dash is
     * at index 3 and "12" is all digits, so "abc" is returned; "a-b-7" becomes "a-b". The id comes
     * back unchanged when it is empty, has no dash, ends in the dash ("abc-"), or has anything but
     * digits after the dash.
     */
    private String removeTerminalIdFromCallId(String callId) {
        if(TextUtils.isEmpty(callId))
            return callId;
        int index = callId.lastIndexOf("-");
        if(index == -1)
            return callId;
        // index > length-2 means the dash is the last character, leaving no suffix to check.
        if(index > callId.length()-2)
            return callId;
        if(!TextUtils.isDigitsOnly(callId.substring(index+1)))
            return callId;
        return callId.substring(0,index);
    }

    /**
     * SipCallLog built from stored column values; only the seen and new-entry flags can change
     * after construction.
     */
    private class MySipCallLog implements SipCallLog {
        @Override
        public boolean isSeen() {
            return mSeen;
        }

        @Override
        public void setSeen(boolean isSeen) {
            mSeen = isSeen;
        }

        /**
         * The remote party is the caller for incoming calls and the callee otherwise; an empty
         * string comes back when that address is null.
         */
        @Override
        public String getRemoteClearUserName() {
            String result = "";
            if (getDirection() == CallDirection.Incoming) {
                result = (getFrom() != null) ? getFrom().getClearUserName() : result;
            } else {
                result = (getTo() != null) ? getTo().getClearUserName() : result;
            }
            return result;
        }

        @Override
        public String getRemoteNormalizedNumber() {
            return AndroidContactOperations.normalizeNumber(getRemoteClearUserName());
        }

        private boolean mSeen;
        private SipAddress mFrom;
        private SipAddress mTo;
        private CallDirection mDirection;
        private final CallStatus mStatus;
        private final long mTimestamp;
        private final int mDuration;
        private CallReason mReason;
        private String mCallId;
        private boolean mIsNewEntry;
        private String mGuid;

        /**
         * Parses both addresses with SipFactory.createAddress. The direction text "CallOutgoing"
         * gives Outgoing and any other text gives Incoming. isNewEntry 0 means false and any other
         * integer means true, while status and reason go through their fromInt conversions.
         */
        public MySipCallLog(String from, String to, String direction, int status, long timestamp, int duration, int reason, String callId, int isNewEntry, String guid){
            mFrom = SipFactory.createAddress(from);
            mTo = SipFactory.createAddress(to);

            if(direction.equals("CallOutgoing"))
                    mDirection =  CallDirection.Outgoing;
                else
                    mDirection =  CallDirection.Incoming;
            mStatus = CallStatus.fromInt(status);
            mTimestamp = timestamp;
            mDuration = duration;
            mReason = CallReason.fromInt(reason);
            mCallId = callId;
            if(isNewEntry==0)
                mIsNewEntry = false;
            else
                mIsNewEntry = true;
            mGuid = guid;
        }

        public String getGuid(){
            return mGuid;
        }

        @Override
        public SipAddress getFrom() {
            return mFrom;
        }

        @Override
        public SipAddress getTo() {
            return mTo;
        }

        @Override
        public CallDirection getDirection() {
            return mDirection;
        }

        @Override
        public CallStatus getStatus() {
            return mStatus;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        @Override
        public int getCallDuration() {
            return mDuration;
        }

        @Override
        public String getCallId() {
            return  mCallId;
        }

        @Override
        public CallReason getReason() {
            return mReason;
        }

        @Override
        public boolean isNewEntry() {
            return mIsNewEntry;
        }

        @Override
        public void setIsNewEntry(boolean isNewEntry) {
            mIsNewEntry = isNewEntry;
        }

        @Override
        public boolean isOutgoingCall() {
            return  getDirection() == CallDirection.Outgoing? true : false;
        }

        @Override
        public boolean isIncomingCall() {
            return getDirection() == CallDirection.Incoming? true : false;
        }

        /**
         * No start date is kept, so this always returns null; getTracked below always reports
         * true.
         */
        @Override
        public String getStartDate() {
            return null;
        }

        @Override
        public boolean getTracked() {
            return true;
        }
    }


}
