/*
 * Background job that syncs missed calls from the server and then asks the application to refresh
 * the missed-call notification. A first run, with the IS_LOCAL_MISSED_CALL input false or absent,
 * fetches the server's missed calls and hands them to the history repository together with the
 * listener. When the listener is invoked, it enqueues a second run with the flag set, which only
 * raises the notification-update event. It also deletes the saved calls from the server by their
 * guids.
 */
package ru.bralelix.rtuclient;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;

import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiException;
import ru.bralelix.rtuclient.model.RtuServerMissedCall;

public class MissedCallsNotificationWorker extends Worker {

    private final Context context;

    /**
     * Passed to saveServerMissedCalls. When invoked with the saved list, it triggers the
     * notification run and the server cleanup, so server deletion follows local storage.
     */
    private final OnServerMissedCallsSavedListener onMissedCallsSavedListener = new OnServerMissedCallsSavedListener() {
        @Override
        public void onServerMissedCallSaved(List<RtuServerMissedCall> serverMissedCalls, OnNewMissedCallsListener onNewMissedCallListener) {
            // The notification run is enqueued even when the list is empty, so the notification is
            // refreshed after every save.
            Data data = new Data.Builder().putBoolean(Constants.IS_LOCAL_MISSED_CALL, true).build();
            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(MissedCallsNotificationWorker.class)
                    .setInputData(data)
                    .build();
            WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);

            List<String> deletedIds = new ArrayList<>();

            for (RtuServerMissedCall missedCall : serverMissedCalls) {
                deletedIds.add(missedCall.getGuid());
            }

            // An empty list skips both the new-calls callback and the delete request; for example,
            // a server reply of zero calls sends nothing back.
            if (deletedIds.size() > 0) {
                if (onNewMissedCallListener != null) {
                    onNewMissedCallListener.onNewMissedCalls();
                }

                try {
                    SoftphoneApplication.Companion.getDi().getMissedCallsGateway().deleteServerMissedCalls(deletedIds).execute();
                } catch (RtuApiException e) {
                    RtuLog.e("Missed Calls: ", e);
                }
            }
        }
    };

    public MissedCallsNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!getInputData().getBoolean(Constants.IS_LOCAL_MISSED_CALL, false)) {
            try {
                // Without a local account the server is not queried; only the notification is
                // refreshed.
                if (SoftphoneApplication.Companion.getDi().getLocalAccountGateway().getLocalAccount() == null) {
                    RtuLog.i("Missed Calls: profile, account or system info is null");
                    showMissedNotification();

                    return Result.success();
                }
                List<RtuServerMissedCall> serverMissedCalls = SoftphoneApplication.Companion.getDi().getMissedCallsGateway().getServerMissedCalls().execute();

                SoftphoneApplication.Companion.getDi().getHistoryRepository().saveServerMissedCalls(serverMissedCalls, onMissedCallsSavedListener);

                return Result.success();
            } catch (RtuApiException e) {
                RtuLog.e("Missed Calls: ", e);
            }
        } else {
            showMissedNotification();
        }

        // Reached after an RtuApiException is logged or after a local run. Returning success means
        // WorkManager will not retry a failed fetch.
        return Result.success();
    }

    /**
     * Entry point for scheduling: pass false to sync from the server, or true to only refresh the
     * notification.
     */
    public static void requestMissedCalls(Context context, boolean isLocalMissedCall) {
        Data data = new Data.Builder().putBoolean(Constants.IS_LOCAL_MISSED_CALL, isLocalMissedCall).build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(MissedCallsNotificationWorker.class)
                .setInputData(data)
                .build();
        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
    }

    private void showMissedNotification() {
        SoftphoneApplication.Companion.getDi().getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_MISSED_CALL_NOTIFICATION);
    }
}
