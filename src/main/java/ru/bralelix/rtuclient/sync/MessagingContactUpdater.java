/*
 * Makes sure that every phone number in the system contacts database carries a messaging-action
 * data row. update reads all phone rows and messaging rows, groups them by number in the static
 * map, and then visits each number. For a number that has no messaging row yet, one row is
 * inserted into a raw contact chosen from that number's rows. A raw contact whose SYNC1 holds the
 * non-RTU marker is preferred. Otherwise a raw contact of the app's account type is used, and
 * numbers with neither are skipped. The map is replaced at the start of every update and read by
 * the helpers, so overlapping calls would share and overwrite it.
 */
package ru.bralelix.rtuclient.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.R;
import ru.bralelix.rtuclient.model.RtuClientContact;

public class MessagingContactUpdater {

    /**
     * Maps a phone number to every Data row seen for that number. It is rebuilt by each update
     * call and is read through addToContacts.
     */
    private static HashMap<String, Contact> contacts;

    public static void update(Context context) {
        contacts = new HashMap<String, Contact>();
        RtuLog.d("contacts", "MessagingContactUpdater::update");
        Uri uri = ContactsContract.Data.CONTENT_URI;
        // The loop reads columns by index, so this order is fixed: 0 raw contact id, 1 SYNC1, 2
        // mimetype, 3 number, 4 display name, 5 account type.
        String[] projection = new String[]{
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.SYNC1,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE
        };

        String[] selectionValues = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                context.getString(R.string.mime_type_message_action)
        };

        // Phone.NUMBER is the generic DATA1 column. Messaging rows inserted by updateContact store
        // the number in DATA1, so both kinds of row group under the same number.
        String selection =
                ContactsContract.Data.MIMETYPE + " == ? OR " +
                        ContactsContract.Data.MIMETYPE + " == ?";

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(uri, projection, selection, selectionValues, null, null);
        // With a null cursor nothing is grouped and nothing is inserted.
        if (cursor == null)
            return;


        while (cursor.moveToNext()) {
            // Each row becomes a single-row Contact. addToContacts then folds it into any earlier
            // Contact with the same number.
            MessagingContactUpdater.Contact contact = new Contact();
            MessagingContactUpdater.Contact.MimeType mimeType = new MessagingContactUpdater.Contact.MimeType();
            contact.phoneNumber = cursor.getString(3);
            mimeType.sync1 = cursor.getString(1);
            mimeType.mimeType = cursor.getString(2);
            mimeType.rawContactId = cursor.getString(0);
            mimeType.displayName = cursor.getString(4);
            mimeType.accountType = cursor.getString(5);
            contact.mimeTypes.add(mimeType);

            addToContacts(contact);
        }

        // Numbers are handled only after every row has been read. The decision for a number
        // therefore sees all of its rows, whichever raw contacts they belong to.
        for (Contact contact : contacts.values()) {
            RtuLog.d("contacts", "contact: " + contact);
            update(context, contact);
        }
        Utils.closeCursor(cursor);
    }

    private static void update(Context context, Contact contact) {
        // The number already has a messaging row on some raw contact. Skipping it keeps repeated
        // runs from inserting duplicates.
        if (contact.hasMimeType(context.getString(R.string.mime_type_message_action)))
            return;

        // Example: rows on raw 12 with the non-RTU SYNC1 marker and on raw 30 of the app's account
        // give external 12 and internal 30, and 12 wins.
        String externalRawId = contact.getExternalRawId();
        String internalRawId = contact.getInternalRawId(context.getString(R.string.account_type));

        if (TextUtils.isEmpty(externalRawId) && TextUtils.isEmpty(internalRawId))
            return;

        /**
         * в приоритете внешний, если он есть.
         */
        if (!TextUtils.isEmpty(externalRawId)) {
            updateContact(context, contact, externalRawId);
        } else if (!TextUtils.isEmpty(internalRawId)) {
            updateContact(context, contact, internalRawId);
        }
    }

    private static void updateContact(final Context context, Contact contact, String rawContactId) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // A single insert goes through applyBatch. Any failure ends up in the catch below.
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        builder.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.mime_type_message_action));
        // The number goes into DATA1 so that the next update groups this row with its phone rows
        // and finds the mime type present. DATA2 and DATA3 both hold the view-profile label.
        builder.withValue(ContactsContract.Data.DATA1, contact.phoneNumber);
        builder.withValue(ContactsContract.Data.DATA2, context.getString(R.string.view_profile));
        builder.withValue(ContactsContract.Data.DATA3, context.getString(R.string.view_profile));
        operationList.add(builder.build());

        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            // The failure is only logged, and the loop in update continues with the remaining
            // numbers.
            RtuLog.e("can't update contact: " + contact, e);
        }
    }


    private static void addToContacts(Contact contact) {
        // HashMap accepts a null key, so rows whose number column is null are grouped together
        // under null.
        Contact existContact = contacts.get(contact.phoneNumber);
        if (existContact == null) {
            contacts.put(contact.phoneNumber, contact);
        } else {
            existContact.mimeTypes.addAll(contact.mimeTypes);
        }
    }


    /**
     * Holds all Data rows that share one phone number, each as a MimeType entry.
     */
    private static class Contact {
        String phoneNumber;
        List<MimeType> mimeTypes = new LinkedList<>();

        /**
         * Matches on exact string equality. Entries with a null mime type never match.
         */
        public boolean hasMimeType(String mimeType) {
            for (MimeType mimeType1 : mimeTypes) {
                if (mimeType1.mimeType != null && mimeType1.mimeType.equals(mimeType))
                    return true;
            }
            return false;
        }

        /**
         * Returns the raw contact id of the first row, in merge order, whose SYNC1 equals the
         * non-RTU GUID marker, or null when no row has it.
         */
        public String getExternalRawId() {
            for (MimeType mimeType1 : mimeTypes) {
                if (mimeType1.sync1 != null && mimeType1.sync1.equals(RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT)) {
                    return mimeType1.rawContactId;
                }
            }
            return null;
        }

        /**
         * Returns the raw contact id of the first row whose account type equals s, or null when
         * none does.
         */
        public String getInternalRawId(String s) {
            for (MimeType mimeType1 : mimeTypes) {
                if (mimeType1.accountType != null && mimeType1.accountType.equals(s)) {
                    return mimeType1.rawContactId;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Contact{");
            sb.append("phoneNumber='").append(phoneNumber).append('\'');
            sb.append("\n");

            for (MimeType mimeType : mimeTypes) {
                sb.append(mimeType.toString());
                sb.append("\n");
            }

            sb.append('}');
            return sb.toString();
        }

        /**
         * Holds the columns of one Data row. displayName and the other values are only read for
         * matching and for toString.
         */
        private static class MimeType {
            String sync1;
            String mimeType;
            String rawContactId;
            String displayName;
            String accountType;

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder();
                sb.append("MimeType{");
                sb.append("sync1='").append(sync1).append('\'');
                sb.append(", mimeType='").append(mimeType).append('\'');
                sb.append(", rawContactId='").append(rawContactId).append('\'');
                sb.append(", displayName='").append(displayName).append('\'');
                sb.append(", accountType='").append(accountType).append('\'');
                sb.append('}');
                return sb.toString();
            }
        }
    }
}
