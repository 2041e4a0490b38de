/*
 * Connects Android's sync framework to the app's contact synchronization. The service hands out a
 * single sync adapter, kept in a static field and created on first bind. onPerformSync returns
 * early when there is no network or no logged-in local account. Otherwise performSync starts the
 * sync manager's contact sync and blocks the worker thread until its listener reports ready or
 * error, waiting at most thirty minutes.
 */
package ru.bralelix.rtuclient.sync;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.SyncManager;
import ru.bralelix.rtuclient.model.LocalAccount;

public class RtuClientContactsSyncAdapterService extends Service {

    public static final String TAG = "RtuSync";
    private static SyncAdapterImpl mSyncAdapter = null;

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private final Context mContext;

        public SyncAdapterImpl(Context context) {
            // The second argument enables auto-initialization of the adapter.
            super(context, true);
            mContext = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras,
                                  String authority, ContentProviderClient provider,
                                  SyncResult syncResult) {
            // Network and account checks come first, so an offline or logged-out run ends without
            // touching the sync manager.
            if(!SoftphoneApplication.Companion.getDi().getNetworkStateProvider().isNetworkConnected()) {
                RtuLog.i("contacts", "We don't have network. Skip synchronization.");
                return;
            }

            LocalAccount localAccount = SoftphoneApplication.Companion.getDi().getLocalAccountGateway().getLocalAccount();

            if (localAccount == null || !localAccount.isLoggedIn()) {
                RtuLog.e("RtuClientContactsSyncAdapterService: onPerformSync no account, or not logged in");
                return;
            }

            try {
                performSync(mContext, account, extras, authority, provider, syncResult);
            } catch (OperationCanceledException e) {
                RtuLog.i("RtuClientContactsSyncAdapterService: onPerformSync OperationCanceledException");
            }
        }
    }

    private static void performSync(
            Context context,
            Account account, Bundle extras,
            String authority, ContentProviderClient provider,
            SyncResult syncResult) throws OperationCanceledException {

        RtuLog.i("contacts", "performSync! in thread " + Thread.currentThread().toString());

        // A count of one means whichever listener callback fires first releases the waiting
        // thread.
        final CountDownLatch lc = new CountDownLatch(1);
        SoftphoneApplication.Companion.getDi().getSyncManager().syncContacts(account, new SyncManager.ContactsSyncListener() {
            @Override
            public void onReady() {
                lc.countDown();
            }

            @Override
            public void onError() {
                // Counting an I/O exception records the run as a soft error in SyncResult, which
                // the sync framework may retry later.
                syncResult.stats.numIoExceptions++;
                lc.countDown();
            }
        });

        // wait all contacts actions finish
        try {
            // await returns once it is released or after thirty minutes, whichever comes first,
            // and then performSync returns.
            lc.await(30, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            RtuLog.e("ERROR: synchronization interrupted ", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RtuLog.i("contacts", "Sync service created in thread " + Thread.currentThread().toString());
    }

    private SyncAdapterImpl getSyncAdapter() {
        // The adapter is created once per process, and every later bind returns the same binder.
        if (mSyncAdapter == null) {
            mSyncAdapter = new SyncAdapterImpl(this);
        }
        return mSyncAdapter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getSyncAdapter().getSyncAdapterBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RtuLog.i("contacts", "Sync service destroyed in thread " + Thread.currentThread().toString());
    }
}
