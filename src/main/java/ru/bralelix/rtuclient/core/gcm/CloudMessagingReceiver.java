/*
 * Receives Firebase push messages and sorts each one by the alert's loc-key. It wraps the data map
 * in a typed message and routes it. Incoming-call and hide-call messages go to the softphone and
 * call managers on the UI thread, and missed calls also schedule a fetch of missed calls. Chat
 * messages are raised as events, with the message attached to an Intent. It also keeps the push
 * token in a static field shared by all instances, filled asynchronously when the service is
 * created, on demand in getToken, and whenever Firebase issues a new one; only the last case
 * triggers a registration update.
 */
package ru.bralelix.rtuclient.core.gcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.bralelix.rtuclient.MissedCallsNotificationWorker;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.business.UpdateRegistrationUseCase;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.SoftphoneManager;
import ru.bralelix.rtuclient.core.client.EventManager;
import ru.bralelix.rtuclient.core.gcm.message.CloudMessage;
import ru.bralelix.rtuclient.core.gcm.message.HideCallMessage;
import ru.bralelix.rtuclient.core.gcm.message.ImHideMessage;
import ru.bralelix.rtuclient.core.gcm.message.ImMessage;
import ru.bralelix.rtuclient.core.gcm.message.IncomingCallMessage;
import ru.bralelix.rtuclient.core.gcm.message.MissedCallMessage;

public class CloudMessagingReceiver extends FirebaseMessagingService {

    static final String TAG = "CloudMessagingReceiver";

    private final SoftphoneManager softphoneManager;
    private final CallManager callManager;
    private final EventManager eventManager;
    private final UpdateRegistrationUseCase updateRegistrationUseCase;
    private static String token;


    /**
     * Dependencies are pulled from the application's container when the service is constructed, so
     * that container must already exist when Firebase creates the service.
     */
    public CloudMessagingReceiver() {
        this.softphoneManager = SoftphoneApplication.Companion.getDi().getSoftphoneManager();
        this.callManager = SoftphoneApplication.Companion.getDi().getCallManager();
        this.eventManager = SoftphoneApplication.Companion.getDi().getEventManager();
        this.updateRegistrationUseCase = SoftphoneApplication.Companion.getDi().getUpdateRegistrationUseCase();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RtuLog.d(TAG + " create");
        // Only starts an asynchronous token fetch; the result reaches the static token later, not
        // before onCreate returns.
        loadRegistrationId();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RtuLog.d(TAG, "CloudMessagingReceiver::onReceive: from:" + message.getFrom());
        RtuLog.d(TAG, "CloudMessagingReceiver::onReceive: data:" + message.getData());

        Map<String, String> data = message.getData();

        for (String key : data.keySet()) {
            RtuLog.d(TAG, "key: " + key + ", value: " + data.get(key));
        }

        // Any parse failure, such as a missing aps or alert JSON, a non-numeric event id or an IM
        // login without '@', lands in the catch below; the push is logged and dropped.
        try {
            // getType reads aps, then alert, then loc-key; for example, loc-key
            // "INCOMING_CALL_HIDE" yields 3005 and reaches the hide branch.
            switch (CloudMessage.getType(data)) {
                case CloudMessage.IM:
                    onImMessage(new ImMessage(data));
                    break;
                case CloudMessage.IM_HIDE:
                    onImHideMessage(new ImHideMessage(data));
                    break;
                case CloudMessage.INCOMING_CALL:
                    onIncomingCall(new IncomingCallMessage(data));
                    break;
                case CloudMessage.INCOMING_CALL_HIDE:
                    // UNKNOWN matches no case, so such messages are ignored.
                    onHideIncomingCall(new HideCallMessage(data));
                    break;
                // Last case, so leaving the switch needs no break.
                case CloudMessage.INCOMING_CALL_MISSED:
                    onMissedCall(new MissedCallMessage(data));
            }
        } catch (Exception e) {
            RtuLog.e(TAG, "CloudMessage parser error", e);
        }

    }

    private void onIncomingCall(IncomingCallMessage cloudMessage) {
        RtuLog.i(TAG, "CloudMessagingBroadcastReceiver -> EVENT_INCOMING_CALL_MESSAGE: id=" + cloudMessage.callId());
        // Posted to the UI thread, which owns the call manager's lists.
        SoftphoneApplication.Companion.runOnUiThread(() -> softphoneManager.onCloudMessageIncomingCall(cloudMessage));
    }

    private void onHideIncomingCall(HideCallMessage cloudMessage) {
        RtuLog.i(TAG, "CloudMessagingBroadcastReceiver -> EVENT_HIDE_INCOMING_CALL_MESSAGE");
        SoftphoneApplication.Companion.runOnUiThread(() -> callManager.cancelIncomingCall(cloudMessage.callId()));
    }

    /** A call the user missed: the pending call is dropped and the server's missed calls fetched. */
    private void onMissedCall(MissedCallMessage cloudMessage) {
        RtuLog.i(TAG, "CloudMessagingBroadcastReceiver -> EVENT_MISSED_CALL_MESSAGE: id=" + cloudMessage.callId());
        SoftphoneApplication.Companion.runOnUiThread(() -> callManager.cancelIncomingCall(cloudMessage.callId()));
        MissedCallsNotificationWorker.requestMissedCalls(this, false);
    }

    private void onImMessage(ImMessage cloudMessage) {
        RtuLog.i(TAG, "CloudMessagingBroadcastReceiver -> EVENT_IM_CLOUD_MESSAGE");
        // The IM event is raised on the receiving thread, not the UI thread, and the message
        // travels as a Parcelable extra under "EXTRA_CLOUD_MESSAGE".
        eventManager.raiseNewEvent(Constants.EVENT_IM_MESSAGE, new Intent().putExtra("EXTRA_CLOUD_MESSAGE", cloudMessage));
    }

    private void onImHideMessage(ImHideMessage cloudMessage) {
        RtuLog.i(TAG, "CloudMessagingBroadcastReceiver -> EVENT_IM_HIDE_MESSAGE");
        eventManager.raiseNewEvent(Constants.EVENT_IM_HIDE_MESSAGE, new Intent().putExtra("EXTRA_CLOUD_MESSAGE", cloudMessage));
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // The token is stored before the registration update, so any read of getToken during that
        // update returns the new value.
        token = s;
        RtuLog.i(TAG, "CloudMessagingReceiver -> EVENT_NEW_GMC_REGISTRATION");
        updateRegistrationUseCase.updateRegistration(true);
    }

    /**
     * Success target of the token fetch; it overwrites the token shared by every instance.
     */
    private static void updateToken(String str) {
        token = str;
    }

    /**
     * Both listeners run later and asynchronously; on failure the stored token keeps its previous
     * value.
     */
    private static void loadRegistrationId() {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(CloudMessagingReceiver::updateToken)
                .addOnFailureListener(e -> RtuLog.i(TAG, "cant get token, error " + e));
    }

    /**
     * Returns whatever is stored now. When that is null or empty, a fetch is started but not
     * awaited, so the first call can return null and only a later call sees the token.
     */
    public static String getToken() {
        if (token == null || token.isEmpty()) {
            loadRegistrationId();
        }
        return token;
    }
}
