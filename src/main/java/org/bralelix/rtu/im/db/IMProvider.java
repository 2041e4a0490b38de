/*
 * Serves one SQLite table of chat messages and file transfers through Android content URIs, so
 * callers never open the database themselves. onCreate gets the authority from the shared
 * IMProviderData singleton and maps three URI shapes to codes. Each of query, insert, update and
 * delete first matches the URI, then takes the database from DBHelper, runs the operation and
 * reports the change through the ContentResolver. Every write notifies both the touched URI and
 * the "last" URI, so cursors over the per-contact summary refresh along with the full list.
 */
package org.bralelix.rtu.im.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class IMProvider extends ContentProvider {
	/**
	 * Path segments appended to the authority; IMProviderData builds the public URIs and MIME
	 * types from these same constants, so renaming one changes both sides.
	 */
	public static final String MESSAGES_PATH = "messages";
	public static final String LAST_PATH = "last";

	// database name
	private static final String DB_NAME = "rtuclient_imdb";
	// table
	private static final String MESSAGES_HISTORY = "messages_history";

	// database version
	private static final int DB_VERSION = 5;

	public static final String ID = BaseColumns._ID;
	public static final String EVENT_ID = "event_id";
	public static final String REMOTE_ID = "remote_id";
	public static final String REMOTE_ID_TYPE = "remote_id_type";
	public static final String CONFERENCE_ID = "conference_id";
	public static final String EVENT_TIME = "event_time";
	public static final String IS_NEW = "is_new";
	public static final String MESSAGE_TEXT = "message_text";
	public static final String TRANSACTION_ID = "transaction_id";
	public static final String EVENT_TYPE = "event_type";
	public static final String INCOMING = "incoming";
	public static final String DELETED = "deleted";
	public static final String FILENAME = "filename";
	public static final String PREVIEW = "preview";
	public static final String JOB_ID = "job_id";
	public static final String TAG = "tag";
	public static final String SIZE = "size";
	public static final String LOADED = "downloaded";
	public static final String COMPLETED = "completed";

	/**
	 * Values for the event_type column; the table default of 0 makes a row a plain message unless
	 * the column is set.
	 */
	public static final int TYPE_MESSAGE = 0, TYPE_FILE = 1;

	// Creating table query
	private static final String TABLE_CREATE = "create table " + MESSAGES_HISTORY + "("
			+ ID + " integer primary key autoincrement, "
			+ EVENT_ID + " integer default 0, "
			+ REMOTE_ID + " text default '', "
			+ REMOTE_ID_TYPE + " integer default 0, "
			+ CONFERENCE_ID + " text default '', "
			+ EVENT_TIME + " integer default 0, "
			+ IS_NEW + " integer default 0, "
			+ MESSAGE_TEXT + " text default '', "
			+ TRANSACTION_ID + " integer default 0, "
			+ EVENT_TYPE + " integer default 0, "
			+ INCOMING + " integer default 0, "
			+ DELETED + " integer default 0, "
			+ FILENAME + " text default '', "
			+ PREVIEW + " BLOB, "
			+ JOB_ID + " integer default 0, "
			+ TAG + " integer default 0, "
			+ SIZE + " integer default 0, "
			+ LOADED + " integer default 0, "
			+ COMPLETED+ " integer default 0"
			+ ");";


	/**
	 * Codes returned by mUriMatcher; URI_MESSAGES_ID covers messages/<number>, since "#" matches
	 * only digits.
	 */
	private static final int URI_MESSAGES = 1;
	private static final int URI_MESSAGES_ID = 2;
	private static final int URI_MESSAGES_LAST = 3;

	private IMProviderData mProviderData;

	private DBHelper dbHelper;
	private SQLiteDatabase db;
	private UriMatcher mUriMatcher;

	@Override
	public boolean onCreate() {
		mProviderData = IMProviderData.getInstance(getContext());

		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(mProviderData.getAuthority(), MESSAGES_PATH, URI_MESSAGES);
		mUriMatcher.addURI(mProviderData.getAuthority(), MESSAGES_PATH + "/#", URI_MESSAGES_ID);
		mUriMatcher.addURI(mProviderData.getAuthority(), LAST_PATH, URI_MESSAGES_LAST);
		// Only the helper is built here; the database file is opened lazily on the first
		// getReadableDatabase or getWritableDatabase call.
		dbHelper = new DBHelper(getContext());
		return true;
	}

	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Rows are not migrated: going from version 4 to 5, for instance, ends with an empty
			// table.
			db.execSQL("drop table " + MESSAGES_HISTORY);
			db.execSQL(TABLE_CREATE);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		db = dbHelper.getReadableDatabase();
		Cursor cursor;
		switch (mUriMatcher.match(uri)) {
			case URI_MESSAGES_LAST:
				// SQLite takes the bare columns from the row holding max(event_id) in each group,
				// so this yields the newest event per remote_id. The caller's projection,
				// selection, arguments and sort order are not applied on this path.
				cursor = db.rawQuery("select "+REMOTE_ID+","+EVENT_ID+", max ("+EVENT_ID+"), t.* from "+MESSAGES_HISTORY+" t group by "+REMOTE_ID, null);
				cursor.setNotificationUri(getContext().getContentResolver(), mProviderData.getMessagesLastUri());
				return cursor;
			case URI_MESSAGES_ID:
				// Because "#" matched, the segment is digits; for messages/42 a selection "is_new
				// = 1" becomes "is_new = 1 AND _id = 42", and an empty one becomes "_id = 42".
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					selection = ID + " = " + id;
				} else {
					selection = selection + " AND " + ID + " = " + id;
				}
				break;
			case URI_MESSAGES:
				if (TextUtils.isEmpty(sortOrder)) {
					// The chronological default applies to the list URI only; a single-row query
					// keeps whatever sortOrder the caller passed.
					sortOrder = EVENT_TIME+" ASC";
				}
				break;
			default:
				throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		cursor = db.query(MESSAGES_HISTORY, projection, selection, selectionArgs,
				null, null, sortOrder);
		// Single-row cursors watch the list URI too, not their own messages/<id> URI.
		cursor.setNotificationUri(getContext().getContentResolver(), mProviderData.getMessagesContentUri());
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the list URI accepts inserts; messages/<id> and last are rejected.
		if (mUriMatcher.match(uri) != URI_MESSAGES) {
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		db = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the row cannot be written, which then gives a URI
		// ending in -1.
		long rowID = db.insert(MESSAGES_HISTORY, null, values);
		Uri resultUri = ContentUris.withAppendedId(mProviderData.getMessagesContentUri(), rowID);
		// notify listeners
		getContext().getContentResolver().notifyChange(resultUri, null);
		// notify last
		getContext().getContentResolver().notifyChange(mProviderData.getMessagesLastUri(), null);
		return resultUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		String id;
		switch (mUriMatcher.match(uri)) {
			case URI_MESSAGES:
				break;
			// Same id merging as in query; on the list URI the caller's selection is used as is,
			// and a null selection updates every row.
			case URI_MESSAGES_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					selection = ID + " = " + id;
				} else {
					selection = selection + " AND " + ID + " = " + id;
				}
				break;
			default:
				throw new IllegalArgumentException("Wrong URI: " + uri);
		}

		db = dbHelper.getWritableDatabase();
		int cnt = db.update(MESSAGES_HISTORY, values, selection, selectionArgs);
		// notify listeners
		getContext().getContentResolver().notifyChange(uri, null);
		// notify last
		getContext().getContentResolver().notifyChange(mProviderData.getMessagesLastUri(), null);
		return cnt;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only delete serializes on the provider instance; query, insert and update take no lock
		// here.
		synchronized (this) {
			String id;
			switch (mUriMatcher.match(uri)) {
				// With a null selection the list URI deletes every row, which is how
				// deleteAllMessages clears the history.
				case URI_MESSAGES:
					break;
				case URI_MESSAGES_ID:
					id = uri.getLastPathSegment();
					if (TextUtils.isEmpty(selection)) {
						selection = ID + " = " + id;
					} else {
						selection = selection + " AND " + ID + " = " + id;
					}
					break;
				default:
					throw new IllegalArgumentException("Wrong URI: " + uri);
			}

			db = dbHelper.getWritableDatabase();
			int cnt = db.delete(MESSAGES_HISTORY, selection, selectionArgs);
			// notify listeners
			getContext().getContentResolver().notifyChange(uri, null);
			// notify last
			getContext().getContentResolver().notifyChange(mProviderData.getMessagesLastUri(), null);

			return cnt;
		}
	}

	@Override
	public String getType(Uri uri) {
		// The last URI reports the directory type because it returns many rows; a URI that matches
		// none of the codes falls through to null.
		switch (mUriMatcher.match(uri)) {
			case URI_MESSAGES:
				return mProviderData.getMessagesContentType();
			case URI_MESSAGES_ID:
				return mProviderData.getMessagesContentItemType();
			case URI_MESSAGES_LAST:
				return mProviderData.getMessagesContentType();
		}
		return null;
	}
}
