/*
 * Dials the account's voicemail number when a voicemail-notify broadcast arrives. onReceive takes
 * the call manager and account gateway from the application container, then, for
 * ACTION_VOICEMAIL_NOTIFY with the EXTRA_CALL_VOICEMAIL flag set to true, asks the gateway for the
 * account asynchronously. On success an outgoing call is started to a non-empty voicemail number;
 * on error only a log line is written.
 */
package ru.bralelix.rtuclient.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway;
import ru.bralelix.rtuclient.model.RtuAccount;

public class VoicemailEventReceiver extends BroadcastReceiver {

    /**
     * Dependencies are resolved from the application container when a broadcast arrives (a manifest
     * receiver may be instantiated before the container exists).
     */
    private CallManager callManager;
    private RtuAccountGateway rtuAccountGateway;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Looked up on every broadcast, overwriting the fields each time.
        callManager = SoftphoneApplication.Companion.getDi().getCallManager();
        rtuAccountGateway = SoftphoneApplication.Companion.getDi().getRtuAccountGateway();
        // Expects a non-null action, since equals is called on it; any other action is ignored.
        if (intent.getAction().equals("ACTION_VOICEMAIL_NOTIFY")) {
            processVoicemailNotify(intent);
        }
    }

    private void processVoicemailNotify(Intent intent) {
        // The call only proceeds when the extra is present and true; absent or false skips
        // everything.
        if (intent.hasExtra("EXTRA_CALL_VOICEMAIL")
                && intent.getBooleanExtra("EXTRA_CALL_VOICEMAIL", false)) {
            rtuAccountGateway.getAccount(new RtuAccountGateway.OnReadyListener() {
                @Override public void onSuccess(RtuAccount value) {
                    RtuLog.d("Voicemail", "Special extra is present and valid");
                    String voicemailNumber = value.getVoiceMailNumber();
                    // A null or empty voicemail number means no call is placed.
                    if (!TextUtils.isEmpty(voicemailNumber)) {

                        RtuLog.d("Voicemail", "Trying to perform voicemail call");
                        callManager.startOutgoingCall(voicemailNumber, false, false,
                                resultOk -> {
                                    if (resultOk) {
                                        RtuLog.d("Voicemail", "Pending call seems to be ok");
                                    }
                                });

                    }
                }

                @Override
                public void onError(Exception exception) {
                    RtuLog.e("Voicemail", "Account error: " + exception.toString());
                }
            });
        }
    }
}
