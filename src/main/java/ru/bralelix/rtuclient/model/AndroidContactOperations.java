/*
 * Reads and writes the Android contacts provider for the app's own account type. It resolves
 * numbers to names, job posts, photos and lookup keys. It builds ContentProviderOperation batches
 * that create, update, mark and delete the app's raw contacts, and it launches the system contact
 * screens. Lookups expand numbers with a +7, 8 or 7 prefix into three spellings and keep names and
 * photo URIs in two static maps, which the clear* methods reset. Raw contacts carry sync state in
 * SYNC1 (guid), SYNC2 (mark) and SYNC3 (change time): createContact writes these columns,
 * getRtuClientContact and getAllRtuClientContacts read them back, and the mark* methods change
 * them before requesting a sync. modifyAllContactsWithRTUConnection mirrors phone rows of other
 * accounts into linked raw contacts of the app's account and removes mirrors whose number is gone.
 */
package ru.bralelix.rtuclient.model;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.R;
import ru.bralelix.rtuclient.vendor.VendorConfig;

/**
 * Класс, который обрабатывает все взаимодействия с контактами телефона Android.
 */
public class AndroidContactOperations {

    /**
     * Sentinel stored in mDisplayNameCache for a number whose lookup found no contact, so a
     * repeated miss is answered from the cache as null instead of by another provider query.
     */
    private static final String MISSING_DISPLAY_NAME = "";
    /**
     * Maps the exact number string given to findImageUriForContactByNumber to the photo URI found
     * for it; only hits are stored, and each hit is checked against the provider again before it
     * is returned.
     */
    private static volatile HashMap<String, Uri> mImageUriCache = new HashMap<>();
    /**
     * Maps each queried number variant to its display name or to MISSING_DISPLAY_NAME; entries
     * stay until a clearDisplayNameCache method removes them, so a contact renamed in the address
     * book keeps its old name here until then.
     */
    private static volatile HashMap<String, String> mDisplayNameCache = new HashMap<>();

    /**
     * Метод, возвращающий имя контакта, к которому принадлежит переденный номер.
     *
     * @param context application/activity context
     * @param number  номер для поиска по базе данных контактов.
     * @return имя контакта из первоначальной базы контактов системы.
     */
    @Nullable
    @WorkerThread
    public static String findDisplayNameForContactByNumber(@Nullable Context context, @Nullable String number) {
        // A null or empty number, or a missing context, returns null before any variant is built
        // or any query runs.
        if (number == null || TextUtils.isEmpty(number) || context == null)
            return null;


        // Variants are tried in the order getNumberVariants returns them, and the first non-null
        // name wins; for 89161234567 the spelling +79161234567 is queried first, then 89161234567,
        // then 79161234567, and each one is cached separately.
        for (String numberVar : getNumberVariants(number)) {
            String result = _findDisplayNameForContactByNumber(context, numberVar);

            if (result != null)
                return result;
        }

        return null;
    }

    /**
     * Метод, возвращающий должность, указанную в контакте, которому принадлежит переденный номер.
     *
     * @param context application/activity context
     * @param number  номер для поиска по базе данных контактов.
     * @return должность из первоначальной базы контактов системы.
     */
    @SuppressWarnings("all")
    @Nullable
    @WorkerThread
    public static String findHeldPostForContactByNumber(@Nullable Context context, @Nullable String number) {
        // Same guard as the display name lookup; unlike it, nothing here is cached, so each call
        // queries the provider for every variant until one yields a post.
        if (number == null || TextUtils.isEmpty(number) || context == null)
            return null;


        // The first variant whose contact has an organization row with a non-null DATA6 value
        // decides the result; a variant that matches a contact without such a row falls through to
        // the next spelling.
        for (String numberVar : getNumberVariants(number)) {
            String result = _findHeldPostForContactByNumber(context, numberVar);

            if (result != null)
                return result;

        }

        return null;
    }


    /**
     * Варианты написания российских телефонных номеров, поддерживаемые в методе findDisplayNameForContactByNumber
     */
    private static String[] getNumberVariants(String number) {
        String[] numberVars;

        // Only strings longer than ten characters with a +7, 8 or 7 prefix are expanded: the
        // prefix is cut off (two characters for +7, one otherwise) and the rest gets each of the
        // three prefixes. Example: +79161234567 gives base 9161234567 and the variants
        // +79161234567, 89161234567 and 79161234567, while the ten-character 9161234567 stays a
        // one-element array. The input string itself is always among its variants, and characters
        // after the prefix, such as spaces or brackets, are kept in each one.
        if (number.length() > 10 &&
                (number.startsWith("+7") || number.startsWith("8") || number.startsWith("7"))) {

            String base = number.startsWith("+7") ? number.substring(2) : number.substring(1);

            numberVars = new String[]{
                    "+7" + base,
                    "8" + base,
                    "7" + base
            };

        } else {
            numberVars = new String[]{number};
        }

        return numberVars;
    }

    /**
     * Looks up one spelling through PhoneLookup, which matches by phone number rather than by
     * exact text, and reads DISPLAY_NAME from the first matching row. mDisplayNameCache is checked
     * first, and a stored sentinel becomes null without a query. Hits and misses are both cached
     * under this exact spelling.
     */
    @Nullable
    private static String _findDisplayNameForContactByNumber(@NonNull Context context, String number) {

        if (mDisplayNameCache.containsKey(number)) {
            String name = mDisplayNameCache.get(number);
            return MISSING_DISPLAY_NAME.equals(name) ? null : name;
        }

        Cursor cursor = null;
        String result = null;

        try {
            Uri conUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(conUri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            if (null != cursor && cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            // The cursor is closed in finally, so it is released even when the query or the column
            // read throws; the exception still propagates, and the cache put below is skipped in
            // that case.
            Utils.closeCursor(cursor);
        }

        // Кеширование имени
        mDisplayNameCache.put(number, null == result ? MISSING_DISPLAY_NAME : result);

        return result;
    }

    /**
     * Resolves the number to a contact _ID with PhoneLookup, then reads that contact's
     * organization data row and returns its DATA6 column, the same column that createContact and
     * updateContact fill from heldPost. Any exception in either query is swallowed and leaves the
     * result null.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Nullable
    private static String _findHeldPostForContactByNumber(@NonNull Context context, @NonNull String number) {
        final ContentResolver cr = context.getContentResolver();

        // phone uri
        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        String contactId = null;
        try (Cursor phoneCursor = cr.query(phoneUri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (null != phoneCursor && phoneCursor.moveToNext()) {
                contactId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
            }
        } catch (Exception ignored) {
        }
        // Without a matching contact there is no id to filter the data table by, so the second
        // query is skipped.
        if (contactId == null) {
            return null;
        }

        String result = null;

        Uri infoUri = ContactsContract.Data.CONTENT_URI;
        String[] infoProjection = {
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Organization.DATA6
        };

        // CONTACT_ID matches rows of every raw contact joined into that contact, so the post may
        // come from any linked raw contact; only the first organization row returned is used.
        String infoSelection = ContactsContract.Data.CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ?";
        String[] infoSelectionArgs = new String[]{
                contactId,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
        };
        try (Cursor infoCursor = cr.query(infoUri, infoProjection, infoSelection, infoSelectionArgs, null)) {
            if (null != infoCursor && infoCursor.moveToNext()) {
                result = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA6));
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    @NonNull
    public static String onlyDigitNumber(@NonNull String number) {
        // Strips every character that is not an ASCII digit, the leading plus included: +7 (916)
        // 123-45-67 becomes 79161234567.
        return number.replaceAll("[^0-9]", "");
    }

    @NonNull
    public static String normalizeNumber(@NonNull String number) {

        String digitsOnly = onlyDigitNumber(number);
        // After digit stripping, a number of more than ten digits that starts with 7 or 8 has that
        // first digit replaced by +7: 8 (916) 123-45-67 becomes 89161234567 and then +79161234567.
        // Shorter numbers, and longer ones with another first digit, come back as bare digits, so
        // 101 stays 101.
        return digitsOnly.length() > 10 && (digitsOnly.startsWith("7") || digitsOnly.startsWith("8")) ?
                "+7" + digitsOnly.substring(1) :
                digitsOnly;
    }

    /**
     * Сброс кеша.
     */
    public static void clearDisplayNameCache() {
        mDisplayNameCache.clear();
    }

    /**
     * Сброс кеша для номера
     */
    public static void clearDisplayNameCacheByNumber(String number) {
        // Every variant is removed because findDisplayNameForContactByNumber caches under each
        // spelling it queries: passing 89161234567 clears +79161234567, 89161234567 and
        // 79161234567. A null number fails inside getNumberVariants on its length call.
        String[] numberVars = getNumberVariants(number);
        for (String numberVar : numberVars) {
            _clearDisplayNameCacheByNumber(numberVar);
        }
    }

    /**
     * Private - clear display name by number from cache
     *
     * @param number - номер телефона
     */
    private static void _clearDisplayNameCacheByNumber(String number) {
        mDisplayNameCache.remove(number);
    }

    /**
     * Сброс кеша для нескольких номеров
     */
    public static void clearDisplayNameCacheByNumbers(@NonNull Collection<String> numbers) {
        // Each number is expanded into its own variants, so overlapping spellings in the
        // collection only cause repeated removals of the same keys.
        for (String number : numbers) {
            clearDisplayNameCacheByNumber(number);
        }
    }


    /**
     * Пытается открыть фотографию для контакта из ресурсов BD
     */
    private static boolean checkPhotoExists(Context context, Uri uri) {
        boolean result = false;
        try {
            ContentResolver cr = context.getContentResolver();
            // Opening the descriptor is the existence test: a missing photo makes the provider
            // throw FileNotFoundException, an IOException, which sets the result to false. A null
            // descriptor still counts as present, and exception types other than IOException
            // propagate to the caller.
            AssetFileDescriptor fd = cr.openAssetFileDescriptor(uri, "r");
            if (fd != null) {
                // The descriptor is closed at once because only the success of opening it matters.
                fd.close();
            }
            result = true;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * Finds the photo of the contact that PhoneLookup matches for this number, preferring the
     * full-size display photo and falling back to the photo directory, and returns its URI or
     * null. The method is synchronized on the class, so concurrent callers run the cache check,
     * the queries and the cache write one at a time. Only found URIs are cached, so a number
     * without a photo is looked up again on every call.
     */
    @Nullable
    @WorkerThread
    public static synchronized Uri findImageUriForContactByNumber(@NonNull Context ctx, @Nullable String number) {

        // When Utils.hasOreo() holds and READ_CONTACTS is not granted, null is returned without
        // querying.
        if (Utils.hasOreo() && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // The key is the number exactly as given, with no variant expansion, so +79161234567 and
        // 89161234567 are cached apart. A cached URI whose photo no longer opens is evicted and
        // null is returned without a new lookup; the next call queries again.
        if (mImageUriCache.containsKey(number)) {
            Uri uriInCache = mImageUriCache.get(number);

            if (checkPhotoExists(ctx, uriInCache)) {
                return uriInCache;
            } else {
                mImageUriCache.remove(number);
                return null;
            }
        }

        String contactId;
        Cursor cursor = ctx.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup._ID},
                null, null, null);
        try {
            // getCount is checked before moveToNext, so an empty result yields a null id instead
            // of a read from a cursor with no row; only the first matching contact is used.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            } else {
                contactId = null;
            }
        } finally {
            Utils.closeCursor(cursor);
        }

        if (contactId == null) {
            return null;
        }

        // Long.parseLong turns the PhoneLookup _ID string into the numeric contact id; a
        // non-numeric value would throw NumberFormatException out of this method.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        // The display photo is tried first; when it cannot be opened, the contact's photo
        // directory is tried, and when neither opens the method returns null without caching
        // anything.
        if (!checkPhotoExists(ctx, photoUri)) {
            photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            if (!checkPhotoExists(ctx, photoUri)) {
                return null;
            }
        }

        mImageUriCache.put(number, photoUri);

        return photoUri;
    }

    /**
     * Сброс кеша.
     */
    public static void clearImageUriCache() {
        mImageUriCache.clear();
    }

    /**
     * Очистка кэша фотографий для конкретного номера
     */
    public static void clearImageUriCacheByNumber(String number) {
        _clearImageUriCacheByNumber(number);
    }

    private static void _clearImageUriCacheByNumber(String number) {
        // The given string is always one of its own variants, so the entry stored under exactly
        // that string is removed along with the other spellings of the same number.
        String[] numberVars = getNumberVariants(number);
        for (String numberVar : numberVars) {
            mImageUriCache.remove(numberVar);
        }
    }

    /**
     * Сброс кеша для нескольких номеров
     */
    public static void clearImageUriCacheByNumbers(@NonNull Collection<String> numbers) {
        for (String number : numbers) {
            clearImageUriCacheByNumber(number);
        }
    }


    /**
     * Метод, возвращающий идентификатор контакта, к которому принадлежит переданный номер.
     *
     * @param number Номер телефона, по параметра которого выполняется поиск контакта
     * @return Идентификатор контакта из базы данных контактов Android
     */
    @Nullable
    public static String findLookupKeyForContactByNumber(@NonNull Context ctx, @Nullable String number) {

        // Same permission guard as findImageUriForContactByNumber: when Utils.hasOreo() holds and
        // READ_CONTACTS is not granted, null is returned before the provider is touched.
        if (Utils.hasOreo() && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // Определяем строку запроса на именно таблицы
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        ContentResolver cr = ctx.getContentResolver();
        String[] lookupProjection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY};
        // Only the given spelling is looked up, with no variant expansion; the LOOKUP_KEY of the
        // first PhoneLookup row is returned, and any exception from the query or the column read
        // ends in null.
        try (Cursor cursor = cr.query(lookupUri, lookupProjection, null, null, null)) {

            if (null != cursor) {
                if (cursor.moveToNext()) {
                    // Контакт для переданного телефонного номера найден
                    return cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Unlike findLookupKeyForContactByNumber, this compares Phone.NUMBER as plain text with =, so
     * the number must be stored with exactly the same spelling: 89161234567 does not match a row
     * saved as +7 916 123-45-67. Returns the lookup key of the first matching row or null. There
     * is no permission check here, and query exceptions propagate.
     */
    public static String findLookupForContactByNumber(@NonNull Context context, @NonNull String numberToCall) {
        // Contact Cursor
        String lookup = null;
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone._ID},
                ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                new String[]{numberToCall}, null);
        try {
            if (null != cursor && cursor.moveToFirst()) {
                lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return lookup;
    }

    /**
     * Используем, чтобы запустить Activity с созданием нового контакта.
     */
    public static void callCreateNewContactActivity(@NonNull Context context, @Nullable String displayName, @Nullable String phoneNumber) {

        final Intent createNewContactIntent;

        // A null name is replaced before it goes into the NAME extra, while a null phone number
        // goes into the PHONE extra as it is.
        if (displayName == null) {
            displayName = "";
        }

        VendorConfig vendorConfig = VendorConfig.getInstance(context);
        // The base intent comes from the vendor configuration; its action and type are overwritten
        // below, so only the other settings it carries are kept.
        createNewContactIntent = vendorConfig.getApplicationConfig().getInsertNewContactActivityIntent(0);

        createNewContactIntent.setAction(Intent.ACTION_INSERT);
        createNewContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        createNewContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
        createNewContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);

        RtuLog.d("startActivity(): AndroidContactOperations: callCreateNewContactActivity() " + createNewContactIntent);
        context.startActivity(createNewContactIntent);
    }

    /**
     * Используем, чтобы запустить Activity с просмотром конкретного контакта.
     */
    public static void callViewContactActivity(@NonNull Context context, @NonNull String personLookup) {
        // Строка запроса к таблице
        final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, personLookup);
        // Намерение открытия activity
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Засылаем намерение
        RtuLog.d("startActivity(): AndroidContactOperations: callViewContactActivity() " + intent);
        // The intent is started from whatever context is passed; when that is not an Activity and
        // the intent has no new-task flag, the platform throws instead of starting it.
        context.startActivity(intent);
    }

    /**
     * Reads the first row of the given data URI for its LOOKUP_KEY, then collects every non-empty
     * phone number stored under that key. Duplicates are dropped through a HashSet, so the list is
     * not in provider order. Returns null when the URI yields no row, and an empty list when the
     * person has no phone numbers.
     */
    public static List<String> getPhoneNumberByDataUri(@NonNull ContentResolver resolver, @NonNull Uri dataUri) {

        try (Cursor rawContactIdDataCursor = resolver.query(dataUri,
                null,
                null,
                null,
                null)) {

            if (rawContactIdDataCursor != null && rawContactIdDataCursor.moveToFirst()) {

                // getColumnIndexOrThrow makes a URI whose rows lack a LOOKUP_KEY column fail with
                // IllegalArgumentException instead of reading column -1.
                String lookupKey = rawContactIdDataCursor.getString(rawContactIdDataCursor.getColumnIndexOrThrow(ContactsContract.Data.LOOKUP_KEY));

                List<String> phoneNumbers = getPhoneNumbers(resolver, lookupKey);

                Set<String> uniqueTmp = new HashSet<>(phoneNumbers);
                return new ArrayList<>(uniqueTmp);
            }
        }

        return null;
    }

    /**
     * Queries every phone data row whose LOOKUP_KEY equals the key, across all raw contacts of
     * that person, and keeps the non-empty numbers in cursor order, repeats included.
     */
    @NonNull
    private static ArrayList<String> getPhoneNumbers(@NonNull ContentResolver resolver, @NonNull String lookupKey) {
        ArrayList<String> phoneNumbers = new ArrayList<>();
        try (Cursor phonesDataCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?",
                new String[]{lookupKey}, null)) {

            while (phonesDataCursor.moveToNext()) {

                String phone = phonesDataCursor.getString(phonesDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (!TextUtils.isEmpty(phone)) {
                    phoneNumbers.add(phone);
                }
            }
        }
        return phoneNumbers;
    }

    /**
     * Returns the numbers of the person at personUri that were saved with TYPE_CUSTOM and a label
     * equal to phoneLabel, which is how createContact marks the main number with
     * R.string.phone_label. The person's LOOKUP_KEY comes from the first row of personUri, then
     * all phone rows under that key are scanned. An empty list means no phone carried that label.
     */
    @SuppressWarnings("SameParameterValue")
    public static List<String> getRtuClientNumber(ContentResolver resolver, Uri personUri, String phoneLabel) {
        String phoneLookup = null;

        RtuLog.d("getRtuClientNumber", "lookup for " + personUri);

        try (Cursor phoneCursor = resolver.query(
                personUri,
                null,
                null,
                null,
                null)) {

            if (phoneCursor.moveToFirst()) {
                phoneLookup = phoneCursor.getString(
                        phoneCursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
            }
        }

        RtuLog.d("getRtuClientNumber", "lookup for " + personUri + " (" + phoneLookup + ")");

        ArrayList<String> candidateNumbers = new ArrayList<>();
        try (Cursor phonesDataCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?",
                new String[]{phoneLookup}, null)) {

            while (phonesDataCursor.moveToNext()) {

                String phone = phonesDataCursor.getString(phonesDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int phoneType = phonesDataCursor.getInt(phonesDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String label = phonesDataCursor.getString(phonesDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                RtuLog.d("getRtuClientNumber", phone + ", " + phoneType + ", " + label);

                // All three conditions must hold: a number with the label but another type, or
                // with the type but another label, is skipped, and so is an empty number.
                if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
                        && label != null && label.equals(phoneLabel)
                        && !TextUtils.isEmpty(phone)) {

                    candidateNumbers.add(phone);
                }

            }
        }
        return candidateNumbers;
    }

    /**
     * rawGroupName is matched against Groups._ID together with the app's account type from
     * R.string.account_type; the TITLE of that group is returned, or null when no such group
     * exists.
     */
    @Nullable
    public static String getGroupNameById(Context context, String rawGroupName) {
        ContentResolver cr = context.getContentResolver();

        String client = context.getString(R.string.account_type);
        String[] projection = new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE};
        String selection = ContactsContract.Groups.ACCOUNT_TYPE + "=?" + " AND " + ContactsContract.Groups._ID + "=?";
        String[] selectionArgs = new String[]{client, rawGroupName};
        String result = null;

        Cursor cursor = cr.query(ContactsContract.Groups.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
            }
        } finally {
            Utils.closeCursor(cursor);
        }

        return result;
    }


    @SuppressWarnings("SpellCheckingInspection")
    public static void requestSync() {
        // markToDeleteContact and markToEditContact call this after changing a raw contact, so the
        // sync manager from the application's dependency container picks the change up.
        SoftphoneApplication.Companion.getDi().getSyncManager().requestContactsSync();
    }

    /**
     * Inserts one raw contact of the app's account and all its data rows in a single applyBatch,
     * and returns the lookup URI of the contact it joined, or null when the batch fails or returns
     * no results. The raw contact insert is the first operation, and every data row takes its
     * RAW_CONTACT_ID from that operation's result through withValueBackReference(..., 0). That
     * insert must therefore stay first in ops.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static Uri createContact(Context context, RtuClientContact contact, boolean forceAsStarred) {

        // The app's group is fetched or created first so its row id is known; when no group comes
        // back, the id stays 0 and the membership row below is skipped. A group rawId that is not
        // numeric throws NumberFormatException here.
        RtuClientGroup group = getRtuClientGroupOrCreate(context);
        long idGroup = 0L;

        if (group != null) {
            idGroup = Long.parseLong(group.rawId);
        }

        AccountManager accountManager = AccountManager.get(context);
        // The first account registered under R.string.account_type owns the new raw contact; at
        // least one such account must exist, otherwise the [0] index throws
        // ArrayIndexOutOfBoundsException.
        Account account = accountManager.getAccountsByType(context.getString(R.string.account_type))[0];

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder;

        // -- put contact to RAW --
        builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);

        // SYNC1 holds the guid, SYNC2 the mark and SYNC3 the change time; getRtuClientContact and
        // getAllRtuClientContacts read the same three columns back into guid, mark and changeTime.
        if(contact.guid.isEmpty()){
            builder.withValue(ContactsContract.RawContacts.SYNC1, "");
        }else{
            builder.withValue(ContactsContract.RawContacts.SYNC1, contact.guid);
        }

        // A mark of 0 is never stored; it is written as SYNC_MARK_ADDED.
        if(contact.mark == 0){
            builder.withValue(ContactsContract.RawContacts.SYNC2, Constants.SYNC_MARK_ADDED);
        }else{
            builder.withValue(ContactsContract.RawContacts.SYNC2, contact.mark);
        }

        builder.withValue(ContactsContract.RawContacts.SYNC3, contact.changeTime);

        // STARRED is set on the raw contact here and written again through a separate update after
        // the batch succeeds.
        if (contact.isFavorite) {
            builder.withValue(ContactsContract.RawContacts.STARRED, "1");
        } else {
            builder.withValue(ContactsContract.RawContacts.STARRED, "0");
        }
        ops.add(builder.build());

        // -- put phone with type --

        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        // Index 0 is the raw contact insert above; the provider puts its new row id into
        // RAW_CONTACT_ID.
        builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.number);
        // TYPE_CUSTOM with the R.string.phone_label label marks this as the main number:
        // loadClientContactByRawId and getRtuClientNumber recognise it by type and label, and
        // updateContact rewrites it by TYPE_CUSTOM.
        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, context.getString(R.string.phone_label));
        ops.add(builder.build());

        //if is this not Xiaomi - we can add phone numbers
        if(!Utils.isXiaomiPhone()){
            // -- put other phones --

            for (String additionalNumber : contact.additionalNumbers) {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, additionalNumber);
                // Additional numbers are stored as TYPE_OTHER, the type that updateContact deletes
                // and inserts again as a whole, and that loadClientContactByRawId reads back into
                // additionalNumbers.
                builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                ops.add(builder.build());
            }
        }
        // -- fast return --
        builder.withYieldAllowed(true);

        // -- put record with familyName and givenName --
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.firstName);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.lastName);
        ops.add(builder.build());

        // -- put email --
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, contact.email);
        builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
        ops.add(builder.build());

        // -- put organization and post --
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.company);
        // heldPost goes into Organization.DATA6, the column that _findHeldPostForContactByNumber
        // and loadClientContactByRawId read back.
        builder.withValue(ContactsContract.CommonDataKinds.Organization.DATA6, contact.heldPost);
        ops.add(builder.build());

        // -- put additional action: message --

        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        // The message and call action rows use MIME types from resources, not a standard data
        // kind; the StructuredName.DATAn constants only name the generic data1 to data3 columns,
        // here holding the number and the action's labels. updateContact finds these rows again by
        // the same MIME types.
        builder.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.mime_type_message_action));
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA1, contact.number);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA2, context.getString(R.string.view_profile));
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA3, context.getString(R.string.view_profile));
        ops.add(builder.build());

        // -- put additional action: sip_call --

        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.mime_type_call_action));
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA1, contact.number);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA2, context.getString(R.string.audio_call));
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA3, context.getString(R.string.audio_call));
        ops.add(builder.build());


        // -- put phone to group --
        if (idGroup != 0) {

            // The membership row links to the group's row id from getRtuClientGroupOrCreate;
            // loadClientContactByRawId maps it back to a group through getAllRtuClientGroups.
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, idGroup);
            ops.add(builder.build());
        }

        // -- put photo --
        if (contact.photo != null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The bitmap is encoded as PNG into the PHOTO blob of a photo row marked
            // IS_SUPER_PRIMARY, so it becomes the contact's default photo; updateContact encodes
            // replacement photos as JPEG instead.
            contact.photo.compress(Bitmap.CompressFormat.PNG, 90, bo);

            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0);
            builder.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bo.toByteArray());
            ops.add(builder.build());
        }

        try {
            // All operations go to the contacts authority in one applyBatch; results[0] belongs to
            // the raw contact insert, and its uri identifies the new raw contact.
            ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            if (results.length > 0) {
                Uri resultUri = results[0].uri;

                ContentValues values = new ContentValues();

                if (contact.isFavorite) {
                    values.put(ContactsContract.RawContacts.STARRED, "1");
                } else {
                    values.put(ContactsContract.RawContacts.STARRED, "0");
                }

                // STARRED is written again through a plain update on the new raw contact URI, and
                // getContactLookupUri then turns that raw contact URI into the lookup URI of the
                // contact it belongs to.
                context.getContentResolver().update(resultUri, values, null, null);
                return ContactsContract.RawContacts.getContactLookupUri(context.getContentResolver(), resultUri);
            }
        } catch (Exception e) {
            // Any failure, whether RemoteException, OperationApplicationException or a runtime
            // error, is logged and ends in null instead of propagating.
            RtuLog.e("Something went wrong during creation! ", e);
        }

        return null;
    }

    /**
     * Builds a contact from a lookup URI in three steps: the first row of the URI gives the raw
     * contact id and the STARRED flag, loadClientContactByRawId fills the data fields, and the raw
     * contact row supplies the deleted state and the sync columns. Returns null for a null URI,
     * when the URI has no row, or when the raw contact row no longer exists.
     */
    @Nullable
    public static RtuClientContact getRtuClientContact(Context context, Uri lookup) {
        if (lookup == null) {
            return null;
        }

        String rawContactId = null;
        boolean isFavorite = false;


        try (Cursor cursor = context.getContentResolver().query(lookup, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Both columns are required through getColumnIndexOrThrow, so a URI without
                // RAW_CONTACT_ID or STARRED throws IllegalArgumentException here; a null STARRED
                // value would throw on equals.
                rawContactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.Data.RAW_CONTACT_ID));
                isFavorite = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED)).equals("1");
            }
        }

        if (rawContactId == null) {
            return null;
        }

        RtuClientContact contact = loadClientContactByRawId(context, rawContactId);
        // loadClientContactByRawId does not set isFavorite, so the STARRED value read above is its
        // only source.
        contact.isFavorite = isFavorite;

        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DELETED,
                        ContactsContract.RawContacts.SYNC1, ContactsContract.RawContacts.SYNC2, ContactsContract.RawContacts.SYNC3, ContactsContract.RawContacts.STARRED},
                ContactsContract.RawContacts._ID + " = ?",
                new String[]{rawContactId}, null)) {

            if (cursor != null && cursor.moveToNext()) {
                // DELETED reads 1 for a raw contact that was deleted without the sync-adapter
                // flag, as markToDeleteContact does, and is still waiting for the sync to finish
                // it.
                contact.isDeleted = "1".equals(cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.DELETED)));
                contact.guid = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.SYNC1));
                contact.mark = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.SYNC2));
                contact.changeTime = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts.SYNC3));
            } else {
                return null;
            }
        }
        return contact;
    }


    /**
     * Rewrites an existing raw contact, found by newClientContact.rawId, in one applyBatch: name,
     * both action rows, sync columns, main number, additional numbers, email, photo, organization
     * and finally the starred flag of the joined contact. The current state is loaded first only
     * to choose between inserting and updating the organization row. Update operations that match
     * no row change nothing, so a missing name, email or action row is not created here. Failures
     * are logged, not thrown.
     */
    public static void updateContact(Context context, @Nullable RtuClientContact newClientContact) {

        if (newClientContact == null) {
            return;
        }

        RtuLog.d("dbg", "update contact: " + newClientContact);

        String rawId = newClientContact.rawId;
        // Only the organization branch below depends on this loaded state; every other operation
        // is built from newClientContact alone.
        RtuClientContact oldClientContact = loadClientContactByRawId(context, rawId);

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder;

        // -- update name --
        String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        String[] params = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                rawId
        };
        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, newClientContact.firstName);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, newClientContact.lastName);
        builder.withSelection(where, params);
        ops.add(builder.build());

        //update message action
        where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        params = new String[]{context.getString(R.string.mime_type_message_action), rawId};
        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        // Phone.NUMBER and Phone.LABEL name the generic data1 and data3 columns, so this updates
        // the same columns that createContact filled through StructuredName.DATA1 and DATA3 on the
        // message action row.
        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newClientContact.number);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA2, context.getString(R.string.view_profile));
        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, context.getString(R.string.view_profile));
        builder.withSelection(where, params);
        ops.add(builder.build());

        //update call action
        where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        params = new String[]{context.getString(R.string.mime_type_call_action), rawId};
        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA1, newClientContact.number);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA2, context.getString(R.string.audio_call));
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA3, context.getString(R.string.audio_call));
        builder.withSelection(where, params);
        ops.add(builder.build());

        // -- update GUID AND MARK --

        params = new String[]{rawId};
        // The CALLER_IS_SYNCADAPTER query parameter makes the provider treat this write as coming
        // from the sync adapter, so the raw contact is not flagged dirty by it. mark and
        // changeTime are written as given, without the mapping of 0 to SYNC_MARK_ADDED that
        // createContact applies.
        builder = ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        builder.withValue(ContactsContract.RawContacts.SYNC1, newClientContact.guid);
        builder.withValue(ContactsContract.RawContacts.SYNC2, newClientContact.mark);
        builder.withValue(ContactsContract.RawContacts.SYNC3, newClientContact.changeTime);
        builder.withValue(ContactsContract.RawContacts.STARRED, newClientContact.isFavorite ? "1" : "0");
        builder.withSelection(ContactsContract.RawContacts._ID + " = ?", params);
        ops.add(builder.build());

        // -- update number --
        params = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, rawId, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)};
        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        // Only the TYPE_CUSTOM phone row, the main number, is updated here; the TYPE_OTHER rows
        // are handled by the delete and the inserts that follow.
        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newClientContact.number);
        builder.withSelection(ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ?", params);
        ops.add(builder.build());

        params = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, rawId, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)};
        // Every TYPE_OTHER phone row is deleted before the additional numbers are inserted again.
        // The delete must stay ahead of the inserts in ops, or it would remove the rows just
        // added. When the device check skips the inserts, the additional numbers are removed and
        // not restored.
        builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        builder.withSelection(ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ?", params);
        ops.add(builder.build());

        // additional phones are not written on Xiaomi devices
        if(!Utils.isXiaomiPhone()) {
            for (String additionalNumber : newClientContact.additionalNumbers) {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                // The raw contact already exists here, so RAW_CONTACT_ID is set directly from
                // rawId instead of through a back reference.
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, additionalNumber);
                builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                ops.add(builder.build());
            }
        }

        // -- update email --
        params = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, rawId};
        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, newClientContact.email);
        builder.withSelection(ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?", params);
        ops.add(builder.build());

        // -- update photo: the old photo row goes, a new one is written when there is a photo --
        params = new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, rawId};
        builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        builder.withSelection(ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?", params);
        ops.add(builder.build());
        if (newClientContact.photo != null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Replacement photos are encoded as JPEG at quality 90 into the new photo row, which
            // again is marked IS_SUPER_PRIMARY.
            newClientContact.photo.compress(Bitmap.CompressFormat.JPEG, 90, bo);

            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawId);
            builder.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bo.toByteArray());
            ops.add(builder.build());
        }

        // When both fields are null on the loaded contact, no organization row is assumed to exist
        // and one is inserted, because an update would match no row; otherwise the existing row is
        // updated by MIME type and raw contact id.
        if (oldClientContact.company == null && oldClientContact.heldPost == null) {

            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, newClientContact.company);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.DATA6, newClientContact.heldPost);
            ops.add(builder.build());

        } else {

            where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
            params = new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, rawId};
            builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, newClientContact.company);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.DATA6, newClientContact.heldPost);
            builder.withSelection(where, params);
            ops.add(builder.build());

        }

        // The starred flag is also set on the joined Contacts row, selected by
        // newClientContact.contactId, in addition to the raw contact's own STARRED written with
        // the sync columns.
        builder = ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI);
        builder.withSelection(ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(newClientContact.contactId)});
        RtuLog.d("setFavoriteFlag (" + newClientContact.getServerDisplayName() + "): " + newClientContact.isFavorite);
        builder.withValue(ContactsContract.Contacts.STARRED, newClientContact.isFavorite ? "1" : "0");
        ops.add(builder.build());

        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            RtuLog.e("Something went wrong during updating! " + e);
            e.printStackTrace();
        }
    }

    /**
     * Reads every group in the provider, for any account, into RtuClientGroup objects with row id,
     * title, SYNC1 as guid and account type. loadClientContactByRawId calls this each time it
     * runs, so the groups table is read once for every contact loaded.
     */
    @NonNull
    public static List<RtuClientGroup> getAllRtuClientGroups(Context context) {
        List<RtuClientGroup> result = new ArrayList<>();

        String[] projection = new String[]{
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.ACCOUNT_TYPE,
                ContactsContract.Groups.ACCOUNT_NAME,
                ContactsContract.Groups.SYNC1
        };

        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, null, null, null)) {
            while (cursor.moveToNext()) {
                RtuClientGroup group = new RtuClientGroup();
                group.rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID));
                group.title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
                group.guid = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.SYNC1));
                group.accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE));
                result.add(group);
            }
        }

        return result;
    }


    /**
     * Loads every raw contact whose ACCOUNT_TYPE equals account.type, under any account name, and
     * fills each with data fields, deleted state, sync columns, joined contact id and starred
     * flag. The Contacts table is queried once, and its cursor is rewound and scanned in full for
     * each raw contact to find the matching row. Contacts for which isIntegrationContact() returns
     * true are left out of the result.
     */
    @NonNull
    @SuppressWarnings("UnusedReturnValue")
    public static List<RtuClientContact> getAllRtuClientContacts(Context context, Account account) {
        List<RtuClientContact> rtuClientContactList = new ArrayList<>();

        Cursor rawContactCursor = null;
        Cursor favoriteInfoCursor = null;

        try {
            Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;
            Uri favoriteInfoUri = ContactsContract.Contacts.CONTENT_URI;

            String[] rawContactprojection = {
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.DELETED,
                    ContactsContract.RawContacts.SYNC1,
                    ContactsContract.RawContacts.SYNC2,
                    ContactsContract.RawContacts.SYNC3,
                    ContactsContract.RawContacts.STARRED,
                    ContactsContract.RawContacts.CONTACT_ID
            };

            String[] favoriteInfoProjection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.STARRED,
            };

            String rawContactSelection = ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? ";


            ContentResolver resolver = context.getContentResolver();

            String[] selectionArgs = new String[]{
                    account.type
            };

            rawContactCursor = resolver.query(rawContactUri, rawContactprojection, rawContactSelection, selectionArgs, null);
            favoriteInfoCursor = resolver.query(favoriteInfoUri, favoriteInfoProjection, null, null, null);

            if (rawContactCursor != null) {
                while (rawContactCursor.moveToNext()) {

                    @SuppressWarnings("SpellCheckingInspection")
                    String rawContactId = rawContactCursor.getString(rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                    RtuClientContact item = loadClientContactByRawId(context, rawContactId);

                    item.isDeleted = "1".equals(rawContactCursor.getString(rawContactCursor.getColumnIndex(ContactsContract.RawContacts.DELETED)));
                    item.guid = rawContactCursor.getString(rawContactCursor.getColumnIndex(ContactsContract.RawContacts.SYNC1));
                    item.mark = rawContactCursor.getInt(rawContactCursor.getColumnIndex(ContactsContract.RawContacts.SYNC2));
                    item.changeTime = rawContactCursor.getLong(rawContactCursor.getColumnIndex(ContactsContract.RawContacts.SYNC3));
                    item.contactId = rawContactCursor.getLong(rawContactCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

                    // A raw contact without a main number is reported as deleted even when its
                    // DELETED column is 0.
                    if (TextUtils.isEmpty(item.number)) {
                        item.isDeleted = true;
                    }
                    // integration contacts are skipped
                    if (!item.isIntegrationContact()) {
                        rtuClientContactList.add(item);
                    }

                    if (favoriteInfoCursor != null) {
                        // rewind so every contact is matched against all favorite rows
                        favoriteInfoCursor.moveToPosition(-1);
                        while (favoriteInfoCursor.moveToNext()) {
                            long id = favoriteInfoCursor.getLong(favoriteInfoCursor.getColumnIndex(ContactsContract.Contacts._ID));

                            // Contact ids are unique, so at most one row matches; when none
                            // matches, isFavorite keeps whatever value loadClientContactByRawId
                            // left.
                            if (item.contactId == id) {
                                String cursorInfo = favoriteInfoCursor.getString(favoriteInfoCursor.getColumnIndex(ContactsContract.Contacts.STARRED));
                                item.isFavorite = "1".equals(cursorInfo);
                            }
                        }
                    }
                }
            }

        } finally {
            // Both cursors are closed in finally, including when loading a contact throws partway
            // through the loop.
            Utils.closeCursor(rawContactCursor);
            Utils.closeCursor(favoriteInfoCursor);
        }
        return rtuClientContactList;
    }


    /**
     * Builds an RtuClientContact from all data rows of one raw contact, switching on MIMETYPE,
     * then tries to open the raw contact's full-size display photo. Fields with no matching row
     * keep their initial values, and when several rows share a kind, the last one read wins,
     * except additional numbers, which accumulate. rawContactId must be numeric, or Long.parseLong
     * throws after the data rows were read.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static RtuClientContact loadClientContactByRawId(@NonNull Context context, @NonNull String rawContactId) {
        List<RtuClientGroup> allGroups = getAllRtuClientGroups(context);

        // -- get otherData  --
        String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        Cursor dataCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, new String[]{rawContactId}, null);
        RtuClientContact contact = new RtuClientContact();
        contact.rawId = rawContactId;
        try {
            while (dataCursor.moveToNext()) {
                String mimeType = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE: {
                        contact.firstName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        contact.lastName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        // contactId, the id of the joined contact, is taken only from the name
                        // row; a raw contact without a StructuredName row keeps its initial
                        // contactId.
                        contact.contactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        break;
                    }
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: {
                        // the main number carries the app's phone label or the custom type, the rest are additional
                        int type = dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String tmpNumber = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String label = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                        // && binds tighter than ||, so the row is the main number when its label
                        // equals R.string.phone_label, or when its type is TYPE_CUSTOM whatever
                        // the label. With two qualifying rows, the later one replaces the earlier
                        // as number.
                        if (!TextUtils.isEmpty(label) && label.equals(context.getString(R.string.phone_label)) || type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                            contact.number = tmpNumber;
                        } else {
                            contact.additionalNumbers.add(tmpNumber);
                        }

                        break;
                    }
                    case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE: {
                        // This is the thumbnail blob stored in the data row, kept apart in
                        // thumbnailPhoto; photo is filled from the display photo file further
                        // down.
                        byte[] photo = dataCursor.getBlob(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                        if (photo != null) {
                            contact.thumbnailPhoto = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                        }
                        break;
                    }
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE: {
                        contact.company = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        contact.heldPost = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA6));
                        break;
                    }
                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE: {
                        contact.email = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        break;
                    }
                    case ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE: {
                        String groupId = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                        // Membership rows point at a group row id; only ids found in allGroups
                        // become RtuClientGroup entries, and the others are ignored.
                        RtuClientGroup group = RtuClientGroup.findGroupByRowId(allGroups, groupId);
                        if (group != null) {
                            contact.groups.add(group);
                        }
                    }
                }
            }
        } finally {
            Utils.closeCursor(dataCursor);
        }

        // -- get photo --
        Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, Long.parseLong(rawContactId));
        Uri photoUri = Uri.withAppendedPath(contactPhotoUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        // The full-size photo is a file behind the raw contact's DISPLAY_PHOTO path; when none
        // exists, opening it throws FileNotFoundException, which is caught and leaves photo unset.
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r")) {

            if (fd != null) {
                contact.photo = BitmapFactory.decodeStream(fd.createInputStream());
            }
        } catch (IOException e) {
            // File not found
        }

        return contact;
    }


    @SuppressWarnings("UnusedReturnValue")
    @Nullable
    public static RtuClientGroup getRtuClientGroupOrCreate(Context context) {

        String client = context.getString(R.string.account_type);
        AccountManager manager = AccountManager.get(context);
        String account = manager.getAccountsByType(client)[0].name;
        String title = context.getString(R.string.app_name);

        String[] projection = new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.SYNC1};
        String selection = ContactsContract.Groups.ACCOUNT_TYPE + "=?" + " AND " + ContactsContract.Groups.TITLE + "=?";
        String[] selectionArgs = new String[]{client, title};

        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                RtuClientGroup group = new RtuClientGroup();
                group.rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID));
                group.title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
                group.guid = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.SYNC1));
                return group;
            }
        } finally {
            Utils.closeCursor(cursor);
        }

        RtuLog.d("create group");
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Groups.ACCOUNT_NAME, account);
        cv.put(ContactsContract.Groups.ACCOUNT_TYPE, client);
        cv.put(ContactsContract.Groups.TITLE, title);
        // GROUP_VISIBLE 1 makes the members of the new group show in contact lists.
        cv.put(ContactsContract.Groups.GROUP_VISIBLE, 1);

        Uri uri = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, cv);

        if (uri != null) {
            RtuClientGroup group = new RtuClientGroup();
            group.rawId = String.valueOf(ContentUris.parseId(uri));
            group.title = title;
            group.guid = "";
            RtuLog.d("group was created: " + group.title + " == " + group.rawId);
            return group;
        }

        return null;
    }

    /**
     * Writes group.title and group.guid (into SYNC1) to the group row whose _ID is group.rawId
     * through a one-operation batch. A rawId that matches no row changes nothing, and errors are
     * logged, not thrown. The update is not marked as coming from the sync adapter.
     */
    public static void updateGroup(Context context, RtuClientGroup group) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder;

        String[] whereParams = new String[]{group.rawId};

        builder = ContentProviderOperation.newUpdate(ContactsContract.Groups.CONTENT_URI);
        builder.withSelection(ContactsContract.Groups._ID + " = ?", whereParams);
        builder.withValue(ContactsContract.Groups.TITLE, group.title);
        builder.withValue(ContactsContract.Groups.SYNC1, group.guid);
        ops.add(builder.build());

        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            RtuLog.e("Something went wrong during updating! " + group, e);
            e.printStackTrace();
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    private static void deleteContact(Context ctx, String rawContactId) throws RemoteException, OperationApplicationException {

        if (rawContactId == null) {
            return;
        }

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, Long.parseLong(rawContactId));

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder;

        // -- delete contact --
        builder = ContentProviderOperation.newDelete(contactUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        builder.withYieldAllowed(true);
        ops.add(builder.build());

        ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /**
     * Wraps the private delete so that every failure, a non-numeric rawId included, is logged
     * instead of thrown; a null contact does nothing.
     */
    public static void deleteContact(Context context, RtuClientContact contact) {
        if (contact == null) {
            return;
        }

        String rawId = contact.rawId;

        try {
            deleteContact(context, rawId);
        } catch (Exception e) {
            RtuLog.e("Something went wrong during deleting! " + contact, e);
            e.printStackTrace();
        }
    }

    /**
     * Inserts a ContactsContract.Settings row for account.name under the app's account type.
     * UNGROUPED_VISIBLE 1 shows that account's contacts without a group in contact lists, and 0
     * hides them. The type comes from resources, not from account.type.
     */
    public static void setAccountContactsVisibility(final Context context, final Account account, boolean isRTUClientSelected) {

        ContentValues values = new ContentValues();
        values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
        values.put(ContactsContract.Settings.ACCOUNT_TYPE, context.getString(R.string.account_type));

        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, isRTUClientSelected ? 1 : 0);

        context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
    }

    /**
     * Returns true when the raw contact with this _ID belongs to the app's account type, and false
     * when it belongs to another type or no such row exists.
     */
    public static boolean isRtuClientContact(Context context, String rawId) {
        Uri contactUri = ContactsContract.RawContacts.CONTENT_URI;

        String projection[] = {ContactsContract.RawContacts.ACCOUNT_TYPE};
        String selection = ContactsContract.RawContacts._ID + " = ?";
        String id = rawId;
        String[] selectionArgs = new String[]{id};

        try (Cursor cursor = context.getContentResolver().query(contactUri, projection, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {

                String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                if (context.getString(R.string.account_type).equals(accountType)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void markToDeleteContact(Context ctx, String rawContactId) {
        // Deleting through the normal URI makes the provider set DELETED to 1 and keep the row for
        // the sync adapter; requestSync then lets the sync handle the deletion, and until then
        // getAllRtuClientContacts and getRtuClientContact report the row with isDeleted set.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
        ctx.getContentResolver().delete(contactUri, null, null);
        requestSync();
    }

    /**
     * Sets SYNC2 of the raw contact to SYNC_MARK_EDITED through the sync-adapter URI, so this
     * write does not flag the row dirty, then requests a sync only if the batch succeeds. A null
     * id becomes the text null in the selection and matches no row.
     */
    public static void markToEditContact(Context ctx, Long rawContactId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder;

        // -- mark as edit --
        String id = String.valueOf(rawContactId);
        String[] whereParams = new String[]{id};

        builder = ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        builder.withValue(ContactsContract.RawContacts.SYNC2, Constants.SYNC_MARK_EDITED);
        builder.withSelection(ContactsContract.RawContacts._ID + " = ?", whereParams);
        ops.add(builder.build());

        try {
            ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            requestSync();
        } catch (Exception e) {
            RtuLog.e("Something went wrong during markToEditContact with rawId:" + rawContactId, e);
            e.printStackTrace();
        }
    }

    /**
     * Starts the vendor-configured contact intent as ACTION_VIEW on the contacts provider's data
     * path with rawContactId appended; the intent's own data and action are replaced.
     */
    public static void startRtuClientEditActivity(Context context, String rawContactId) {
        final Intent RtuClientEditViewIntent;

        VendorConfig vendorConfig = VendorConfig.getInstance(context);
        RtuClientEditViewIntent = vendorConfig.getApplicationConfig().getInsertNewContactActivityIntent(0);
        RtuClientEditViewIntent.setData(Uri.parse("content://com.android.contacts/data/" + rawContactId));
        RtuClientEditViewIntent.setAction(Intent.ACTION_VIEW);

        RtuLog.d("startActivity(): AndroidContactOperations: startRtuClientEditActivity() " + RtuClientEditViewIntent);
        context.startActivity(RtuClientEditViewIntent);
    }

    /**
     * Builds the same intent as startRtuClientEditActivity but starts it from the fragment, so the
     * result comes back to that fragment under requestCode; the vendor configuration is read
     * through the fragment's activity.
     */
    public static void startRtuClientEditActivityForResult(Fragment fragment, String rawContactId, int requestCode) {
        final Intent RtuClientEditViewIntent;

        VendorConfig vendorConfig = VendorConfig.getInstance(fragment.getActivity());
        RtuClientEditViewIntent = vendorConfig.getApplicationConfig().getInsertNewContactActivityIntent(0);
        RtuClientEditViewIntent.setData(Uri.parse("content://com.android.contacts/data/" + rawContactId));
        RtuClientEditViewIntent.setAction(Intent.ACTION_VIEW);
        fragment.startActivityForResult(RtuClientEditViewIntent, requestCode);
    }


    /**
     * One phone row read by modifyAllContactsWithRTUConnection. equals and hashCode use only the
     * number, through getNumber, so List.contains finds any row with the same number spelling
     * whatever contact it belongs to, and rows with null numbers compare equal to each other.
     */
    private static class Contact {

        public final String id;
        public final String displayName;
        public final String mimeType;
        public final String accountType;
        public final String phoneType;


        /**
         * These private fields are still read directly by the outer class; addRTUPhoneToContact
         * takes number as stored, so it may be null there.
         */
        private final String number;
        private final String rawContactId;
        private final String sync1;


        public Contact(String id,
                       String sync1,
                       String displayName,
                       String number,
                       String mimeType,
                       String accountType,
                       String phoneType,
                       String rawContactId) {
            this.id = id;
            this.displayName = displayName;
            this.number = number;
            this.mimeType = mimeType;
            this.accountType = accountType;
            this.phoneType = phoneType;
            this.sync1 = sync1;
            this.rawContactId = rawContactId;
        }

        /**
         * Never returns null, so callers can compare numbers with equals without a null check.
         */
        public String getNumber() {
            return number == null ? "" : number;
        }

        /**
         * Never returns null, so the marker comparison in modifyAllContactsWithRTUConnection can
         * call equals on it directly.
         */
        public String getSync1() {
            return sync1 == null ? "" : sync1;
        }

        @Override
        public String toString() {
            return "SomeContact: {" +
                    "\nid: " + id +
                    "\ndisplayName: " + displayName +
                    "\nnumber: " + number +
                    "\nmimeType: " + mimeType +
                    "\naccountType: " + accountType +
                    "\nphoneType: " + phoneType +
                    "\nsync1: " + sync1 +
                    "\nrawContactId: " + rawContactId +
                    "\n}\n";
        }

        @Override
        public int hashCode() {
            // Matches equals: both depend only on getNumber(), so equal contacts share a hash
            // code.
            return getNumber().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Contact) {
                return getNumber().equals(((Contact) obj).getNumber());
            }
            return false;
        }
    }

    /**
     * Scans every phone data row in the provider and sorts each by account. Rows of account.type
     * whose data SYNC1 holds RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT are existing
     * mirrors, rows of any other account type are sources, and other rows of account.type are
     * ignored. Each source number without a mirror of the same spelling gets a mirror through
     * addRTUPhoneToContact. A mirror is deleted through the sync-adapter delete when no source
     * still has its number or when it repeats a number already mirrored.
     */
    public static void modifyAllContactsWithRTUConnection(Context ctx, Account account) throws RemoteException, OperationApplicationException {
        if (ctx == null) {
            return;
        }

        if (account == null) {
            return;
        }

        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        String projection[] = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.SYNC1,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.DATA1,
                ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
        };

        String selection = null;
        String selectionArgs[] = null;

        List<Contact> someContactList = new ArrayList<>();
        List<Contact> remoteContactList = new ArrayList<>();
        List<Contact> doubleRemoteContactList = new ArrayList<>();

        try (Cursor cursor = ctx.getContentResolver().query(
                uri,
                projection,
                selection,
                selectionArgs,
                null
        )) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns are read by position, so indices 0 to 7 must stay in the order of
                    // the projection array.
                    String contactId = cursor.getString(0);
                    // This is the data row's SYNC1, not the raw contact's; addRTUPhoneToContact
                    // writes the marker into the mirror's phone data row so this scan can
                    // recognise it.
                    String data_sync1 = cursor.getString(1);
                    String displayName = cursor.getString(2);
                    String number = cursor.getString(3);
                    String mimeType = cursor.getString(4);
                    String accountType = cursor.getString(5);
                    String phoneType = cursor.getString(6);
                    String rawContactId = cursor.getString(7);

                    RtuLog.d("contacts", "{" + rawContactId + ", " + data_sync1 + ", " + displayName + ", " + number + ", " + mimeType + ", " + accountType + ", }");

                    Contact contact = new Contact(contactId, data_sync1, displayName, number, mimeType, accountType, phoneType, rawContactId);

                    // A row with a null account type counts as a source, just like any account
                    // type other than account.type.
                    if (contact.accountType != null && contact.accountType.equals(account.type)) {
                        if (contact.getSync1().equals(RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT)) {
                            // contains uses Contact.equals, that is, the number: the first mirror
                            // of a number stays in remoteContactList, and later mirrors with the
                            // same number go to doubleRemoteContactList. Example: two mirrors for
                            // 89161234567 leave one for comparison and one for deletion.
                            if (!remoteContactList.contains(contact)) {
                                remoteContactList.add(contact);
                            } else {
                                doubleRemoteContactList.add(contact);
                            }
                        }
                    } else {
                        someContactList.add(contact);
                    }
                }
            }
        }

        //--create fresh contacts to add
        List<Contact> contactsToAdd = new ArrayList<>();
        List<Contact> contactsToDelete = new ArrayList<>();
        // A source gets a mirror only when no mirror has the same number and no earlier source
        // with that number is already queued; two contacts sharing 89161234567 produce one mirror,
        // linked to the first of them.
        for (Contact local : someContactList) {
            boolean isExist = false;
            for (Contact remote : remoteContactList) {
                if (local.getNumber().equals(remote.getNumber())) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist && !contactsToAdd.contains(local)) {
                contactsToAdd.add(local);
            }
        }

        //--create old contacts to delete
        for (Contact remote : remoteContactList) {
            // A mirror survives only while some source row still has exactly its number; if the
            // spelling changes from 89161234567 to +79161234567, the old mirror is deleted and a
            // new one is added.
            boolean isExist = false;
            for (Contact local : someContactList) {
                if (local.getNumber().equals(remote.getNumber())) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                contactsToDelete.add(remote);
            }
        }

        // Additions run before deletions, each through its own applyBatch, so a failure partway
        // through leaves the earlier changes applied; the checked exceptions propagate to the
        // caller.
        for (Contact contact : contactsToAdd) {
            RtuLog.d("add contact: " + contact.rawContactId);
            addRTUPhoneToContact(ctx, contact);
        }

        for (Contact contact : doubleRemoteContactList) {
            RtuLog.d("duplicated contacts: " + contact.rawContactId);
        }

        // Duplicates join the delete list here, so each extra mirror is removed while the first
        // one for its number stays.
        contactsToDelete.addAll(doubleRemoteContactList);
        for (Contact contact : contactsToDelete) {
            RtuLog.d("delete contact: " + contact.rawContactId);
            deleteContact(ctx, contact.rawContactId);
        }

    }

    /**
     * Creates one mirror raw contact in the app's first account for a source phone row, in a
     * single batch. The batch holds the raw contact with the marker in SYNC1, a phone row with the
     * number, the source's type and the marker in data SYNC1, a call action row, a message action
     * row and a name row. The last operation adds a TYPE_KEEP_TOGETHER aggregation exception
     * between the new raw contact and the source raw contact, so the provider joins them into one
     * contact.
     */
    private static void addRTUPhoneToContact(Context context, Contact localContact) throws RemoteException, OperationApplicationException {

        String number = localContact.number;
        String type = localContact.phoneType;
        String displayName = localContact.displayName;

        RtuLog.d("dbg", "addRTUPhoneToContact { " + number + ", " + type + ", " + displayName + " } localContact: " + localContact);

        final ArrayList<ContentProviderOperation> operations =
                new ArrayList<>();

        ContentProviderOperation.Builder builder;
        ContentResolver contentResolver = context.getContentResolver();

        AccountManager accountManager = AccountManager.get(context);
        Account account = accountManager.getAccountsByType(context.getString(R.string.account_type))[0];

        builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        builder.withValue(ContactsContract.RawContacts.SYNC1, RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT);
        operations.add(builder.build());

        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA1, number);
        // StructuredName.DATA1 and DATA2 name the generic data1 and data2 columns, which on a
        // phone row hold the number and the type; the type is the source's TYPE value as read from
        // the cursor, passed on as a string.
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA2, type);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SYNC1, RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT);
        operations.add(builder.build());

        String rtuClient = context.getString(R.string.app_name);
        // The call action text is the audio_call string followed by the number in brackets, for
        // example the label and then (89161234567).
        String rtuAction = context.getString(R.string.audio_call) + " (" + number + ")";

        ContentProviderOperation.Builder builder2 = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

        builder2.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder2.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.mime_type_call_action));
        builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA1, number);
        builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA2, rtuClient);
        builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA3, rtuAction);

        operations.add(builder2.build());

        ContentProviderOperation.Builder builder3 = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder3.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder3.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.mime_type_message_action));
        builder3.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA1, number);
        builder3.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA2, context.getString(R.string.view_profile));
        builder3.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA3, context.getString(R.string.view_profile));

        operations.add(builder3.build());


        ContentProviderOperation.Builder builder4 = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder4.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder4.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        // data1 of a name row is its display name, so the mirror shows the source contact's name.
        builder4.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA1, displayName);

        operations.add(builder4.build());

        // Aggregation exceptions are set through an update; back reference 0 supplies the new raw
        // contact id as RAW_CONTACT_ID1, and the source's raw contact id is RAW_CONTACT_ID2.
        ContentProviderOperation.Builder builder5 = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
        builder5.withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
        builder5.withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, 0);
        builder5.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, localContact.rawContactId);
        operations.add(builder5.build());

        // The account lookup above needs at least one account of R.string.account_type, and any
        // provider failure in this batch propagates to modifyAllContactsWithRTUConnection.
        contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);

    }
}
