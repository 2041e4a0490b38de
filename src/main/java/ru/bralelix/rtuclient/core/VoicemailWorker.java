/*
 * Runs background voicemail jobs through WorkManager, picking the job by the
 * ACTION_VOICEMAIL_ACTION input string. A fetch job loads voicemail messages from the missed-calls
 * gateway and stores them in the history repository. If the repository reports new ones, it
 * enqueues a second job with ACTION_VOICEMAIL_NOTIFY, which raises
 * EVENT_UPDATE_VOICEMAIL_CALL_NOTIFICATION through the event manager. requestVoicemail builds and
 * enqueues these one-time requests.
 */
package ru.bralelix.rtuclient.core;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiException;
import ru.bralelix.rtuclient.model.RtuVoicemailMessageInfo;

public class VoicemailWorker extends Worker {
    private static final String TAG = "VoicemailService";

    private final Context mContext;

    public VoicemailWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @Override
    public Result doWork() {
        Data data = getInputData();
        String action = data.getString("ACTION_VOICEMAIL_ACTION");

        // Comparing from the constant lets a missing action (null) fall through to the stray
        // branch instead of throwing.
        if ("ACTION_VOICEMAIL_FETCH_DATA".equals(action)) {
            try {
                List<RtuVoicemailMessageInfo> messages = SoftphoneApplication.Companion.getDi()
                        .getMissedCallsGateway()
                        .getVoicemailMessages()
                        .execute();
                boolean hasNew = SoftphoneApplication.Companion.getDi().getHistoryRepository()
                        .setVoicemailMessages(messages);
                if (hasNew) {
                    requestVoicemail(mContext, "ACTION_VOICEMAIL_NOTIFY");
                }
            } catch (RtuApiException error) {
                RtuLog.e(TAG, "error", error);
            }
        } else if ("ACTION_VOICEMAIL_NOTIFY".equals(action)) {
            showVoicemailNotification();
        } else {
            RtuLog.i(TAG, "Stray intent with action " + action);
        }
        // Every path returns success, including unknown actions and fetch errors.
        return Result.success();
    }

    private void showVoicemailNotification() {
        SoftphoneApplication.Companion.getDi().getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_VOICEMAIL_CALL_NOTIFICATION);
    }

    public static void requestVoicemail(Context context, String action) {

        Data data = new Data.Builder()
                .putString("ACTION_VOICEMAIL_ACTION", action)
                .build();

        OneTimeWorkRequest fetchRequest = new OneTimeWorkRequest.Builder(VoicemailWorker.class)
                .setInputData(data)
                .build();

        // Each call enqueues a new one-time request with no constraints; repeated calls are not
        // merged.
        WorkManager.getInstance(context).enqueue(fetchRequest);
    }
}
