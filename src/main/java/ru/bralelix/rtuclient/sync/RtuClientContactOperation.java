/*
 * Reconciles one contact between the Android contacts store and the server. The choice depends on
 * which side exists and on the local deleted flag and sync mark. perform picks exactly one action:
 * create the local copy, upload, delete the local copy, delete on both sides, push local edits, or
 * pull server changes. Server requests go through the remote contacts gateway and run
 * synchronously via execute, and local writes go through AndroidContactOperations. After a
 * successful upload or edit the mark is reset and the local contact is saved, so the next sync
 * does not repeat the push. Favorite status is mirrored as membership in the favorites group, and
 * that step is skipped when no group guid is given.
 */
package ru.bralelix.rtuclient.sync;

import android.content.Context;
import android.util.Log;

import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiException;
import ru.bralelix.rtuclient.data.gateways.RemoteContactsGateway;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.RtuClientContact;
import ru.bralelix.rtuclient.model.RtuContact;
import ru.bralelix.rtuclient.model.RtuGroup;

public class RtuClientContactOperation extends RtuClientSyncOperation {
    private final RtuClientContact mLocalContact;
    private final RtuContact mServerContact;
    private final Context mContext;
    private final RemoteContactsGateway remoteContactsGateway;
    /**
     * This is the server guid of the favorites group. When it is null, every favorite add and
     * remove is skipped.
     */
    private final String mFavoriteGroupGuid;


    public RtuClientContactOperation(Context context,
                                     RemoteContactsGateway remoteContactsGateway,
                                     RtuClientContact localContact,
                                     RtuContact mServerContact,
                                     String mFavoriteGroupId) {
        this.mLocalContact = localContact;
        this.mServerContact = mServerContact;
        this.mContext = context;
        this.remoteContactsGateway = remoteContactsGateway;
        this.mFavoriteGroupGuid = mFavoriteGroupId;
    }

    private void addToFavorites(String contactId) throws RtuApiException {
        if (mFavoriteGroupGuid != null) {
            // Server failures propagate as RtuApiException out of perform. This applies equally to
            // removeFromFavorites.
            remoteContactsGateway.addContactToGroup(contactId, mFavoriteGroupGuid).execute();
        }
    }

    private void removeFromFavorites(String contactId) throws RtuApiException {
        if (mFavoriteGroupGuid != null) {
            // Removal from a group goes through deleteContact with the group guid first, the same
            // call deleteServerContactAndLocal uses for each group.
            remoteContactsGateway.deleteContact(mFavoriteGroupGuid, contactId).execute();
        }
    }

    @Override
    public void perform() throws RtuApiException {
        Log.d("contacts", "perform {" + mLocalContact + " : " + mServerContact);

        // Decision table. Server only: create the local copy. Local only with an empty guid and
        // not deleted: never uploaded, so create it on the server. Local only otherwise: delete
        // the local copy. Both sides present: deleted uploads a delete, edited pushes, and
        // anything else pulls. When both are null, nothing happens.
        if (mLocalContact == null && mServerContact != null) {
            createLocalContact(mServerContact);

        } else if (mLocalContact != null && mServerContact == null) {
            // isEmpty is called on guid, so a local contact reaching this branch must have a
            // non-null guid.
            if (mLocalContact.guid.isEmpty() && !mLocalContact.isDeleted) {
                createServerContact(mLocalContact);
            } else {
                deleteLocalContact(mLocalContact);
            }

        } else if (mLocalContact != null && mServerContact != null) {
            if (mLocalContact.isDeleted) {
                deleteServerContactAndLocal(mLocalContact, mServerContact);

            } else if (mLocalContact.mark == Constants.SYNC_MARK_EDITED) {
                // local contact was modified
                updateServerContactFromLocal(mLocalContact, mServerContact);

            } else {
                updateLocalContactFromServer(mLocalContact, mServerContact);
            }
        }
    }

    private void updateLocalContactFromServer(
            RtuClientContact localContact,
            RtuContact remoteContact) {

        Log.d("contacts", "updateLocalContactFromServer {");
        Log.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
        Log.d("contacts", "remote = " + (remoteContact == null ? "(null)" : remoteContact));
        Log.d("contacts", "}");

        // Example: local 100 and remote 150 pulls, while 150 and 150 does not. A zero time on
        // either side forces the pull, as does a favorite mismatch even when the times are equal.
        if (localContact.changeTime < remoteContact.getChangeTime()
            || localContact.changeTime == 0
            || remoteContact.getChangeTime() == 0
            || localContact.isFavorite != remoteContact.isFavorite()) {

            localContact.update(remoteContact);
            try {
                // A failed vCard fetch is only logged. The fields copied by update are still
                // written locally.
                localContact.loadDataFromVCard(remoteContactsGateway.getVCard(remoteContact.getGuid()).execute());
            } catch (RtuApiException ex) {
                Log.e("contacts", "Vcard getting error: " + ex);
            }

            AndroidContactOperations.updateContact(mContext, localContact);
        }
    }

    private void updateServerContactFromLocal(
            RtuClientContact localContact,
            RtuContact remoteContact) throws RtuApiException {

        Log.d("contacts", "updateServerContactFromLocal {");
        Log.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
        Log.d("contacts", "remote = " + (remoteContact == null ? "(null)" : remoteContact));
        Log.d("contacts", "}");

        String vcard = null;
        try {
            // The current server vCard is fetched so that createVCard can merge local data into
            // it. On failure vcard stays null, which is the same input a brand-new contact gets.
            vcard = remoteContactsGateway.getVCard(remoteContact.getGuid()).execute();
        } catch (RtuApiException ex) {
            Log.e("contacts", "Vcard getting error: " + ex);
        }

        // An edit failure is logged and the contact stays marked as modified, so it is retried.
        try {

        // The number is normalized before it is sent. The guid identifies the server contact to
        // overwrite.
        remoteContactsGateway.editContact(
                localContact.guid,
                localContact.getServerDisplayName(),
                Utils.normalizeNumber(localContact.number),
                localContact.email,
                localContact.createVCard(vcard, true)).execute();
        } catch (RtuApiException ex) {
            ex.printStackTrace();
            Log.e("contacts", "Edit contact error: " + ex);
            return;
        }
        // mark contact as saved
        localContact.mark = Constants.SYNC_MARK_NONE;
        // This runs only after the edit succeeded, and it saves the reset mark into the local
        // store.
        AndroidContactOperations.updateContact(mContext, localContact);

        // Favorite state is compared against the server contact as it was fetched before this
        // edit.
        if (localContact.isFavorite && !remoteContact.isFavorite()) {
            addToFavorites(remoteContact.getGuid());

        } else if (!localContact.isFavorite && remoteContact.isFavorite()) {
            removeFromFavorites(remoteContact.getGuid());
        }
    }

    private void deleteServerContactAndLocal(
            RtuClientContact localContact,
            RtuContact remoteContact) throws RtuApiException {

        Log.d("contacts", "deleteServerContactAndLocal {");
        Log.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
        Log.d("contacts", "remote = " + (remoteContact == null ? "(null)" : remoteContact));
        Log.d("contacts", "}");

        // The contact is removed from each of its groups on the server. If a request throws, the
        // local delete below is skipped and the deleted contact remains for the next sync.
        for (RtuGroup group : remoteContact.getGroups()) {
            remoteContactsGateway.deleteContact(group.getGuid(), remoteContact.getGuid()).execute();
        }
        AndroidContactOperations.deleteContact(mContext, localContact);
    }

    private void deleteLocalContact(RtuClientContact localContact) {
        Log.d("contacts", "deleteLocalContact {");
        Log.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
        Log.d("contacts", "remote = (null)");
        Log.d("contacts", "}");
        // The local contact is deleted because it either carries a server guid or is flagged
        // deleted, and the server no longer returns it.
        AndroidContactOperations.deleteContact(mContext, localContact);
    }

    private void createServerContact(RtuClientContact localContact) throws RtuApiException {
        Log.d("contacts", "createServerContact {");
        Log.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
        Log.d("contacts", "remote = (null)");
        Log.d("contacts", "}");

        // The returned string becomes the new contact's server guid. On failure the exception
        // propagates and the local contact keeps its empty guid.
        String newContactId = remoteContactsGateway.createContact(
                null,
                null,
                localContact.getServerDisplayName(),
                Utils.normalizeNumber(localContact.number),
                localContact.email,
                localContact.createVCard(null, true)).execute();

        // Storing the guid makes the next sync pair this contact with its server copy instead of
        // uploading it again.
        localContact.guid = newContactId;
        // mark contact as saved
        localContact.mark = Constants.SYNC_MARK_NONE;
        AndroidContactOperations.updateContact(mContext, localContact);

        // The favorites request comes after the local save, so a failure here leaves the contact
        // already marked as saved.
        if (localContact.isFavorite) {
            addToFavorites(newContactId);
        }
    }

    private void createLocalContact(RtuContact remoteContact) {
        Log.d("contacts", "createLocalContact {");
        Log.d("contacts", "local = (null)");
        Log.d("contacts", "remote = " + (remoteContact == null ? "(null)" : remoteContact));
        Log.d("contacts", "}");
        // The local contact is built from the server fields, and the vCard adds further data when
        // it can be fetched.
        RtuClientContact localContact = new RtuClientContact(remoteContact);
        try {
            localContact.loadDataFromVCard(remoteContactsGateway.getVCard(remoteContact.getGuid()).execute());
        } catch (RtuApiException ex) {
            Log.e("contacts", "Vcard getting error: " + ex);
        }

        // This only ever sets the flag to true, and keeps whatever value the constructor gave
        // otherwise.
        if (remoteContact.isFavorite()) {
            localContact.isFavorite = true;
        }

        // The predefine flag is passed on to the local create.
        AndroidContactOperations.createContact(mContext, localContact, remoteContact.isPredefine());
    }

    @Override
    public String toString() {
        return "[ " + mLocalContact + ", " + mServerContact + " ]";
    }
}
