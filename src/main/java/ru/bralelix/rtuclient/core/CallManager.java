/*
 * Coordinates the app's SIP calls: it holds the list of live calls, routes SIP connection
 * callbacks to the matching call, and decides whether a new call may start. An incoming call first
 * waits in startedIncomingCalls until the connection reports an INVITE from the same number, and
 * only then moves into calls. An outgoing call enters calls once it has started, and its INVITE
 * goes out when registration succeeds. The constructor registers the network, GSM, account,
 * event-bus and broadcast observers, and destroy removes them all and leaves the connection null.
 */
package ru.bralelix.rtuclient.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import java.util.ArrayList;

import org.bralelix.webrtc.sip.SipCallLog;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.business.UpdateRegistrationUseCase;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.audio.AudioController;
import ru.bralelix.rtuclient.core.client.EventManager;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.data.gateways.SelectedTerminalGateway;
import ru.bralelix.rtuclient.data.providers.app_config.AppConfigProvider;
import ru.bralelix.rtuclient.data.providers.gsm_state.GsmState;
import ru.bralelix.rtuclient.data.providers.gsm_state.GsmStateProvider;
import ru.bralelix.rtuclient.data.providers.network_state.NetworkState;
import ru.bralelix.rtuclient.data.providers.network_state.NetworkStateProvider;
import ru.bralelix.rtuclient.data.providers.version.AppVersionProvider;
import ru.bralelix.rtuclient.data.repositories.history.HistoryRepository;
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository;
import ru.bralelix.rtuclient.data.repositories.sip_account.SipAccountRepository;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.SelectedTerminal;
import ru.bralelix.rtuclient.model.SipAccount;

public class CallManager {

    public static final String TAG = "CallManager";

    /**
     * Main-looper handler used for both the 30-second decline timer and the 100 ms retry in
     * startIncomingCall; posting and removal go through this same instance, so removeCallbacks can
     * find the pending runnable.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final AppConfigProvider appConfigProvider;
    private final HistoryRepository historyRepository;
    private final NetworkStateProvider networkStateProvider;
    private final GsmStateProvider gsmStateProvider;
    private final EventManager eventManager;
    private final SettingsRepository settingsRepository;
    private final AudioController audioController;
    private final SipAccountRepository sipAccountRepository;
    private final SelectedTerminalGateway selectedTerminalGateway;
    private final UpdateRegistrationUseCase updateRegistrationUseCase;

    /**
     * Created in the constructor and set to null by destroy, so anything that reads it after
     * destroy gets null.
     */
    private SipConnection sipConnection;

    /**
     * Kept so destroy can remove the exact observer instance that was passed to observeForever.
     */
    private Observer<SipAccount> sipAccountObserver;

    /**
     * Calls known to the manager, in the order they were added; the last element is treated as the
     * focused call, so insertion order decides which call the GSM and network observers act on.
     */
    private final ArrayList<RtuClientCall> calls = new ArrayList<>();

    /**
     * Incoming calls created by startIncomingCall whose SIP INVITE has not yet been matched; while
     * this list is non-empty, callUnavailableReason reports another call in process.
     */
    private final ArrayList<RtuClientCall> startedIncomingCalls = new ArrayList<>();

    /**
     * Set to true by the first account emission; until then startIncomingCall keeps re-posting
     * itself every 100 ms.
     */
    boolean accountIsSet;

    private final Observer<NetworkState> networkStateObserver = new Observer<NetworkState>() {

        // A single runnable instance, so that removeCallbacks in the reconnect branch cancels
        // exactly the pending 30-second decline.
        private final Runnable mTerminateCallRunnable = () -> declineAllCalls();

        @Override
        public void onChanged(@Nullable NetworkState state) {
            boolean stateConnected = state.isConnected();
            boolean networkChanged = state.isNetworkChanged();
            RtuLog.i(TAG, "New network state - " + (stateConnected ? "CONNECTED" : "DISCONNECTED"));

            // After a reconnect to a changed network, each active call renegotiates through
            // updateCall, and any decline still pending from an earlier drop is cancelled; events
            // with networkChanged false fall through both branches and do nothing.
            if (stateConnected && networkChanged) {
                if (hasActiveCall()) {
                    for (RtuClientCall call : activeCalls()) {
                        call.updateCall();
                    }
                    handler.removeCallbacks(mTerminateCallRunnable);
                }
            } else if (!stateConnected && networkChanged) {
                // On a drop, a connected focused call gets a 30-second grace period and a
                // lost-connection event tagged with its uid; when no call is active, or the
                // focused call was not yet connected, every call is declined at once.
                if (hasActiveCall() && getFocusedCall().isConnected()) {
                    // calls are declined if the connection is not restored in time
                    handler.postDelayed(mTerminateCallRunnable, 30 * 1000);
                    RtuLog.i(TAG, " -> EVENT_CALL_LOST_CONNECTION");
                    eventManager.raiseNewEvent(Constants.EVENT_CALL_LOST_CONNECTION, new Intent().putExtra("EXTRA_CALL_UID_TAG", getFocusedCall().getUidTag()));
                } else
                    declineAllCalls();
            }
        }
    };

    /**
     * Acts only on the focused (last-added) call, and does nothing when there is none; GSM states
     * other than RINGING and OFFHOOK are ignored.
     */
    private final Observer<GsmState> gsmStateObserver = gsmState -> {
        RtuClientCall call = getFocusedCall();
        if (call == null) {
            return;
        }

        // A cellular call ringing silences our ringing call.
        if (gsmState == GsmState.RINGING) {
            if (call.isRinging()) {
                call.stopRinging();
            }
        } else if (gsmState == GsmState.OFFHOOK) {
            if (call.isConnected()) {
                call.pauseCall();
            } else {
                call.decline();
            }
        }
    };

    private final BroadcastReceiver missedCallsIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the clear-missed-events action triggers clearing; any other intent is ignored.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("ru.bralelix.rtuclient.clear.missed.events")) {
                clearMissedCalls();
            }
        }
    };

    private final SoftphoneEventListener softphoneEventListener = (eventType, intent) -> {
        RtuLog.d(TAG, "onNewEvent " + eventType);
        if (eventType == Constants.EVENT_NEW_CALL_STATE) {
            String stateStr = intent.getStringExtra("EXTRA_CALL_STATE");
            if (stateStr != null) {
                // When a call reports End and no call remains active, the SIP connection is
                // stopped; valueOf throws if the extra is not the exact name of a State constant.
                if (sipConnection != null && RtuClientCall.State.valueOf(stateStr) == RtuClientCall.State.End) {
                    if (!hasActiveCall()) {
                        sipConnection.stop();
                    }
                }
            }
        }
    };

    /**
     * Each callback re-posts its work to the UI thread and looks up the call by SIP call id in
     * calls; ids that match no call are ignored.
     */
    private final SipConnection.SipConnectionListener sipConnectionListener = new SipConnection.SipConnectionListener() {

        @Override
        public void onRegistrationSuccess() {
            SoftphoneApplication.Companion.runOnUiThread(() -> {
                // Outgoing calls that have not sent their INVITE send it now, and incoming calls
                // still waiting send their REFER.
                for (RtuClientCall call : getStartedOutgoingCalls())
                    call.sendInvite(false);

                for (RtuClientCall call : getStartedIncomingCalls())
                    call.sendReferOnIncoming();
            });
        }

        @Override
        public void onRegistrationError() {
            SoftphoneApplication.Companion.runOnUiThread(() -> {
                RtuLog.i(TAG, "registrationError()");

                // Unsent outgoing calls are terminated, and the waiting incoming calls are dropped
                // by emptying their list.
                for (RtuClientCall call : getStartedOutgoingCalls())
                    call.terminate(true);

                for (RtuClientCall call : getStartedIncomingCalls())
                    calls.remove(call);

                startedIncomingCalls.clear();
            });
        }

        @Override
        public void onUpdateOutgoingCall(String callIdString, String callIdNew) {
            SoftphoneApplication.Companion.runOnUiThread(() -> {
                // The call recorded under the old id is handed the new one, so later callbacks
                // that carry the new id find it.
                RtuClientCall call = callForCallid(callIdString);
                if (call != null)
                        call.onUpdateWithCallid(callIdNew);
            });
        }

        @Override
        public void onIncomingCall(String callIdString, String remoteNumber, String remoteSdp, String displayName) {
            SoftphoneApplication.Companion.runOnUiThread(() -> {
                // The INVITE is matched to a waiting call by the digits-only remote number; an
                // INVITE with no waiting match is dropped without a reply.
                RtuClientCall startedCall = startedIncomingCallForRemotePhone(remoteNumber);

                if (startedCall == null)
                    return;

                startedCall.setCallId(callIdString);
                // The call must leave the waiting list before canCall runs, because a non-empty
                // waiting list alone makes callUnavailableReason return ANOTHER_CALL_IN_PROCESS.
                startedIncomingCalls.remove(startedCall);

                if (!canCall()) {
                    String reason = callUnavailableReason().humanReason(context);
                    RtuLog.i(TAG, "CallManager.onIncomingCall(), call unavailable, reason: " + reason);
                    startedCall.decline();
                } else {
                    // The focused call is read before the add, because afterwards the new call
                    // itself would be the last element and so the focused one.
                    RtuClientCall focused = hasActiveCall() ? getFocusedCall() : null;
                    calls.add(startedCall);
                    startedCall.onIncomingInvite(remoteSdp, displayName, focused);
                }

            });
        }

        @Override
        public void onCallRinging(String callIdString, String remoteSdp) {
            SoftphoneApplication.Companion.runOnUiThread(() -> {
             RtuClientCall call = callForCallid(callIdString);
                // A ringing notice with no remote SDP is ignored.
                if (call != null && remoteSdp != null)
                    call.onRinging(remoteSdp);
            });
        }

        @Override
        public void onCallAnswer(String callIdString, String remoteSdp) {
            SoftphoneApplication.Companion.runOnUiThread(() -> {
                RtuClientCall call = callForCallid(callIdString);
                if (call != null)
                    call.onAnswer(remoteSdp);
            });
        }

        @Override
        public void onCallEnded(String callIdString) {
            SoftphoneApplication.Companion.runOnUiThread(() -> {
                RtuClientCall call = callForCallid(callIdString);
                if (call != null)
                    call.onEnded();
            });
        }

        @Override
        public void onCallCancelled(String callIdString) {
            SoftphoneApplication.Companion.runOnUiThread(() -> {
                RtuClientCall call = callForCallid(callIdString);
                if (call != null)
                    call.onCancelled();
            });
        }

        @Override
        public void onCallDeclineInternal(String callIdString) {
            SoftphoneApplication.Companion.runOnUiThread(() -> {
                RtuClientCall call = callForCallid(callIdString);
                if (call != null)
                    call.onDeclineInternal();
            });
        }

        @Override
        public void onCallReInvite(String callIdString, String remoteSdp, boolean hold) {
            SoftphoneApplication.Companion.runOnUiThread(() -> {
                RtuClientCall call = callForCallid(callIdString);
                if (call != null) {
                    call.onReInvite(remoteSdp, hold);
                }
            });
        }
    };

    public CallManager(@NonNull Context context,
                       @NonNull AppConfigProvider appConfigProvider,
                       @NonNull AppVersionProvider appVersionProvider,
                       @NonNull HistoryRepository historyRepository,
                       @NonNull NetworkStateProvider networkStateProvider,
                       @NonNull GsmStateProvider gsmStateProvider,
                       @NonNull EventManager eventManager,
                       @NonNull SettingsRepository settingsRepository,
                       @NonNull AudioController audioController,
                       @NonNull SipAccountRepository sipAccountRepository,
                       @NonNull SelectedTerminalGateway selectedTerminalGateway,
                       @NonNull UpdateRegistrationUseCase updateRegistrationUseCase) {
        this.context = context;
        this.appConfigProvider = appConfigProvider;
        this.historyRepository = historyRepository;
        this.networkStateProvider = networkStateProvider;
        this.gsmStateProvider = gsmStateProvider;
        this.eventManager = eventManager;
        this.settingsRepository = settingsRepository;
        this.audioController = audioController;
        this.sipAccountRepository = sipAccountRepository;
        this.selectedTerminalGateway = selectedTerminalGateway;
        this.updateRegistrationUseCase = updateRegistrationUseCase;

        // The connection has to exist before createSipConnection runs, because the account
        // observer registered there calls setSipAccount on it; appVersionProvider is only passed
        // here and is not stored.
        sipConnection = new SipConnection(context, settingsRepository, appVersionProvider, sipConnectionListener);

        accountIsSet = false;
        createSipConnection();
    }

    public void callUpdated(@NonNull RtuClientCall call) {
        // A call that ended with an error triggers a registration refresh.
        RtuLog.i("CALL_STATE", "call (" + call.getRemoteAddress().getClearUserName() + ") state is " + call.getState().toString());
        if (call.isEndWithError())
            updateRegistrationUseCase.updateRegistration(false);
    }

    public void callLogUpdated(SipCallLog log) {
        // Aborted and Declined statuses trigger a registration refresh before the log entry is
        // stored in history.
        RtuLog.d(TAG, "callLogUpdated: " + log.getStatus() + " (" + log.getReason() + ") for call " + log.getCallId() + " to " + log.getTo().asString());

        // update registration immediately
        if (log.getStatus() == SipCallLog.CallStatus.Aborted || log.getStatus() == SipCallLog.CallStatus.Declined)
            updateRegistrationUseCase.updateRegistration(false);

        historyRepository.onNewCall(log);
    }

    public void clearMissedCalls() {
        historyRepository.clearMissedCalls();
    }

    private void createSipConnection() {

        RtuLog.i("Sip starting");
        // Observers registered with observeForever are not tied to a lifecycle, which is why
        // destroy removes each of them by reference.
        sipAccountRepository.getSipAccount().observeForever(sipAccountObserver = new Observer<SipAccount>() {

            @Override
            public void onChanged(@Nullable SipAccount sipAccount) {
                RtuLog.d("Call manager: Sip account updated");
                sipConnection.setSipAccount(sipAccount);
                accountIsSet = true;
            }
        });

        eventManager.subscribe(softphoneEventListener);

        IntentFilter filter = new IntentFilter("ru.bralelix.rtuclient.clear.missed.events");
        // Android 14 requires an app-broadcast receiver to say whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(missedCallsIntentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(missedCallsIntentReceiver, filter);

        networkStateProvider.getNetworkStateEvents().observeForever(networkStateObserver);
        gsmStateProvider.getGsmStateEvents().observeForever(gsmStateObserver);
    }

    /**
     * Returns null once destroy has run.
     */
    public SipConnection getSipConnection() {
        return sipConnection;
    }

    /**
     * Signs out by clearing the SIP account of the connection.
     */
    public void logout() {
        // Only the connection's account is cleared; accountIsSet stays true, so incoming calls are
        // still created right away rather than retried.
        sipConnection.setSipAccount(null);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////

    // region Calling

    @Nullable
    public RtuClientCall callForUidTag(String uidTag) {
        // Linear scan that returns the first call with an equal uid tag, or null.
        for (RtuClientCall call : calls) {
            if (call.getUidTag().equals(uidTag)) {
                return call;
            }
        }
        return null;
    }

    @Nullable
    private RtuClientCall callForCallid(String callId) {
        // Linear scan of calls only; calls still waiting in startedIncomingCalls are not found
        // here.
        for (RtuClientCall call : calls) {
            if (call.getCallId().equals(callId)) {
                return call;
            }
        }
        return null;
    }

    private RtuClientCall startedIncomingCallForRemotePhone(String remotePhone) {
        // Both sides are reduced with onlyDigitNumber before comparing, and the first waiting call
        // that matches wins.
        String phone = AndroidContactOperations.onlyDigitNumber(remotePhone);

        for (RtuClientCall call : startedIncomingCalls)
            if (AndroidContactOperations.onlyDigitNumber(call.getSipCall().getRemoteAddress().getClearUserName()).equals(phone))
                return call;

        return null;
    }

    private ArrayList<RtuClientCall> getStartedIncomingCalls() {
        // Returns the live list, not a copy, so callers that remove from it while iterating must
        // stop right after.
        return startedIncomingCalls;
    }

    private ArrayList<RtuClientCall> getStartedOutgoingCalls() {
        // Builds a new list of outgoing calls without an INVITE, so iterating it is unaffected if
        // calls changes meanwhile.
        ArrayList<RtuClientCall> outCalls = new ArrayList<>();
        for (RtuClientCall call : calls)
            if (call.getSipCall().isOutgoingCall() && !call.isInviteSent())
                outCalls.add(call);

        return outCalls;
    }

    @Nullable
    public RtuClientCall getFocusedCall() {
        // The most recently added call, or null when there are no calls.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public boolean hasActiveCall() {
        // True when at least one call reports isActive; the focused-call check only short-circuits
        // the empty list.
        if (getFocusedCall() == null) return false;
        for (RtuClientCall call : calls)
            if (call.isActive()) return true;
        return false;
    }

    ArrayList<RtuClientCall> activeCalls() {
        ArrayList<RtuClientCall> actcalls = new ArrayList<>();
        for (RtuClientCall call : calls)
            if (call.isActive()) actcalls.add(call);
        return actcalls;
    }

    public interface OutgoingCallListener {
        void onResult(boolean isStarted);
    }

    private boolean canCall() {
        // True only when callUnavailableReason returns NONE; the reason is logged either way.
        CallUnavailableReason reason = callUnavailableReason();
        RtuLog.i(TAG, "canCall: " + reason);
        return reason == CallUnavailableReason.NONE;
    }

    private CallUnavailableReason callUnavailableReason() {
        // Checks run in priority order: network, cellular call, waiting incoming call, then
        // existing calls; for example, no calls gives NONE, one connected call also gives NONE so
        // that a second call can start, and one unconnected call or any two calls give
        // ANOTHER_CALL_IN_PROCESS.
        if (!networkStateProvider.isNetworkConnected()) {
            return CallUnavailableReason.NETWORK_UNREACHABLE;
        } else if (gsmStateProvider.isInGsmCall()) {
            return CallUnavailableReason.GSM_CALL_EXIST;
        } else if (!startedIncomingCalls.isEmpty()) {
            return CallUnavailableReason.ANOTHER_CALL_IN_PROCESS;
        } else if (calls.size() == 1 && !calls.get(0).isConnected()) {
             return CallUnavailableReason.ANOTHER_CALL_IN_PROCESS;
        } else if (calls.size() > 1) {
            return CallUnavailableReason.ANOTHER_CALL_IN_PROCESS;
        }

        return CallUnavailableReason.NONE;
    }

    public enum CallUnavailableReason {

        NONE,
        NETWORK_UNREACHABLE,
        GSM_CALL_EXIST,
        ANOTHER_CALL_IN_PROCESS;

        public String humanReason(Context context) {
            // Each reason is the common cannot-send text followed by its specific text; NONE
            // yields null.
            if (this == NETWORK_UNREACHABLE)
                return context.getString(R.string.cannot_send_new_call) + context.getString(R.string.call_unavailable_reason_network);
            if (this == GSM_CALL_EXIST)
                return context.getString(R.string.cannot_send_new_call) + context.getString(R.string.call_unavailable_reason_gsmcall_exist);
            if (this == ANOTHER_CALL_IN_PROCESS)
                return context.getString(R.string.cannot_send_new_call) + context.getString(R.string.call_unavailable_reason_another_call_in_progress);
            return null;
        }
    }


    public void startOutgoingCall(String remoteAddress, boolean isTracked, boolean withVideo) {
        // Same as the four-argument form, with no result callback.
        startOutgoingCall(remoteAddress, isTracked, withVideo, null);
    }

    /**
     * Starts outgoing call to the specified address.
     * SIP connection availability is checked on a background thread.
     *
     * @param listener listener used for callback
     */
    public void startOutgoingCall(final String remoteAddress, final boolean isTracked, final boolean withVideo, final CallManager.OutgoingCallListener listener) {

        // The availability check runs on a new thread; everything after it, including toasts and
        // changes to calls, is posted back to the UI thread.
        new Thread(() -> {

            RtuLog.i(TAG, "CallManager.startOutgoingCall(number=" + remoteAddress + ", isTracked=" + isTracked + ", withVideo=" + withVideo);
            boolean isSipConnectionAvailable = sipConnection.isSipConnectionAvailable();

            SoftphoneApplication.Companion.runOnUiThread(() -> {
                // Both failure paths show a toast and report false to the listener; the connection
                // check comes before canCall.
                if (!isSipConnectionAvailable) {
                    Toast.makeText(context, context.getString(R.string.cannot_send_new_call), Toast.LENGTH_SHORT).show();
                    if (listener != null)
                        listener.onResult(false);
                    return;
                }

                if (!canCall()) {
                    String reason = callUnavailableReason().humanReason(context);
                    Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
                    if (listener != null)
                        listener.onResult(false);
                    return;
                }

                RtuClientCall call = createCall();
                boolean isStarted = call.startOutgoingCall(remoteAddress, isTracked, withVideo);
                RtuLog.i(TAG, "CallManager.startOutgoingCall(), callid = "  + call.getCallId());

                // Only a call that actually started is kept, and the listener receives the same
                // started flag.
                if (isStarted) {
                    calls.add(call);
                }

                if (listener != null)
                    listener.onResult(isStarted);
            });
        }).start();
    }

    public void startIncomingCall(String remotePhone, String callIdString) {
        RtuLog.i(TAG, "1.1 CallManager.startIncomingCall() " + remotePhone);
        // Without an account the call is not created; the method re-posts itself every 100 ms on
        // the main handler until the first account arrives.
        if (accountIsSet) {
            RtuClientCall startedCall = createCall();
            // The call waits in the started list until onIncomingCall matches its INVITE by
            // number.
            startedIncomingCalls.add(startedCall);

            startedCall.startIncomingCall(remotePhone, callIdString);
        } else {
            handler.postDelayed(() -> startIncomingCall(remotePhone, callIdString), 100);
        }
    }

    public void declineAllCalls() {
        // Iterates a copy, so the loop is unaffected if decline changes calls; afterwards both
        // lists are emptied, and waiting incoming calls are dropped without being declined.
        for (RtuClientCall call : new ArrayList<>(calls)) {
            call.decline();
        }
        calls.clear();
        startedIncomingCalls.clear();
    }

    public void cancelIncomingCall(String callIdString) {
        for (RtuClientCall call : getStartedIncomingCalls()) {
            // The break right after terminateCall matters, because terminateCall removes from the
            // very list being iterated.
            if (call.getCallId().equals(callIdString)) {
                terminateCall(call);
                break;
            }
        }
    }

    public void terminateCall(RtuClientCall call) {
        RtuLog.i(TAG, "terminateCall()");

        // Only detaches the call from both lists; nothing is sent for the call itself.
        calls.remove(call);
        startedIncomingCalls.remove(call);
    }

    // endregion

////////////////////////////////////////////////////////////////////////////////////////////////////

    // region Video

    private RtuClientCall createCall() {

        // Extended per-call logging is on for debug builds or when the extended-logging setting is
        // enabled.
        boolean enableCallLog = SoftphoneApplication.Companion.isDebug() || settingsRepository.getEnableExtendedLogging();
        return new RtuClientCall(context, this, eventManager, sipConnection, audioController, enableCallLog);
    }

    public boolean videoAvailable() {
        // Video needs config support, terminal support and the user's video setting all at once.
        return isVideoSupported() && settingsRepository.getEnableVideo();
    }

    public boolean isVideoSupported() {
        boolean isVideoEnabledInConfig = appConfigProvider.isVideoEnabledInConfig();
        SelectedTerminal selectedTerminal = selectedTerminalGateway.getSelectedTerminal();
        // With no selected terminal, video is treated as unsupported.
        boolean isVideoSupportedByTerminal = selectedTerminal != null && selectedTerminal.isVideoSupported();
        return isVideoEnabledInConfig && isVideoSupportedByTerminal;
    }
    // endregion

    public void destroy(){
        // Calls are declined while the connection still exists; then every observer, the listener
        // and the receiver are removed and the connection is stopped and nulled, so a second
        // destroy would fail.
        declineAllCalls();
        sipAccountRepository.getSipAccount().removeObserver(sipAccountObserver);
        networkStateProvider.getNetworkStateEvents().removeObserver(networkStateObserver);
        gsmStateProvider.getGsmStateEvents().removeObserver(gsmStateObserver);
        eventManager.unsubscribe(softphoneEventListener);
        context.unregisterReceiver(missedCallsIntentReceiver);
        sipConnection.stop();
        sipConnection = null;
    }
}
