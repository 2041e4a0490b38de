/*
 * Handles synchronization of one group. The only action is uploading a local group that is missing
 * on the server: the group is created from its title, and the returned guid is stored in the local
 * group. Every other pairing does nothing. createNewServerGroup builds exactly that upload case.
 */
package ru.bralelix.rtuclient.sync;

import android.content.Context;

import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiException;
import ru.bralelix.rtuclient.data.gateways.RemoteContactsGateway;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.RtuClientGroup;
import ru.bralelix.rtuclient.model.RtuGroup;

public class RtuClientGroupOperation extends RtuClientSyncOperation {

    private final RtuClientGroup mLocalGroup;
    private final RtuGroup mServerGroup;
    private final Context mContext;
    /**
     * This gateway is taken from the application's dependency container when each operation is
     * constructed.
     */
    private final RemoteContactsGateway remoteContactsGateway = SoftphoneApplication.Companion.getDi().getRemoteContactsGateway();

    public RtuClientGroupOperation(Context context, RtuClientGroup localGroup, RtuGroup serverGroup) {
        mLocalGroup = localGroup;
        mServerGroup = serverGroup;
        mContext = context;
    }

    @Override
    public void perform()
            throws RtuApiException {
        if (mLocalGroup != null
                && mServerGroup == null) {
            uploadServerGroup();
        }
    }

    private void uploadServerGroup()
            throws RtuApiException {

        RtuLog.d("create new group with title " + mLocalGroup.title);


        // A failure propagates before the local update, so the guid stays unset locally.
        mLocalGroup.guid = remoteContactsGateway.createGroup(mLocalGroup.title).execute();
        AndroidContactOperations.updateGroup(mContext, mLocalGroup);

        RtuLog.d("updated group: " + mLocalGroup);
    }

    public static RtuClientGroupOperation createNewServerGroup(Context context, RtuClientGroup localGroup) {
        return new RtuClientGroupOperation(context, localGroup, null);
    }


}
