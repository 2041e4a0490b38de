/*
 * Wraps ContentResolver calls against the URIs held in IMProviderData, so app code can read and
 * change message history without building URIs. Each instance method passes its arguments to the
 * resolver, which routes them to IMProvider. Each static overload fetches the shared singleton
 * with the given context and calls the matching instance method. Queries, deletes and inserts
 * target the messages list URI, while updateMessage targets one row and queryLastMessages reads
 * the per-contact summary.
 */
package org.bralelix.rtu.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * provides utility methods for accessing SQLite database provided by {@link IMProvider},
 * as instance methods and static wrappers.
 */
public class IMProviderHelper extends IMProviderData {

    public IMProviderHelper(Context context) {
        super(context);
    }

    /**
     * The loader requeries when the provider notifies the messages URI, which every write does,
     * directly or through the last URI and row URIs.
     */
    public Loader<Cursor> createMessagesLoader(String[] projection,
                                               String selection, String[] selectionArgs, String sortOrder) {
        return new CursorLoader(mContext, mMessagesContentUri, projection,
                selection, selectionArgs, sortOrder);
    }

    public Cursor queryMessages(String[] projection,
                                String selection, String[] selectionArgs, String sortOrder) {
        return mContext.getContentResolver().query(mMessagesContentUri,
                projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Passing no selection makes IMProvider delete every row and return how many were removed.
     */
    public int deleteAllMessages() {
        return deleteMessages(null, null);
    }
    public int deleteMessages(String selection, String[] selectionArgs) {
        return mContext.getContentResolver().delete(mMessagesContentUri, selection, selectionArgs);
    }

    /**
     * messageId becomes the last path segment, so it must be digits or the provider's matcher
     * throws IllegalArgumentException; the where clause is then ANDed with that row id.
     */
    public int updateMessage(String messageId, ContentValues values, String where, String[] selectionArgs ) {
        return mContext.getContentResolver().update(Uri.withAppendedPath(mMessagesContentUri, messageId), values, where,
                selectionArgs);
    }
    public int updateMessages(ContentValues values, String where, String[] selectionArgs ) {
        return mContext.getContentResolver().update(mMessagesContentUri, values,
                where, selectionArgs);
    }
    

    public Uri insertMessage(ContentValues values) {
        return mContext.getContentResolver().insert(mMessagesContentUri, values);
    }

    /**
     * Starts listening to the messages in the db
     */
    public void registerMessagesObserver(boolean notifyForDescendants, ContentObserver observer) {
        // With notifyForDescendants false only changes notified on the messages URI itself reach
        // the observer; inserts notify messages/<rowId>, and single-row updates and deletes notify
        // messages/<id>, so those are missed.
        mContext.getContentResolver().registerContentObserver(mMessagesContentUri, notifyForDescendants, observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        mContext.getContentResolver().unregisterContentObserver(observer);
    }

  /**
   * Sets URI to listen to.
   */
  public void setMessagesNotificationUri( Cursor cursor ) {
    // Lets a cursor obtained some other way refresh on the same list notifications that the
    // provider's own cursors react to.
    cursor.setNotificationUri(mContext.getContentResolver(), mMessagesContentUri);
  }

    public Cursor queryLastMessages(String[] projection,
                                String selection, String[] selectionArgs, String sortOrder) {
        // The provider applies none of the given projection, selection, arguments or sort order to
        // this URI; the result holds one newest row per remote_id.
        return mContext.getContentResolver().query(mMessagesLastUri,
                projection, selection, selectionArgs, sortOrder);
    }

  /**
   * The static overloads use the context only to reach the singleton, which after the first call
   * is never rebuilt.
   */
  static public String getAuthority( Context context ) {
    return getHelperInstance(context).getAuthority();
  }

  static public Uri getMessagesContentUri( Context context ) {
    return getHelperInstance(context).getMessagesContentUri();
  }
  static public Uri getMessagesLastUri( Context context ) {
    return getHelperInstance(context).getMessagesLastUri();
  }

  static public Loader<Cursor> createMessagesLoader( Context context, String[] projection,
                                                      String selection, String[] selectionArgs, String sortOrder ) {
    return getHelperInstance(context).createMessagesLoader(projection, selection, selectionArgs, sortOrder);
  }

  static public Cursor queryMessages( Context context, String[] projection,
                                      String selection, String[] selectionArgs, String sortOrder ) {
    return getHelperInstance(context).queryMessages(projection, selection, selectionArgs, sortOrder);
  }

  static public int deleteAllMessages( Context context ) {
    return getHelperInstance(context).deleteAllMessages();
  }
  static public int deleteMessages(Context context, String selection, String[] selectionArgs) {
    return getHelperInstance(context).deleteMessages(selection, selectionArgs);
  }

  /**
   * chatId is used as the row id, so it follows the same digits-only rule as updateMessage.
   */
  static public int updateMessage( Context context, String chatId,
                                   ContentValues values, String where, String[] selectionArgs ) {
    return getHelperInstance(context).updateMessage(chatId, values, where, selectionArgs);
  }

  static public int updateMessages(Context context, ContentValues values, String where, String[] selectionArgs ) {
    return getHelperInstance(context).updateMessages(values, where, selectionArgs);
  }

  static public Uri insertMessage( Context context, ContentValues values ) {
    return getHelperInstance(context).insertMessage(values);
  }

  static public void registerMessagesObserver(Context context, boolean notifyForDescendants, ContentObserver observer) {
    getHelperInstance(context).registerMessagesObserver(notifyForDescendants, observer);
  }

  static public void unregisterObserver(Context context, ContentObserver observer) {
    getHelperInstance(context).unregisterObserver(observer);
  }

  static public void setMessagesNotificationUri(Context context, Cursor cursor) {
    getHelperInstance(context).setMessagesNotificationUri(cursor);
  }
  
  static public Cursor queryLastMessages(Context context, String[] projection,
      String selection, String[] selectionArgs, String sortOrder) {
    return getHelperInstance(context).queryLastMessages(projection, selection, selectionArgs, sortOrder);
  }
}
