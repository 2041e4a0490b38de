/*
 * Records chat messages and file transfers in the message table reached through IMProviderHelper,
 * with one static call per messaging event. Text writes run a lookup query, then update the
 * matched row by its _id or insert a new row, and close the cursor in a finally block. A file row
 * is created or matched first by insertOutgoingFile, insertDownloadingFile, historyFileSent or
 * handleNewFile. Later progress calls update that row by _id, keeping completed at 1 during a
 * transfer and setting 2 when it ends. Except for insertOutgoingFile and updateOutgoingFile, each
 * file write ends by dumping every file row to the debug log through logDb.
 */
package org.bralelix.rtu.im.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import org.bralelix.rtu.im.core.Contact;
import org.bralelix.rtu.im.db.IMProvider;
import org.bralelix.rtu.im.db.IMProviderHelper;
import org.bralelix.rtu.im.messaging.tools.Logger;

/**
 * Static helpers that write chat and file events through IMProviderHelper. Text upserts key on
 * event_id or transaction_id, file progress updates key on the row _id, and file rows carry
 * event_type IMProvider.TYPE_FILE.
 */
class MessagingDbHelper {

    /**
     * Stores a push-delivered message as incoming with status 0 and isSaved true, so the row is
     * always marked new and the status value has no effect here.
     */
    static void insertPushMessage(Context context,
                                  long messageId,
                                  String contactId,
                                  Date messageTime,
                                  String message) {
        // The Contact is built from the bare contactId, and remote_id and remote_id_type come from
        // its getNativeContactId and getNativeContactType.
        insertIncomingMessage(context, messageId, new Contact(contactId),
                0, message, messageTime, true);
    }

    /**
     * Upserts an incoming text by event_id: a row with the same event_id is overwritten in place,
     * otherwise a new row is added, so a message delivered twice leaves one row.
     */
    static void insertIncomingMessage(Context context,
                                      long messageId,
                                      Contact contact,
                                      int status,
                                      String message,
                                      Date messageTime,
                                      boolean isSaved) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("event_id", messageId);
        contentValues.put("remote_id", contact.getNativeContactId());
        contentValues.put("remote_id_type", contact.getNativeContactType());
        contentValues.put("event_time", messageTime.getTime());
        // Unsaved messages count as new unless status is 2; for example status 2 with isSaved
        // false stores false, while status 0 stores true. Saved messages are always stored as new.
        if (!isSaved) {
            contentValues.put("is_new", status != 2);
        } else {
            contentValues.put("is_new", 1);
        }
        contentValues.put("message_text", message);
        contentValues.put("incoming", 1);
        // transaction_id 0 means the row is not tied to a pending send; the outgoing lookups treat
        // 0 as "no transaction".
        contentValues.put("transaction_id", 0);
        contentValues.put("deleted", 0);
        Cursor cursor = null;
        try {
            // Only _id is read, so the first matching row gets the update and any further rows
            // with the same event_id are left as they are.
            cursor = IMProviderHelper.queryMessages(context, new String[] { "_id" },
                    "event_id=?",
                    new String[] { String.valueOf(contentValues.get("event_id")) },
                    null);
            // A null cursor is handled like an empty result, so a query that returns no cursor
            // falls through to an insert rather than an update.
            if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                IMProviderHelper.insertMessage(context, contentValues);
            } else {
                String messageRawId = cursor.getString(cursor.getColumnIndex("_id"));
                IMProviderHelper.updateMessage(context, messageRawId, contentValues,
                        null, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Confirms an outgoing text by matching either a row that already carries the server event_id
     * or the locally inserted row that still holds this transactionId, then overwriting it with
     * the final values.
     */
    static void insertOutgoingMessage(Context context, long messageId, long transactionId,
                                      Contact contact, int status, String message,
                                      Date messageTime, boolean isSaved) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("event_id", messageId);
        contentValues.put("remote_id", contact.getNativeContactId());
        contentValues.put("remote_id_type", contact.getNativeContactType());
        contentValues.put("event_time", messageTime.getTime());
        if (!isSaved) {
            contentValues.put("is_new", status != 2);
        } else {
            contentValues.put("is_new", 1);
        }
        contentValues.put("message_text", message);
        contentValues.put("incoming", 0);
        // The written row gets transaction_id 0 whatever transactionId was passed, so after this
        // update the row is found by event_id alone.
        contentValues.put("transaction_id", 0);
        contentValues.put("deleted", 0);
        Cursor cursor = null;
        try {
            // The "transaction_id != ?" clause bound to 0 stops a transactionId of 0 from matching
            // every row without a pending transaction; for example transactionId 0 with messageId
            // 77 matches only rows whose event_id is 77.
            cursor = IMProviderHelper.queryMessages(context, new String[] { "_id" },
                    "event_id=? OR (transaction_id=? AND transaction_id != ?)",
                    new String[] { String.valueOf(messageId), String.valueOf(transactionId),
                            String.valueOf(0) },
                    null);
            if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                IMProviderHelper.insertMessage(context, contentValues);
            } else {
                String messageRawId = cursor.getString(cursor.getColumnIndex("_id"));
                IMProviderHelper.updateMessage(context, messageRawId, contentValues,
                        null, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts a locally composed text before the server has assigned an event_id, so event_id is 0
     * and transactionId is the only link to a later confirmation; returns the new row's _id.
     */
    static long insertOutgoingMessage(Context context, long transactionId,
                                      Contact recipient, String text) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("event_id", 0);
        contentValues.put("transaction_id", transactionId);
        contentValues.put("remote_id", recipient.getNativeContactId());
        contentValues.put("remote_id_type", recipient.getNativeContactType());
        contentValues.put("event_time", System.currentTimeMillis());
        contentValues.put("is_new", 1);
        contentValues.put("incoming", 0);
        contentValues.put("message_text", text);
        contentValues.put("deleted", 0);
        Uri inserted = IMProviderHelper.insertMessage(context, contentValues);
        // The insert Uri ends with the new row id, so a last path segment of 42 yields 42;
        // Long.parseLong throws NumberFormatException if that segment is not numeric.
        return Long.parseLong(inserted.getLastPathSegment());
    }

    /**
     * Swaps the transaction id of a resent row: only the row with this _id whose transaction_id
     * still equals currentTransactionId changes, so a call made after another swap updates
     * nothing.
     */
    static void updateTransactionId(Context context, long messageId, long currentTransactionId,
                                    long newTransactionId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("transaction_id", newTransactionId);
        // event_id is reset to 0 together with the new transaction id, so the row can again be
        // matched by transaction id in insertOutgoingMessage.
        contentValues.put("event_id", 0);

        Cursor cursor = null;
        try {
            cursor = IMProviderHelper.queryMessages(context,
                    new String[] { "_id" },
                    "_id=? AND transaction_id=?",
                    new String[] { String.valueOf(messageId), String.valueOf(currentTransactionId) },
                    null);
            if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
                String messageRawId = cursor.getString(cursor.getColumnIndex("_id"));
                IMProviderHelper.updateMessage(context, messageRawId, contentValues,
                        null, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the first transaction id on a row. The filter requires transaction_id 0, so a row that
     * already holds a transaction is left unchanged; updateTransactionId is the call that replaces
     * one.
     */
    static void setTransactionId(Context context, long messageId, long transactionId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("transaction_id", transactionId);
        contentValues.put("event_id", 0);

        Cursor cursor = null;
        try {
            cursor = IMProviderHelper.queryMessages(context,
                    new String[] { "_id" },
                    "_id=? AND transaction_id=?",
                    new String[] { String.valueOf(messageId), String.valueOf(0) },
                    null);
            if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
                String messageRawId = cursor.getString(cursor.getColumnIndex("_id"));
                IMProviderHelper.updateMessage(context, messageRawId, contentValues,
                        null, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clears is_new on every row carrying this event_id, not just the first row as the upserts
     * above do.
     */
    static void markAsRead(Context context, long messageId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_new", 0);
        IMProviderHelper.updateMessages(context, contentValues,
                "event_id=?",
                new String[] { String.valueOf(messageId) });
    }

    /**
     * Removes every row with this event_id; deleteEvent issues the same delete.
     */
    static void eventDeleted(Context context, long messageId) {
        IMProviderHelper.deleteMessages(context, "event_id=?",
                new String[]{String.valueOf(messageId)});
    }

    /**
     * Returns event_time of the first row for contactId under the caller's orderBy, so "event_time
     * DESC" gives the newest. With no rows it returns the current time, and callers cannot tell an
     * empty history from a message sent just now.
     */
    public static long findLastMessageTimeFor(Context context, String contactId, String orderBy) {
        long result = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            cursor = IMProviderHelper.queryMessages(context, new String[] {
                            "event_time" },
                    "remote_id=?",
                    new String[] { contactId },
                    orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                // The count was checked above, so moveToFirst lands on a row here.
                cursor.moveToFirst();
                result = cursor.getLong(cursor.getColumnIndex("event_time"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * key is compared with remote_id, the value stored from getNativeContactId, so every text and
     * file row for that contact is deleted.
     */
    public static void deleteContactHistory(Context context, String key) {
        IMProviderHelper.deleteMessages(context, "remote_id=?",
                new String[] { key });
    }

    public static void deleteEvent(Context context, long messageId) {
        IMProviderHelper.deleteMessages(context, "event_id=?",
                new String[] { String.valueOf(messageId) });
    }

    /**
     * Creates the sender's file row before a server id exists: no event_id is set, is_new is 0 and
     * completed starts at 1. The returned _id is the rawId that later progress calls use.
     */
    public static long insertOutgoingFile(Context context, Contact recipient, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("remote_id", recipient.getNativeContactId());
        contentValues.put("remote_id_type", recipient.getNativeContactType());
        contentValues.put("event_time", System.currentTimeMillis());
        contentValues.put("is_new", 0);
        contentValues.put("event_type", IMProvider.TYPE_FILE);
        contentValues.put("incoming", 0);
        contentValues.put("deleted", 0);
        contentValues.put("filename", fileName);
        contentValues.put("job_id", 0);
        contentValues.put("size", 0);
        contentValues.put("downloaded", 0);
        contentValues.put("completed", 1);
        Uri inserted = IMProviderHelper.insertMessage(context, contentValues);
        return Long.parseLong(inserted.getLastPathSegment());
    }

    /**
     * Attaches the server event_id to the row made by insertOutgoingFile, after which event_id
     * lookups such as historyFileSent's can find it.
     */
    public static void updateOutgoingFile(Context context, long rawId, long messageId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("event_id", messageId);
        updateMessageWithId(context, rawId, contentValues);
    }

    /**
     * Records a sent file by event_id, updating an existing row or inserting one, and returns its
     * _id. Only the columns listed are written, so the filename and completed values of an
     * existing row are kept.
     */
    public static long historyFileSent(
            Context context,
            long messageId,
            Date messageTime,
            Contact recipient,
            int size,
            byte[] preview) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("event_id", messageId);
        contentValues.put("remote_id", recipient.getNativeContactId());
        contentValues.put("remote_id_type", recipient.getNativeContactType());
        contentValues.put("event_time", messageTime.getTime());
        contentValues.put("is_new", 0);
        contentValues.put("event_type", IMProvider.TYPE_FILE);
        contentValues.put("incoming", 0);
        contentValues.put("size", size);
        contentValues.put("preview", preview);
        long test = insertOrUpdateWithEventId(context, messageId, contentValues);
        logDb(context);
        return test;
    }

    /**
     * Starts a send job on the row whose _id is messageId (a rawId, not an event_id), storing the
     * job id and preview; completed 1 marks the transfer as running.
     */
    public static void fileTryingToSend(
            Context context,
            long messageId,
            long jobId,
            byte[] preview) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("job_id", jobId);
        contentValues.put("preview", preview);
        contentValues.put("completed", 1);
        updateMessageWithId(context, messageId, contentValues);
        logDb(context);
    }

    /**
     * Differs from fileTryingToSend only in leaving the stored preview untouched; completed stays
     * 1 while the new job runs.
     */
    public static void fileRetryingToSend(
            Context context,
            long messageId,
            long jobId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("job_id", jobId);
        contentValues.put("completed", 1);
        updateMessageWithId(context, messageId, contentValues);
        logDb(context);
    }

    /**
     * Progress for an outgoing file: downloaded holds the bytes sent so far and size holds the
     * total, so sent 4096 with size 10000 shows about 40 percent done.
     */
    public static void fileNextChunk(
            Context context,
            long messageId,
            int sent,
            int size) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("size", size);
        contentValues.put("downloaded", sent);
        contentValues.put("completed", 1);
        updateMessageWithId(context, messageId, contentValues);
        logDb(context);
    }

    /**
     * completed 2 marks the transfer done, and other columns keep the values the last chunk set.
     */
    public static void fileSendingFinished(
            Context context,
            long messageId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("completed", 2);
        updateMessageWithId(context, messageId, contentValues);
        logDb(context);
    }

    /**
     * If no row has this event_id, the inserted row holds only event_id and size from this call;
     * otherwise just those two columns are overwritten.
     */
    public static long insertDownloadingFile(
            Context context,
            long messageId,
            int size) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("event_id", messageId);
        contentValues.put("size", size);
        long test = insertOrUpdateWithEventId(context, messageId, contentValues);
        logDb(context);
        return test;
    }

    /**
     * downloaded is the running total received, not the chunk length, because each call overwrites
     * the column.
     */
    public static void fileChunk(Context context, long messageId, int downloaded) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("downloaded", downloaded);
        contentValues.put("completed", 1);
        updateMessageWithId(context, messageId, contentValues);
        logDb(context);
    }

    /**
     * Links the download job to the row by _id; completed 1 marks the download as running.
     */
    public static void fileTryingToDownload(Context context, long messageId, long jobId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("job_id", jobId);
        contentValues.put("completed", 1);
        updateMessageWithId(context, messageId, contentValues);
        logDb(context);
    }

    /**
     * Performs the same write as fileTryingToDownload: job_id is replaced and completed stays 1.
     */
    public static void fileRetryingToDownload(Context context, long messageId, long jobId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("job_id", jobId);
        contentValues.put("completed", 1);
        updateMessageWithId(context, messageId, contentValues);
        logDb(context);
    }

    /**
     * The local filename is written only when the download finishes, together with completed 2.
     */
    public static void fileDownloadingFinished(Context context, long messageId, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("completed", 2);
        contentValues.put("filename", fileName);
        updateMessageWithId(context, messageId, contentValues);
        logDb(context);
    }

    /**
     * Upserts an incoming file offer by event_id and stores isNew in is_new as a boolean. The
     * returned _id is the rawId the download callbacks use.
     */
    public static long handleNewFile(
            Context context,
            long messageId,
            Date messageTime,
            Contact recipient,
            int size,
            byte[] preview,
            boolean isNew) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("event_id", messageId);
        contentValues.put("remote_id", recipient.getNativeContactId());
        contentValues.put("remote_id_type", recipient.getNativeContactType());
        contentValues.put("event_time", messageTime.getTime());
        contentValues.put("is_new", isNew);
        contentValues.put("event_type", IMProvider.TYPE_FILE);
        contentValues.put("incoming", 1);
        contentValues.put("size", size);
        contentValues.put("preview", preview);
        long test = insertOrUpdateWithEventId(context, messageId, contentValues);
        logDb(context);
        return test;
    }

    /**
     * Progress updates select the row by its _id, the value returned by the insert helpers.
     */
    private static long updateMessageWithId(Context context, long rawId, ContentValues contentValues) {
        return updateMessageWithKeyValue(context, "_id",
                String.valueOf(rawId), contentValues);
    }

    /**
     * Used by insertOrUpdateWithEventId; the -1 result is what triggers the insert there.
     */
    private static long updateMessageWithEventId(Context context, long messageId, ContentValues contentValues) {
        return updateMessageWithKeyValue(context, "event_id",
                String.valueOf(messageId), contentValues);
    }

    // Updates the first row whose column matches the value; returns its _id or -1 if none.
    private static long updateMessageWithKeyValue(Context context, String key, String value, ContentValues contentValues) {
        Cursor cursor = null;
        try {
            // The key column is also projected but only _id is read, and when several rows share
            // the value only the first match is updated.
            cursor = IMProviderHelper.queryMessages(context,
                    new String[] { key, "_id" },
                    key + "=?",
                    new String[] { String.valueOf(value) }, null);
            if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                return -1;
            } else {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                IMProviderHelper.updateMessage(context, String.valueOf(id), contentValues, null, null);
                return id;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs the update first and inserts only if it finds nothing. For example messageId 57 with an
     * existing row _id 12 returns 12, and with no such row a new row is inserted and its _id
     * returned. A messageId of 0 matches the first row still carrying event_id 0.
     */
    private static long insertOrUpdateWithEventId(Context context, long messageId, ContentValues contentValues) {
        long update = updateMessageWithEventId(context, messageId, contentValues);
        if (update == -1) {
            Uri inserted = IMProviderHelper.insertMessage(context, contentValues);
            return Long.parseLong(inserted.getLastPathSegment());
        } else {
            return update;
        }
    }

    // Dumps all file events to the debug log.
    private static void logDb(Context context) {
        // The getters below read by position, so indices 9, 12, 13, 14, 16, 17 and 18 depend on
        // this order; adding or moving a column shifts what each label prints.
        String[] projection = new String[]{
                "_id",
                "event_id",
                "remote_id",
                "remote_id_type",
                "conference_id",
                "event_time",
                "is_new",
                "message_text",
                "transaction_id",
                "event_type",
                "incoming",
                "deleted",
                "filename",
                "preview",
                "job_id",
                "tag",
                "size",
                "downloaded",
                "completed"
        };
        Cursor cursor = null;
        try {
            // Only file rows are listed. This runs after every file write, so each call reads the
            // whole file history.
            cursor = IMProviderHelper.queryMessages(context,
                    projection,
                    "event_type=?",
                    new String[] { String.valueOf(IMProvider.TYPE_FILE) },
                    null);
            Logger.d("fdb_trace", "==");
            // moveToNext from the initial position visits every row starting with the first, and a
            // null cursor logs only the two separators.
            while (cursor != null && cursor.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                sb.append("id: ").append(cursor.getString(0)).append(" | ");
                sb.append("eid: ").append(cursor.getString(1)).append(" | ");
                sb.append("ct: ").append(cursor.getString(2)).append(" | ");
                sb.append("et: ").append(cursor.getInt(9)).append(" | ");
                sb.append("fn: ").append(cursor.getString(12)).append(" | ");
                // A null preview prints 0 as its length, otherwise the blob's byte count is
                // printed.
                sb.append("pw: ").append(cursor.getBlob(13) != null
                        ? cursor.getBlob(13).length : 0).append(" | ");
                sb.append("ji: ").append(cursor.getInt(14)).append(" | ");
                sb.append("sz: ").append(cursor.getInt(16)).append(" | ");
                sb.append("ld: ").append(cursor.getInt(17)).append(" | ");
                sb.append("dn: ").append(cursor.getInt(18)).append(" | ");
                Logger.d("fdb_trace", sb.toString());
            }
            Logger.d("fdb_trace", "==");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
