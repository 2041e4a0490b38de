/* Stand-in for Android's contacts provider (authority com.android.contacts, ContactsContract), because the
 * system's ContactsProvider2 is part of the platform and is absent under Robolectric. A small SQLite-backed
 * provider with the tables, columns and URIs the app uses: raw contacts (with sync columns and
 * caller_is_syncadapter), data, aggregated contacts (lookup URIs, photos, starred, custom ringtone), phones,
 * phone lookup and filter URIs, groups, settings and aggregation exceptions; applyBatch with back-references
 * runs in one transaction. Aggregation is kept simple: each raw contact forms its own contact unless an
 * aggregation exception of type KEEP_TOGETHER joins it with another one. Not registered by itself: register
 * it for the authority ContactsContract.AUTHORITY (see the class comment). */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.DisplayNameSources;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Registration under Robolectric, before the app touches contacts:
 * <pre>
 *   Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
 * </pre>
 * or a manifest entry {@code <provider android:name="stubs.contacts.ContactsProviderStandIn"
 * android:authorities="com.android.contacts" android:exported="false"/>}, which Robolectric registers itself.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final String DB_NAME = "contacts_standin.db";

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_ID_DATA = 3;
    private static final int CONTACTS_ID_PHOTO = 4;
    private static final int CONTACTS_ID_DISPLAY_PHOTO = 5;
    private static final int CONTACTS_FILTER = 6;
    private static final int CONTACTS_LOOKUP = 7;
    private static final int CONTACTS_LOOKUP_DATA = 8;
    private static final int CONTACTS_LOOKUP_PHOTO = 9;
    private static final int CONTACTS_LOOKUP_DISPLAY_PHOTO = 10;
    private static final int CONTACTS_LOOKUP_ID = 11;
    private static final int CONTACTS_LOOKUP_ID_DATA = 12;
    private static final int CONTACTS_LOOKUP_ID_PHOTO = 13;
    private static final int CONTACTS_LOOKUP_ID_DISPLAY_PHOTO = 14;
    private static final int RAW_CONTACTS = 20;
    private static final int RAW_CONTACTS_ID = 21;
    private static final int RAW_CONTACTS_ID_DATA = 22;
    private static final int RAW_CONTACTS_ID_DISPLAY_PHOTO = 23;
    private static final int DATA = 30;
    private static final int DATA_ID = 31;
    private static final int PHONES = 32;
    private static final int PHONES_ID = 33;
    private static final int PHONES_FILTER = 34;
    private static final int PHONE_LOOKUP = 40;
    private static final int GROUPS = 50;
    private static final int GROUPS_ID = 51;
    private static final int SETTINGS = 60;
    private static final int AGGREGATION_EXCEPTIONS = 70;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/#/data", CONTACTS_ID_DATA);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(a, "contacts/#/display_photo", CONTACTS_ID_DISPLAY_PHOTO);
        MATCHER.addURI(a, "contacts/filter", CONTACTS_FILTER);
        MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/data", CONTACTS_LOOKUP_DATA);
        MATCHER.addURI(a, "contacts/lookup/*/photo", CONTACTS_LOOKUP_PHOTO);
        MATCHER.addURI(a, "contacts/lookup/*/display_photo", CONTACTS_LOOKUP_DISPLAY_PHOTO);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(a, "contacts/lookup/*/#/data", CONTACTS_LOOKUP_ID_DATA);
        MATCHER.addURI(a, "contacts/lookup/*/#/photo", CONTACTS_LOOKUP_ID_PHOTO);
        MATCHER.addURI(a, "contacts/lookup/*/#/display_photo", CONTACTS_LOOKUP_ID_DISPLAY_PHOTO);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
        MATCHER.addURI(a, "raw_contacts/#/display_photo", RAW_CONTACTS_ID_DISPLAY_PHOTO);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONES_ID);
        MATCHER.addURI(a, "data/phones/filter", PHONES_FILTER);
        MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUPS_ID);
        MATCHER.addURI(a, "settings", SETTINGS);
        MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
    }

    private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, "
            + "data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, "
            + "data14 TEXT, data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT";

    private static final String PHOTO_URI_BASE = Contacts.CONTENT_URI.toString() + "/";

    /**
     * in_visible_group is fixed at 1 and presence and status are always NULL, whereas the platform
     * derives visibility from group_visible and the settings' ungrouped_visible and fills presence
     * from its status updates.
     */
    private static final String CONTACT_SELECT = "c._id AS _id, c.lookup AS lookup, c.name_raw_contact_id AS name_raw_contact_id, "
            + "c.display_name AS display_name, c.display_name_alt AS display_name_alt, "
            + "c.display_name_source AS display_name_source, c.sort_key AS sort_key, c.sort_key_alt AS sort_key_alt, "
            + "c.starred AS starred, c.pinned AS pinned, c.custom_ringtone AS custom_ringtone, "
            + "c.send_to_voicemail AS send_to_voicemail, c.has_phone_number AS has_phone_number, c.photo_id AS photo_id, "
            + "c.contact_last_updated_timestamp AS contact_last_updated_timestamp, "
            + photoUris("c._id", "c.photo_id") + ", 1 AS in_visible_group, 1 AS in_default_directory, 0 AS is_user_profile, "
            + "0 AS times_contacted, 0 AS last_time_contacted, NULL AS contact_presence, NULL AS contact_chat_capability, "
            + "NULL AS contact_status, NULL AS contact_status_ts";

    private static String photoUris(String contactId, String photoId) {
        String base = "'" + PHOTO_URI_BASE + "' || " + contactId;
        return "CASE WHEN " + photoId + " IS NULL THEN NULL ELSE " + base + " || '/display_photo' END AS photo_uri, "
                + "CASE WHEN " + photoId + " IS NULL THEN NULL ELSE " + base + " || '/photo' END AS photo_thumb_uri";
    }

    private DbHelper mDbHelper;
    /** Set while applyBatch runs; aggregation and change notification then wait for the end of the batch. */
    private boolean mInBatch;
    private boolean mBatchChanged;
    private boolean mBatchFromSyncAdapter = true;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, "
                    + "name_raw_contact_id INTEGER, display_name TEXT, display_name_alt TEXT, "
                    + "display_name_source INTEGER NOT NULL DEFAULT 0, sort_key TEXT, sort_key_alt TEXT, "
                    + "starred INTEGER NOT NULL DEFAULT 0, pinned INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT, "
                    + "send_to_voicemail INTEGER NOT NULL DEFAULT 0, has_phone_number INTEGER NOT NULL DEFAULT 0, "
                    + "photo_id INTEGER, contact_last_updated_timestamp INTEGER)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                    + "account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, "
                    + "version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, "
                    + "deleted INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0, "
                    + "starred INTEGER NOT NULL DEFAULT 0, pinned INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT, "
                    + "send_to_voicemail INTEGER NOT NULL DEFAULT 0, display_name TEXT, display_name_alt TEXT, "
                    + "display_name_source INTEGER NOT NULL DEFAULT 0, sort_key TEXT, sort_key_alt TEXT, "
                    + "raw_contact_is_read_only INTEGER NOT NULL DEFAULT 0, "
                    + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
                    + "mimetype TEXT NOT NULL, res_package TEXT, is_primary INTEGER NOT NULL DEFAULT 0, "
                    + "is_super_primary INTEGER NOT NULL DEFAULT 0, is_read_only INTEGER NOT NULL DEFAULT 0, "
                    + "data_version INTEGER NOT NULL DEFAULT 0, " + DATA_COLUMNS + ")");
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, "
                    + "account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, "
                    + "dirty INTEGER NOT NULL DEFAULT 0, title TEXT, title_res INTEGER, res_package TEXT, notes TEXT, "
                    + "system_id TEXT, deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0, "
                    + "should_sync INTEGER NOT NULL DEFAULT 1, auto_add INTEGER NOT NULL DEFAULT 0, "
                    + "favorites INTEGER NOT NULL DEFAULT 0, group_is_read_only INTEGER NOT NULL DEFAULT 0, "
                    + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
            db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT, "
                    + "ungrouped_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)");
            db.execSQL("CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, "
                    + "raw_contact_id1 INTEGER NOT NULL, raw_contact_id2 INTEGER NOT NULL, "
                    + "UNIQUE (raw_contact_id1, raw_contact_id2))");

            db.execSQL("CREATE VIEW view_raw_contacts AS SELECT * FROM raw_contacts");
            db.execSQL("CREATE VIEW view_contacts AS SELECT " + CONTACT_SELECT + " FROM contacts c");
            db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, "
                    + "d.mimetype AS mimetype, d.res_package AS res_package, d.is_primary AS is_primary, "
                    + "d.is_super_primary AS is_super_primary, d.is_read_only AS is_read_only, "
                    + "d.data_version AS data_version, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, "
                    + "d.data4 AS data4, d.data5 AS data5, d.data6 AS data6, d.data7 AS data7, d.data8 AS data8, "
                    + "d.data9 AS data9, d.data10 AS data10, d.data11 AS data11, d.data12 AS data12, "
                    + "d.data13 AS data13, d.data14 AS data14, d.data15 AS data15, d.data_sync1 AS data_sync1, "
                    + "d.data_sync2 AS data_sync2, d.data_sync3 AS data_sync3, d.data_sync4 AS data_sync4, "
                    + "r.contact_id AS contact_id, r.account_name AS account_name, r.account_type AS account_type, "
                    + "r.data_set AS data_set, r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty, "
                    + "r.aggregation_mode AS aggregation_mode, r.raw_contact_is_read_only AS raw_contact_is_read_only, "
                    + "r.sync1 AS sync1, r.sync2 AS sync2, r.sync3 AS sync3, r.sync4 AS sync4, "
                    + "c.lookup AS lookup, c.name_raw_contact_id AS name_raw_contact_id, "
                    + "c.display_name AS display_name, c.display_name_alt AS display_name_alt, "
                    + "c.display_name_source AS display_name_source, c.sort_key AS sort_key, "
                    + "c.sort_key_alt AS sort_key_alt, c.starred AS starred, c.pinned AS pinned, "
                    + "c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail, "
                    + "c.has_phone_number AS has_phone_number, c.photo_id AS photo_id, "
                    + photoUris("c._id", "c.photo_id") + ", 1 AS in_visible_group, 0 AS times_contacted, "
                    + "0 AS last_time_contacted, 0 AS times_used, 0 AS last_time_used, NULL AS contact_presence, "
                    + "NULL AS contact_status "
                    + "FROM data d JOIN raw_contacts r ON (d.raw_contact_id = r._id AND r.deleted = 0) "
                    + "LEFT JOIN contacts c ON (r.contact_id = c._id)");
            // PhoneLookup rows: one per phone data row, with _id naming the contact.
            db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, _id AS data_id, "
                    + "contact_id, lookup, display_name, display_name_alt, sort_key, data1 AS number, "
                    + "data2 AS type, data3 AS label, data4 AS normalized_number, photo_id, photo_uri, "
                    + "photo_thumb_uri, starred, pinned, custom_ringtone, send_to_voicemail, has_phone_number, "
                    + "in_visible_group, times_contacted, last_time_contacted, contact_presence, contact_status "
                    + "FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        mDbHelper.close();
    }

    // ---------------------------------------------------------------------------------------------
    // query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Values of the URI go in as parameters; the builder's where comes first, so their args go first too.
        String[] args = selectionArgs;
        int match = MATCHER.match(uri);
        switch (match) {
            case CONTACTS:
                qb.setTables("view_contacts");
                break;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                qb.setTables("view_contacts");
                qb.appendWhere("_id = ?");
                args = withArgs(selectionArgs, String.valueOf(contactIdOf(db, uri, match)));
                break;
            case CONTACTS_ID_DATA:
            case CONTACTS_LOOKUP_DATA:
            case CONTACTS_LOOKUP_ID_DATA:
                qb.setTables("view_data");
                qb.appendWhere("contact_id = ?");
                args = withArgs(selectionArgs, String.valueOf(contactIdOf(db, uri, match)));
                break;
            case CONTACTS_ID_PHOTO:
            case CONTACTS_LOOKUP_PHOTO:
            case CONTACTS_LOOKUP_ID_PHOTO:
                qb.setTables("view_data");
                qb.appendWhere("_id = (SELECT photo_id FROM contacts WHERE _id = ?)");
                args = withArgs(selectionArgs, String.valueOf(contactIdOf(db, uri, match)));
                break;
            case CONTACTS_FILTER:
                qb.setTables("view_contacts");
                qb.appendWhere("_id IN (" + join(filterContacts(db, filterOf(uri))) + ")");
                break;
            case RAW_CONTACTS:
                qb.setTables("view_raw_contacts");
                break;
            case RAW_CONTACTS_ID:
                qb.setTables("view_raw_contacts");
                qb.appendWhere("_id = ?");
                args = withArgs(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
                break;
            case RAW_CONTACTS_ID_DATA:
                qb.setTables("view_data");
                qb.appendWhere("raw_contact_id = ?");
                args = withArgs(selectionArgs, String.valueOf(Long.parseLong(uri.getPathSegments().get(1))));
                break;
            case DATA:
                qb.setTables("view_data");
                break;
            case DATA_ID:
                qb.setTables("view_data");
                qb.appendWhere("_id = ?");
                args = withArgs(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
                break;
            case PHONES:
                qb.setTables("view_data");
                qb.appendWhere("mimetype = ?");
                args = withArgs(selectionArgs, Phone.CONTENT_ITEM_TYPE);
                break;
            case PHONES_ID:
                qb.setTables("view_data");
                qb.appendWhere("mimetype = ? AND _id = ?");
                args = withArgs(selectionArgs, Phone.CONTENT_ITEM_TYPE, String.valueOf(ContentUris.parseId(uri)));
                break;
            case PHONES_FILTER:
                qb.setTables("view_data");
                qb.appendWhere("_id IN (" + join(filterPhones(db, filterOf(uri))) + ")");
                break;
            case PHONE_LOOKUP:
                qb.setTables("view_phone_lookup");
                qb.appendWhere("data_id IN (" + join(lookupPhones(db, uri.getLastPathSegment())) + ")");
                break;
            case GROUPS:
                qb.setTables("groups");
                break;
            case GROUPS_ID:
                qb.setTables("groups");
                qb.appendWhere("_id = ?");
                args = withArgs(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
                break;
            case SETTINGS:
                qb.setTables("settings");
                break;
            case AGGREGATION_EXCEPTIONS:
                qb.setTables("agg_exceptions");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = qb.query(db, projection, selection, args, null, null, sortOrder,
                uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    /** The aggregated contact a contacts URI names; a lookup key wins over the id it carries, as in the platform. */
    private long contactIdOf(SQLiteDatabase db, Uri uri, int match) {
        List<String> segments = uri.getPathSegments();
        if (match == CONTACTS_ID || match == CONTACTS_ID_DATA || match == CONTACTS_ID_PHOTO
                || match == CONTACTS_ID_DISPLAY_PHOTO) {
            return Long.parseLong(segments.get(1));
        }
        // contacts/lookup/<key>[/<id>]...
        String lookupKey = segments.get(2);
        Long byKey = contactIdForLookupKey(db, lookupKey);
        if (byKey != null) {
            return byKey;
        }
        if (segments.size() > 3 && TextUtils.isDigitsOnly(segments.get(3))) {
            return Long.parseLong(segments.get(3));
        }
        return -1;
    }

    /** Lookup keys list the raw contacts of the contact ("r12.r15"), so they survive re-aggregation. */
    private Long contactIdForLookupKey(SQLiteDatabase db, String lookupKey) {
        if (lookupKey == null) {
            return null;
        }
        for (String part : lookupKey.split("\\.")) {
            if (part.length() < 2 || part.charAt(0) != 'r' || !TextUtils.isDigitsOnly(part.substring(1))) {
                continue;
            }
            Long contactId = longOrNull(db, "SELECT contact_id FROM raw_contacts WHERE _id = ? AND deleted = 0",
                    part.substring(1));
            if (contactId != null) {
                return contactId;
            }
        }
        return null;
    }

    private static String filterOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String last = uri.getLastPathSegment();
        return "filter".equals(last) || segments.isEmpty() ? "" : last;
    }

    /** Phone rows whose number contains the typed digits, or whose contact name has a word starting with the text. */
    private List<Long> filterPhones(SQLiteDatabase db, String filter) {
        List<Long> ids = new ArrayList<>();
        String digits = PhoneNumberUtils.normalizeNumber(filter).replace("+", "");
        String text = filter.trim().toLowerCase(Locale.ROOT);
        try (Cursor c = db.rawQuery("SELECT _id, data1, display_name FROM view_data WHERE mimetype = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                if (text.isEmpty() || numberContains(c.getString(1), digits) || nameMatches(c.getString(2), text)) {
                    ids.add(c.getLong(0));
                }
            }
        }
        return ids;
    }

    /** Contacts with a name word starting with the text, a phone number containing the typed digits, or such an email. */
    private Set<Long> filterContacts(SQLiteDatabase db, String filter) {
        Set<Long> ids = new LinkedHashSet<>();
        String digits = PhoneNumberUtils.normalizeNumber(filter).replace("+", "");
        String text = filter.trim().toLowerCase(Locale.ROOT);
        try (Cursor c = db.rawQuery("SELECT _id, display_name, display_name_alt FROM contacts", null)) {
            while (c.moveToNext()) {
                if (text.isEmpty() || nameMatches(c.getString(1), text) || nameMatches(c.getString(2), text)) {
                    ids.add(c.getLong(0));
                }
            }
        }
        if (!text.isEmpty()) {
            try (Cursor c = db.rawQuery("SELECT contact_id, mimetype, data1 FROM view_data WHERE mimetype IN (?, ?)",
                    new String[]{Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE})) {
                while (c.moveToNext()) {
                    String value = c.getString(2);
                    boolean hit = Phone.CONTENT_ITEM_TYPE.equals(c.getString(1))
                            ? numberContains(value, digits)
                            : value != null && value.toLowerCase(Locale.ROOT).startsWith(text);
                    if (hit && !c.isNull(0)) {
                        ids.add(c.getLong(0));
                    }
                }
            }
        }
        return ids;
    }

    private static boolean numberContains(String number, String digits) {
        if (number == null || digits.isEmpty()) {
            return false;
        }
        return PhoneNumberUtils.normalizeNumber(number).replace("+", "").contains(digits);
    }

    private static boolean nameMatches(String name, String text) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.startsWith(text)) {
            return true;
        }
        for (String word : lower.split("[\\s,.\\-]+")) {
            if (word.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    /** Phone rows equal to the number as the platform's PhoneLookup compares them (PhoneNumberUtils.compare). */
    private List<Long> lookupPhones(SQLiteDatabase db, String number) {
        List<Long> ids = new ArrayList<>();
        if (TextUtils.isEmpty(number)) {
            return ids;
        }
        try (Cursor c = db.rawQuery("SELECT _id, data1 FROM view_data WHERE mimetype = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                String stored = c.getString(1);
                if (stored != null && PhoneNumberUtils.compare(stored, number)) {
                    ids.add(c.getLong(0));
                }
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------------------------------------
    // insert

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean syncAdapter = isSyncAdapter(uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        Uri result;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                v.remove(RawContacts._ID);
                v.remove(RawContacts.CONTACT_ID);
                if (!syncAdapter && !v.containsKey(RawContacts.DIRTY)) {
                    v.put(RawContacts.DIRTY, 1);
                }
                long id = db.insertOrThrow("raw_contacts", null, v);
                result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
                break;
            }
            case DATA:
            case RAW_CONTACTS_ID_DATA: {
                if (MATCHER.match(uri) == RAW_CONTACTS_ID_DATA) {
                    v.put(Data.RAW_CONTACT_ID, Long.parseLong(uri.getPathSegments().get(1)));
                }
                if (v.getAsLong(Data.RAW_CONTACT_ID) == null || v.getAsString(Data.MIMETYPE) == null) {
                    throw new IllegalArgumentException("raw_contact_id and mimetype are required");
                }
                v.remove(Data._ID);
                fixStructuredName(v.getAsString(Data.MIMETYPE), v, null);
                // Rows go in as written: the platform would also fill a phone row's data4 with its
                // normalized number and clear is_super_primary on the contact's other rows of the
                // same mimetype, and neither happens here, so normalized_number in phone lookups
                // is only what the caller stored.
                long id = db.insertOrThrow("data", null, v);
                touchRawContact(db, v.getAsLong(Data.RAW_CONTACT_ID), syncAdapter);
                result = ContentUris.withAppendedId(Data.CONTENT_URI, id);
                break;
            }
            case GROUPS: {
                v.remove(Groups._ID);
                if (!syncAdapter && !v.containsKey(Groups.DIRTY)) {
                    v.put(Groups.DIRTY, 1);
                }
                long id = db.insertOrThrow("groups", null, v);
                result = ContentUris.withAppendedId(Groups.CONTENT_URI, id);
                break;
            }
            case SETTINGS: {
                // One settings row per account: a second insert replaces the first.
                String name = v.getAsString(ContactsContract.Settings.ACCOUNT_NAME);
                String type = v.getAsString(ContactsContract.Settings.ACCOUNT_TYPE);
                List<String> args = new ArrayList<>();
                String where = (name == null ? "account_name IS NULL" : "account_name = ?")
                        + (type == null ? " AND account_type IS NULL" : " AND account_type = ?");
                if (name != null) {
                    args.add(name);
                }
                if (type != null) {
                    args.add(type);
                }
                db.delete("settings", where, args.toArray(new String[0]));
                db.insertOrThrow("settings", null, v);
                Uri.Builder b = ContactsContract.Settings.CONTENT_URI.buildUpon();
                if (name != null) {
                    b.appendQueryParameter(RawContacts.ACCOUNT_NAME, name);
                }
                if (type != null) {
                    b.appendQueryParameter(RawContacts.ACCOUNT_TYPE, type);
                }
                result = b.build();
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown or unsupported URI for insert: " + uri);
        }
        changed(db, syncAdapter);
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // update

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean syncAdapter = isSyncAdapter(uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        int match = MATCHER.match(uri);
        int count;
        switch (match) {
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID: {
                List<Long> ids = ids(db, "view_raw_contacts", match == RAW_CONTACTS_ID ? ContentUris.parseId(uri) : null,
                        selection, selectionArgs);
                v.remove(RawContacts._ID);
                v.remove(RawContacts.CONTACT_ID);
                if (!syncAdapter && !v.containsKey(RawContacts.DIRTY)) {
                    v.put(RawContacts.DIRTY, 1);
                }
                count = updateByIds(db, "raw_contacts", v, ids);
                bumpVersion(db, ids);
                break;
            }
            case DATA:
            case DATA_ID:
            case PHONES:
            case PHONES_ID: {
                List<Long> ids = dataIds(db, uri, match, selection, selectionArgs);
                v.remove(Data._ID);
                count = 0;
                for (Long id : ids) {
                    ContentValues rowValues = new ContentValues(v);
                    String mimeType = stringOf(db, "SELECT mimetype FROM data WHERE _id = ?", String.valueOf(id));
                    fixStructuredName(mimeType, rowValues, id);
                    count += db.update("data", rowValues, "_id = ?", new String[]{String.valueOf(id)});
                    Long rawId = longOrNull(db, "SELECT raw_contact_id FROM data WHERE _id = ?", String.valueOf(id));
                    touchRawContact(db, rawId, syncAdapter);
                }
                break;
            }
            case CONTACTS:
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID: {
                List<Long> ids = ids(db, "view_contacts", match == CONTACTS ? null : contactIdOf(db, uri, match),
                        selection, selectionArgs);
                // Only the contact options may be changed here; they are written through to the raw contacts.
                ContentValues options = new ContentValues();
                for (String key : new String[]{Contacts.STARRED, Contacts.CUSTOM_RINGTONE, Contacts.SEND_TO_VOICEMAIL,
                        Contacts.PINNED}) {
                    if (v.containsKey(key)) {
                        options.put(key, v.getAsString(key));
                    }
                }
                if (options.size() == 0) {
                    return 0;
                }
                count = updateByIds(db, "contacts", options, ids);
                for (Long contactId : ids) {
                    ContentValues rawValues = new ContentValues(options);
                    if (!syncAdapter) {
                        rawValues.put(RawContacts.DIRTY, 1);
                    }
                    db.update("raw_contacts", rawValues, "contact_id = ? AND deleted = 0",
                            new String[]{String.valueOf(contactId)});
                }
                break;
            }
            case GROUPS:
            case GROUPS_ID: {
                List<Long> ids = ids(db, "groups", match == GROUPS_ID ? ContentUris.parseId(uri) : null, selection, selectionArgs);
                v.remove(Groups._ID);
                if (!syncAdapter && !v.containsKey(Groups.DIRTY)) {
                    v.put(Groups.DIRTY, 1);
                }
                count = updateByIds(db, "groups", v, ids);
                break;
            }
            case SETTINGS:
                count = db.update("settings", v, selection, selectionArgs);
                break;
            case AGGREGATION_EXCEPTIONS: {
                Integer type = v.getAsInteger(AggregationExceptions.TYPE);
                Long id1 = v.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
                Long id2 = v.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
                if (type == null || id1 == null || id2 == null) {
                    throw new IllegalArgumentException("type, raw_contact_id1 and raw_contact_id2 are required");
                }
                long low = Math.min(id1, id2);
                long high = Math.max(id1, id2);
                db.delete("agg_exceptions", "raw_contact_id1 = ? AND raw_contact_id2 = ?",
                        new String[]{String.valueOf(low), String.valueOf(high)});
                if (type != AggregationExceptions.TYPE_AUTOMATIC) {
                    ContentValues row = new ContentValues();
                    row.put(AggregationExceptions.TYPE, type);
                    row.put(AggregationExceptions.RAW_CONTACT_ID1, low);
                    row.put(AggregationExceptions.RAW_CONTACT_ID2, high);
                    db.insertOrThrow("agg_exceptions", null, row);
                }
                count = 1;
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown or unsupported URI for update: " + uri);
        }
        if (count > 0) {
            changed(db, syncAdapter);
        }
        return count;
    }

    // ---------------------------------------------------------------------------------------------
    // delete

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean syncAdapter = isSyncAdapter(uri);
        int match = MATCHER.match(uri);
        int count;
        switch (match) {
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID: {
                List<Long> ids = ids(db, "view_raw_contacts", match == RAW_CONTACTS_ID ? ContentUris.parseId(uri) : null,
                        selection, selectionArgs);
                count = deleteRawContacts(db, ids, syncAdapter);
                break;
            }
            case CONTACTS:
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID: {
                List<Long> contactIds = ids(db, "view_contacts", match == CONTACTS ? null : contactIdOf(db, uri, match),
                        selection, selectionArgs);
                List<Long> rawIds = new ArrayList<>();
                for (Long contactId : contactIds) {
                    rawIds.addAll(ids(db, "raw_contacts", "contact_id = ? AND deleted = 0",
                            new String[]{String.valueOf(contactId)}));
                }
                deleteRawContacts(db, rawIds, syncAdapter);
                count = contactIds.size();
                break;
            }
            case DATA:
            case DATA_ID:
            case PHONES:
            case PHONES_ID: {
                List<Long> ids = dataIds(db, uri, match, selection, selectionArgs);
                Set<Long> rawIds = new TreeSet<>();
                for (Long id : ids) {
                    Long rawId = longOrNull(db, "SELECT raw_contact_id FROM data WHERE _id = ?", String.valueOf(id));
                    if (rawId != null) {
                        rawIds.add(rawId);
                    }
                }
                count = deleteByIds(db, "data", ids);
                for (Long rawId : rawIds) {
                    touchRawContact(db, rawId, syncAdapter);
                }
                break;
            }
            case GROUPS:
            case GROUPS_ID: {
                List<Long> ids = ids(db, "groups", match == GROUPS_ID ? ContentUris.parseId(uri) : null, selection, selectionArgs);
                if (syncAdapter) {
                    count = deleteByIds(db, "groups", ids);
                    for (Long id : ids) {
                        db.delete("data", "mimetype = ? AND data1 = ?", new String[]{
                                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(id)});
                    }
                } else {
                    ContentValues v = new ContentValues();
                    v.put(Groups.DELETED, 1);
                    v.put(Groups.DIRTY, 1);
                    count = updateByIds(db, "groups", v, ids);
                }
                break;
            }
            case SETTINGS:
                count = db.delete("settings", selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown or unsupported URI for delete: " + uri);
        }
        if (count > 0) {
            changed(db, syncAdapter);
        }
        return count;
    }

    /** A sync adapter removes raw contacts for good; anybody else only marks them deleted and dirty for the next sync. */
    private int deleteRawContacts(SQLiteDatabase db, List<Long> ids, boolean syncAdapter) {
        int count = 0;
        for (Long id : ids) {
            String[] arg = {String.valueOf(id)};
            if (syncAdapter) {
                db.delete("data", "raw_contact_id = ?", arg);
                db.delete("agg_exceptions", "raw_contact_id1 = ? OR raw_contact_id2 = ?", new String[]{arg[0], arg[0]});
                count += db.delete("raw_contacts", "_id = ?", arg);
            } else {
                ContentValues v = new ContentValues();
                v.put(RawContacts.DELETED, 1);
                v.put(RawContacts.DIRTY, 1);
                count += db.update("raw_contacts", v, "_id = ?", arg);
            }
        }
        return count;
    }

    // ---------------------------------------------------------------------------------------------
    // batch

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        mInBatch = true;
        mBatchChanged = false;
        mBatchFromSyncAdapter = true;
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            if (mBatchChanged) {
                aggregate(db);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            mInBatch = false;
            db.endTransaction();
            if (mBatchChanged) {
                notifyChange(mBatchFromSyncAdapter);
            }
        }
    }

    private void changed(SQLiteDatabase db, boolean syncAdapter) {
        if (mInBatch) {
            mBatchChanged = true;
            mBatchFromSyncAdapter &= syncAdapter;
            return;
        }
        db.beginTransaction();
        try {
            aggregate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(syncAdapter);
    }

    private void notifyChange(boolean syncAdapter) {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, !syncAdapter);
    }

    // ---------------------------------------------------------------------------------------------
    // photos

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The platform lets a display photo be written through a raw contact's display_photo URI
        // opened for writing; here every mode but "r" is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Photos are read-only here: " + uri);
        }
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        int match = MATCHER.match(uri);
        Long photoDataId;
        switch (match) {
            // The photo and display_photo URIs give the same data15 blob, exactly as it was
            // inserted; the platform scales photos on insert, serving a small thumbnail for photo
            // and a larger stored file for display_photo.
            case CONTACTS_ID_PHOTO:
            case CONTACTS_ID_DISPLAY_PHOTO:
            case CONTACTS_LOOKUP_PHOTO:
            case CONTACTS_LOOKUP_DISPLAY_PHOTO:
            case CONTACTS_LOOKUP_ID_PHOTO:
            case CONTACTS_LOOKUP_ID_DISPLAY_PHOTO:
                photoDataId = longOrNull(db, "SELECT photo_id FROM contacts WHERE _id = ?",
                        String.valueOf(contactIdOf(db, uri, match)));
                break;
            case RAW_CONTACTS_ID_DISPLAY_PHOTO:
                photoDataId = longOrNull(db, "SELECT _id FROM data WHERE raw_contact_id = ? AND mimetype = ? "
                                + "AND data15 IS NOT NULL ORDER BY is_super_primary DESC, _id DESC LIMIT 1",
                        uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE);
                break;
            default:
                throw new FileNotFoundException("No file at " + uri);
        }
        byte[] bytes = null;
        if (photoDataId != null) {
            try (Cursor c = db.rawQuery("SELECT data15 FROM data WHERE _id = ?", new String[]{String.valueOf(photoDataId)})) {
                if (c.moveToFirst()) {
                    bytes = c.getBlob(0);
                }
            }
        }
        if (bytes == null) {
            throw new FileNotFoundException("No photo at " + uri);
        }
        // The platform keeps photos as files; the blob is written to one so a descriptor can be handed out.
        File file = new File(getContext().getCacheDir(), "contacts_standin_photo_" + photoDataId);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot write photo file: " + e);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACTS_FILTER:
                return Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return Contacts.CONTENT_ITEM_TYPE;
            case CONTACTS_ID_PHOTO:
            case CONTACTS_LOOKUP_PHOTO:
            case CONTACTS_LOOKUP_ID_PHOTO:
            case CONTACTS_ID_DISPLAY_PHOTO:
            case CONTACTS_LOOKUP_DISPLAY_PHOTO:
            case CONTACTS_LOOKUP_ID_DISPLAY_PHOTO:
            case RAW_CONTACTS_ID_DISPLAY_PHOTO:
                return "image/jpeg";
            case RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case DATA_ID:
            case PHONES_ID: {
                String mimeType = stringOf(mDbHelper.getReadableDatabase(), "SELECT mimetype FROM data WHERE _id = ?",
                        String.valueOf(ContentUris.parseId(uri)));
                return mimeType != null ? mimeType : Data.CONTENT_TYPE;
            }
            case DATA:
            case CONTACTS_ID_DATA:
            case CONTACTS_LOOKUP_DATA:
            case CONTACTS_LOOKUP_ID_DATA:
            case RAW_CONTACTS_ID_DATA:
                return Data.CONTENT_TYPE;
            case PHONES:
            case PHONES_FILTER:
                return Phone.CONTENT_TYPE;
            case PHONE_LOOKUP:
                return ContactsContract.PhoneLookup.CONTENT_TYPE;
            case GROUPS:
                return Groups.CONTENT_TYPE;
            case GROUPS_ID:
                return Groups.CONTENT_ITEM_TYPE;
            case SETTINGS:
                return ContactsContract.Settings.CONTENT_TYPE;
            case AGGREGATION_EXCEPTIONS:
                return AggregationExceptions.CONTENT_TYPE;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // names

    /**
     * As the platform does for a structured name: the display name (data1) is built from the name parts when the
     * parts are written without it, and a display name written without parts is split into given and family name.
     */
    private void fixStructuredName(String mimeType, ContentValues v, Long existingId) {
        if (!StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            return;
        }
        String[] parts = {StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                StructuredName.FAMILY_NAME, StructuredName.SUFFIX};
        boolean partsWritten = false;
        for (String part : parts) {
            partsWritten |= v.containsKey(part);
        }
        boolean nameWritten = v.containsKey(StructuredName.DISPLAY_NAME);
        if (partsWritten && !nameWritten) {
            Map<String, String> all = new HashMap<>();
            if (existingId != null) {
                try (Cursor c = mDbHelper.getReadableDatabase().query("data", parts, "_id = ?",
                        new String[]{String.valueOf(existingId)}, null, null, null)) {
                    if (c.moveToFirst()) {
                        for (int i = 0; i < parts.length; i++) {
                            all.put(parts[i], c.getString(i));
                        }
                    }
                }
            }
            for (String part : parts) {
                if (v.containsKey(part)) {
                    all.put(part, v.getAsString(part));
                }
            }
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                String value = all.get(part);
                if (!TextUtils.isEmpty(value)) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(value.trim());
                }
            }
            v.put(StructuredName.DISPLAY_NAME, sb.length() == 0 ? null : sb.toString());
        } else if (nameWritten && !partsWritten) {
            String name = v.getAsString(StructuredName.DISPLAY_NAME);
            String given = null;
            String family = null;
            if (!TextUtils.isEmpty(name)) {
                String trimmed = name.trim();
                // Only the last space splits, unlike the platform's name splitter, which also
                // recognises prefixes, middle names and suffixes: "Dr. John Smith Jr." becomes
                // given "Dr. John Smith" and family "Jr." here, and prefix, middle name and suffix
                // stay unset.
                int space = trimmed.lastIndexOf(' ');
                if (space < 0) {
                    given = trimmed;
                } else {
                    given = trimmed.substring(0, space).trim();
                    family = trimmed.substring(space + 1);
                }
            }
            v.put(StructuredName.GIVEN_NAME, given);
            v.put(StructuredName.FAMILY_NAME, family);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // aggregation

    /**
     * Brings raw contact names and the aggregated contacts up to date: raw contacts that are not deleted are
     * grouped by KEEP_TOGETHER exceptions, each group keeps the lowest existing contact id (or gets a new contact),
     * and the contact's name, lookup key, starred flag, ringtone, phone flag and photo are derived from its raw
     * contacts. Deleted raw contacts leave their contact.
     */
    private void aggregate(SQLiteDatabase db) {
        // 1. raw contact display names
        Map<Long, Long> rawToContact = new TreeMap<>();
        try (Cursor c = db.rawQuery("SELECT _id, contact_id FROM raw_contacts WHERE deleted = 0", null)) {
            while (c.moveToNext()) {
                rawToContact.put(c.getLong(0), c.isNull(1) ? null : c.getLong(1));
            }
        }
        for (Long rawId : rawToContact.keySet()) {
            updateRawDisplayName(db, rawId);
        }
        ContentValues detach = new ContentValues();
        detach.putNull(RawContacts.CONTACT_ID);
        db.update("raw_contacts", detach, "deleted != 0 AND contact_id IS NOT NULL", null);

        // 2. groups of raw contacts joined by KEEP_TOGETHER
        Map<Long, Long> parent = new HashMap<>();
        for (Long rawId : rawToContact.keySet()) {
            parent.put(rawId, rawId);
        }
        try (Cursor c = db.rawQuery("SELECT raw_contact_id1, raw_contact_id2 FROM agg_exceptions WHERE type = ?",
                new String[]{String.valueOf(AggregationExceptions.TYPE_KEEP_TOGETHER)})) {
            while (c.moveToNext()) {
                long a = c.getLong(0);
                long b = c.getLong(1);
                if (parent.containsKey(a) && parent.containsKey(b)) {
                    parent.put(find(parent, a), find(parent, b));
                }
            }
        }
        Map<Long, List<Long>> groups = new TreeMap<>();
        for (Long rawId : rawToContact.keySet()) {
            groups.computeIfAbsent(find(parent, rawId), k -> new ArrayList<>()).add(rawId);
        }

        // 3. one contact per group
        Set<Long> existingContacts = new TreeSet<>();
        try (Cursor c = db.rawQuery("SELECT _id FROM contacts", null)) {
            while (c.moveToNext()) {
                existingContacts.add(c.getLong(0));
            }
        }
        Set<Long> usedContacts = new TreeSet<>();
        List<Long> keptContacts = new ArrayList<>();
        for (List<Long> members : groups.values()) {
            Long contactId = null;
            for (Long rawId : members) {
                Long candidate = rawToContact.get(rawId);
                if (candidate != null && existingContacts.contains(candidate) && !usedContacts.contains(candidate)
                        && (contactId == null || candidate < contactId)) {
                    contactId = candidate;
                }
            }
            if (contactId == null) {
                ContentValues v = new ContentValues();
                v.put(Contacts.STARRED, 0);
                contactId = db.insertOrThrow("contacts", null, v);
            }
            usedContacts.add(contactId);
            keptContacts.add(contactId);
            for (Long rawId : members) {
                if (!contactId.equals(rawToContact.get(rawId))) {
                    ContentValues v = new ContentValues();
                    v.put(RawContacts.CONTACT_ID, contactId);
                    db.update("raw_contacts", v, "_id = ?", new String[]{String.valueOf(rawId)});
                }
            }
        }
        for (Long contactId : existingContacts) {
            if (!usedContacts.contains(contactId)) {
                db.delete("contacts", "_id = ?", new String[]{String.valueOf(contactId)});
            }
        }

        // 4. contact fields
        for (Long contactId : keptContacts) {
            updateContactFields(db, contactId);
        }
    }

    private static long find(Map<Long, Long> parent, long id) {
        long root = id;
        while (parent.get(root) != root) {
            root = parent.get(root);
        }
        return root;
    }

    private void updateRawDisplayName(SQLiteDatabase db, long rawId) {
        String name = null;
        String alt = null;
        int source = DisplayNameSources.UNDEFINED;
        try (Cursor c = db.rawQuery("SELECT mimetype, data1, data2, data3 FROM data WHERE raw_contact_id = ? "
                + "ORDER BY is_super_primary DESC, is_primary DESC, _id", new String[]{String.valueOf(rawId)})) {
            while (c.moveToNext()) {
                String mimeType = c.getString(0);
                String data1 = c.getString(1);
                int candidate;
                String candidateName = data1;
                String candidateAlt = data1;
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    candidate = DisplayNameSources.STRUCTURED_NAME;
                    String given = c.getString(2);
                    String family = c.getString(3);
                    if (!TextUtils.isEmpty(given) && !TextUtils.isEmpty(family)) {
                        candidateAlt = family + ", " + given;
                    }
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    candidate = DisplayNameSources.ORGANIZATION;
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    candidate = DisplayNameSources.PHONE;
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    candidate = DisplayNameSources.EMAIL;
                } else {
                    // Nickname and phonetic-name rows are skipped, though the platform uses a
                    // nickname as a display name source ranked between organization and structured
                    // name.
                    continue;
                }
                if (!TextUtils.isEmpty(candidateName) && candidate > source) {
                    source = candidate;
                    name = candidateName;
                    alt = candidateAlt;
                }
            }
        }
        ContentValues v = new ContentValues();
        v.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
        v.put(RawContacts.DISPLAY_NAME_ALTERNATIVE, alt);
        v.put(RawContacts.DISPLAY_NAME_SOURCE, source);
        v.put(RawContacts.SORT_KEY_PRIMARY, name);
        v.put(RawContacts.SORT_KEY_ALTERNATIVE, alt);
        db.update("raw_contacts", v, "_id = ?", new String[]{String.valueOf(rawId)});
    }

    private void updateContactFields(SQLiteDatabase db, long contactId) {
        String[] arg = {String.valueOf(contactId)};
        Long nameRawId = null;
        String name = null;
        String alt = null;
        int source = -1;
        int starred = 0;
        int sendToVoicemail = 1;
        String ringtone = null;
        StringBuilder lookup = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT _id, display_name, display_name_alt, display_name_source, starred, "
                + "custom_ringtone, send_to_voicemail FROM raw_contacts WHERE contact_id = ? AND deleted = 0 ORDER BY _id", arg)) {
            while (c.moveToNext()) {
                if (c.getInt(3) > source) {
                    source = c.getInt(3);
                    nameRawId = c.getLong(0);
                    name = c.getString(1);
                    alt = c.getString(2);
                }
                starred = Math.max(starred, c.getInt(4));
                if (ringtone == null) {
                    ringtone = c.getString(5);
                }
                sendToVoicemail &= c.getInt(6);
                if (lookup.length() > 0) {
                    lookup.append('.');
                }
                // Keys hold only raw contact ids, such as "r3.r7" for raw contacts 3 and 7, while
                // the platform's lookup keys also encode the account and the source id or name, so
                // keys from a real device will not resolve here.
                lookup.append('r').append(c.getLong(0));
            }
        }
        Long hasPhone = longOrNull(db, "SELECT COUNT(*) FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
                + "WHERE r.contact_id = ? AND r.deleted = 0 AND d.mimetype = ?", arg[0], Phone.CONTENT_ITEM_TYPE);
        Long photoId = longOrNull(db, "SELECT d._id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
                + "WHERE r.contact_id = ? AND r.deleted = 0 AND d.mimetype = ? AND d.data15 IS NOT NULL "
                + "ORDER BY d.is_super_primary DESC, d._id DESC LIMIT 1", arg[0], Photo.CONTENT_ITEM_TYPE);
        ContentValues v = new ContentValues();
        v.put(Contacts.NAME_RAW_CONTACT_ID, nameRawId);
        v.put(Contacts.DISPLAY_NAME_PRIMARY, name);
        v.put(Contacts.DISPLAY_NAME_ALTERNATIVE, alt);
        v.put(Contacts.DISPLAY_NAME_SOURCE, Math.max(source, 0));
        v.put(Contacts.SORT_KEY_PRIMARY, name);
        v.put(Contacts.SORT_KEY_ALTERNATIVE, alt);
        v.put(Contacts.STARRED, starred);
        v.put(Contacts.CUSTOM_RINGTONE, ringtone);
        v.put(Contacts.SEND_TO_VOICEMAIL, sendToVoicemail);
        v.put(Contacts.HAS_PHONE_NUMBER, hasPhone != null && hasPhone > 0 ? 1 : 0);
        v.put(Contacts.PHOTO_ID, photoId);
        v.put(Contacts.LOOKUP_KEY, lookup.toString());
        v.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
        db.update("contacts", v, "_id = ?", arg);
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    private static boolean isSyncAdapter(Uri uri) {
        // Only the text "true", in any case, counts; the platform provider also treats other
        // values such as "1" as true, and those give false here.
        return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    /** A change by anybody but the sync adapter marks the raw contact dirty and bumps its version. */
    private void touchRawContact(SQLiteDatabase db, Long rawId, boolean syncAdapter) {
        if (rawId == null) {
            return;
        }
        db.execSQL("UPDATE raw_contacts SET version = version + 1" + (syncAdapter ? "" : ", dirty = 1")
                + " WHERE _id = ?", new Object[]{rawId});
    }

    private void bumpVersion(SQLiteDatabase db, List<Long> rawIds) {
        for (Long rawId : rawIds) {
            db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", new Object[]{rawId});
        }
    }

    /** The data rows a DATA, DATA_ID, PHONES or PHONES_ID URI picks together with the caller's selection. */
    private static List<Long> dataIds(SQLiteDatabase db, Uri uri, int match, String selection, String[] selectionArgs) {
        String where = selection;
        String[] args = selectionArgs;
        if (match == DATA_ID || match == PHONES_ID) {
            where = and("_id = ?", where);
            args = withArgs(args, String.valueOf(ContentUris.parseId(uri)));
        }
        if (match == PHONES || match == PHONES_ID) {
            where = and("mimetype = ?", where);
            args = withArgs(args, Phone.CONTENT_ITEM_TYPE);
        }
        return ids(db, "view_data", where, args);
    }

    /** The rows of the table the caller's selection picks, only the one with that _id unless {@code id} is null. */
    private static List<Long> ids(SQLiteDatabase db, String table, Long id, String selection, String[] selectionArgs) {
        if (id == null) {
            return ids(db, table, selection, selectionArgs);
        }
        return ids(db, table, and("_id = ?", selection), withArgs(selectionArgs, String.valueOf(id)));
    }

    /** Our own values first, as their "?" come before the caller's selection in the where clause. */
    private static String[] withArgs(String[] selectionArgs, String... values) {
        if (selectionArgs == null || selectionArgs.length == 0) {
            return values;
        }
        String[] args = Arrays.copyOf(values, values.length + selectionArgs.length);
        System.arraycopy(selectionArgs, 0, args, values.length, selectionArgs.length);
        return args;
    }

    private static String and(String a, String b) {
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    private static List<Long> ids(SQLiteDatabase db, String table, String where, String[] args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query(table, new String[]{"_id"}, where, args, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    private static int updateByIds(SQLiteDatabase db, String table, ContentValues v, List<Long> ids) {
        int count = 0;
        for (Long id : ids) {
            count += v.size() == 0 ? 1 : db.update(table, v, "_id = ?", new String[]{String.valueOf(id)});
        }
        return count;
    }

    private static int deleteByIds(SQLiteDatabase db, String table, List<Long> ids) {
        int count = 0;
        for (Long id : ids) {
            count += db.delete(table, "_id = ?", new String[]{String.valueOf(id)});
        }
        return count;
    }

    private static String join(Iterable<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    private static Long longOrNull(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }

    private static String stringOf(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
