/*
 * Runs one SIP call whose media goes through WebRTC and whose signalling goes through LibreNative,
 * for both outgoing and incoming calls. The WebrtcClient produces the local SDP asynchronously
 * through its listener into mLocalSdp, so sendInvite() and doAcceptCall() re-post themselves every
 * 100 ms on the UI thread until it is set. The native stack reports back through the on* callbacks
 * (incoming invite, ringing, answer, end, cancel), which move the call through State. Every state
 * change goes through sendCallState(), which raises EVENT_NEW_CALL_STATE tagged with mUidTag and
 * tells CallManager. terminate() is the single place that ends the call, writes the call log and
 * wakes a second call linked through mOtherActiveCall.
 */
package ru.bralelix.rtuclient.core.misc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bralelix.awebrtc.SdpManager;
import org.bralelix.awebrtc.WebrtcClient;
import org.bralelix.awebrtc.WebrtcClientListener;
import org.bralelix.libre.LibreNative;
import org.bralelix.webrtc.sip.SipAddress;
import org.bralelix.webrtc.sip.SipCall;
import org.bralelix.webrtc.sip.SipCallLog;
import org.bralelix.webrtc.sip.SipCallParams;
import org.bralelix.webrtc.sip.SipFactory;
import org.webrtc.SurfaceViewRenderer;

import ru.bralelix.rtuclient.MissedCallsNotificationWorker;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.MainThreadRunnable;
import ru.bralelix.rtuclient.core.R;
import ru.bralelix.rtuclient.core.SipConnection;
import ru.bralelix.rtuclient.core.audio.AudioController;
import ru.bralelix.rtuclient.core.client.EventManager;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.SipAccount;
import ru.bralelix.rtuclient.vendor.VendorConfig;

public class RtuClientCall extends MainThreadRunnable {
    private static final String LIBRE_TAG = "libre";
    /**
     * Used by startWaitForInviteTimer(): an incoming call with no INVITE within 7 s is marked
     * Missed and ended with an error.
     */
    private static final long INVITE_WAIT_TIME = 7000; // ms
    /**
     * 7000 * 3 + 12000 = 33000 ms, so an outgoing call gets 33 s to be answered; the same timeout
     * is re-armed after a reconnect in updateCall().
     */
    private static final long ANSWER_WAIT_TIME = INVITE_WAIT_TIME * 3 + 12000; // ms
    public static final long CALL_FINISH_CLOSE_ACTIVITY_TIME = 1500; // ms

    private final Context mContext;
    private final CallManager mCallManager;
    private final EventManager eventManager;
    private final SipConnection sipConnection;
    private final AudioController mAudioController;
    private final boolean isDebug;
    private final SipAccount mSipAccount;
    private final WebrtcClient mWebrtcClient;
    private final DtmfProcessor mDtmfProcessor;

    private final boolean mIsTracked;
    private boolean mVideoEnabled;
    private boolean mConnected;
    private boolean mIsActive;
    /**
     * Random per-call key put into every raised event as EXTRA_CALL_UID_TAG and handed to the call
     * activity, so listeners can tell concurrent calls apart.
     */
    private final String mUidTag;
    private final UpdateTimer mUpdateTimer;

    private SipCall mSipCall;
    private State mState;

    /**
     * -1 means no id chosen yet; getIdForNotification() picks one on first use and keeps it for
     * the life of the call.
     */
    private int notificationId;
    private boolean mAnswerReceived = false;
    private boolean mRinging = false;
    /**
     * Link to the other live call, set both ways in onIncomingInvite(); acceptCall() pauses it and
     * terminate() resumes it and clears its back-link.
     */
    private RtuClientCall mOtherActiveCall = null;
    /**
     * Shared by the invite and answer timers, so only the most recently armed one is tracked; each
     * timeout task resets it to null after it runs.
     */
    private Runnable pendingTimeoutTask;
    private String mReferCallId;
    private String mRemoteSdp;
    private String mLocalSdp;
    private boolean mInviteReceived;
    private boolean mInviteSent;
    private boolean mReferSent;
    private boolean mAnswered;
    private boolean mEndWithError;
    /**
     * Set while a third party is being added by DTMF; makes resumeCall() take the DTMF path
     * instead of a SIP resume.
     */
    private Boolean isOnConference = false;

    public enum State {
        None("None"),
        OutgoingAudio("OutgoingAudio"),
        OutgoingVideo("OutgoingVideo"),
        Incoming("Incoming"),
        /**
         * Carries the same text as Incoming, so receivers of EXTRA_CALL_STATE cannot tell them
         * apart; only getState() shows the difference.
         */
        IncomingWithExist("Incoming"),
        Ringing("Ringing"),
        Connected("Connected"),
        StreamsRunning("StreamsRunning"),
        Paused("Paused"),
        PausedByRemote("PausedByRemote"),
        Audio("Audio"),
        Video("Video"),
        End("End");
        private final String name;

        State(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public RtuClientCall(Context context, CallManager callManager, EventManager eventManager,
                         SipConnection sipConnection, AudioController audioController, boolean isDebug) {
        super(context);
        mContext = context;
        mCallManager = callManager;
        this.eventManager = eventManager;
        this.sipConnection = sipConnection;
        mAudioController = audioController;
        this.isDebug = isDebug;
        // May be null; only startOutgoingCall() checks it, every other method assumes an account.
        mSipAccount = sipConnection.getSipAccount();
        // webrtcClientListener is a field initializer, and those run before the constructor body,
        // so it is already set when passed here.
        mWebrtcClient = new WebrtcClient(context, webrtcClientListener);
        mDtmfProcessor = new DtmfProcessor(new DtmfProcessor.DtmfHandler(this));
        mState = State.None;
        mIsTracked = true;
        mVideoEnabled = false;
        mConnected = false;
        mIsActive = false;
        mUidTag = UUID.randomUUID().toString();
        mUpdateTimer = new UpdateTimer(context);
        notificationId = -1;
    }

    private void startSipConnection() {
        sipConnection.initBeforeCall();
        sipConnection.startLibre();
    }

    /**
     * Returns false with no state changed when the account or target address is missing; otherwise
     * the call is created, shown and left waiting for an answer.
     */
    public boolean startOutgoingCall(String number, boolean tracked, boolean videoEnabled) {
        if (mSipAccount == null) {
            RtuLog.i(LIBRE_TAG, "[RtuClientCall] startOutgoingCall(): sip account unavailable, not registered yet?");
            Utils.showToast(mContext, R.string.cannot_send_new_call);
            return false;
        }

        final SipAddress to = SipFactory.createAddress(sipConnection.getSipAccount().getWebrtcToSipAddr(),
                String.valueOf(sipConnection.getSipAccount().getWebrtcToSipPort()),
                number.replaceAll("[^+*#0-9]", ""));

        if (to == null) {
            RtuLog.i(LIBRE_TAG, "[RtuClientCall] startOutgoingCall(): sip account unavailable, not registered yet?");
            Utils.showToast(mContext, R.string.cannot_send_new_call);
            return false;
        }

        // Video is used only when the caller asks for it and CallManager reports video available.
        setVideoEnable(videoEnabled && mCallManager.videoAvailable());
        final SipCallParams callParams = SipFactory.createCallParams(isVideoEnabled(), tracked);
        final SipAddress from = SipFactory.createAddress(mSipAccount.getUri());
        mSipCall = SipFactory.createOutgoingCall(from, to, callParams);
        showCallActivity();
        mIsActive = true;
        if (isVideoEnabled()) sendCallState(State.OutgoingVideo);
        else sendCallState(State.OutgoingAudio);

        // Starts local SDP generation; the INVITE itself goes out later through sendInvite(),
        // which waits for mLocalSdp.
        mWebrtcClient.init(isVideoEnabled(), this.isDebug);
        mWebrtcClient.setupOutgoingCall();
        startSipConnection();
        mAudioController.onStartCall(videoEnabled);
        // Cleared before the timer is armed, so the timeout acts unless onAnswer() or onEnded()
        // sets it first.
        mAnswerReceived = false;
        startWaitForAnswerTimer();
        return true;
    }

    public void startIncomingCall(String contact, String referCallId) {
        // mVideoEnabled is still its constructor value here; video is decided again from the offer
        // in onIncomingInvite() and from the user's choice in doAcceptCall().
        final SipCallParams callParams = SipFactory.createCallParams(isVideoEnabled(), true);
        final SipAddress from = SipFactory.createAddress(mSipAccount.getUri());
        mSipCall = SipFactory.createIncomingCall(from, contact, callParams);
        this.mReferCallId = referCallId;
        // The refer call id serves as the call id until onUpdateWithCallid() replaces it.
        setCallId(referCallId);
        startSipConnection();
        startWaitForInviteTimer();
    }

    private void startWaitForAnswerTimer() {
        // A ringing outgoing call is declined (status Aborted, no error flag); one that never rang
        // ends through terminate(true).
        pendingTimeoutTask = () -> {
            if (!mAnswerReceived) {
                RtuLog.i(LIBRE_TAG, "[RtuClientCall] startWaitForAnswerTimer timeout");
                if (mRinging) decline();
                else terminate(true);
            }
            pendingTimeoutTask = null;
        };
        runOnUiThread(pendingTimeoutTask, ANSWER_WAIT_TIME);
    }

    private void startWaitForInviteTimer() {
        pendingTimeoutTask = () -> {
            if (!mInviteReceived) {
                mSipCall.setStatus(SipCallLog.CallStatus.Missed);
                terminate(true);
            }
            pendingTimeoutTask = null;
        };
        runOnUiThread(pendingTimeoutTask, INVITE_WAIT_TIME);
    }

    public void transferCallToTerminal(final String terminal) {
        // Runs off the UI thread because of the sleep. The tones "*#<sipId>*<terminal>#" are
        // queued first (200 ms each), and decline() follows on the UI thread once they are out.
        new Thread(() -> {
            try {
                final String code = "*#" + mSipAccount.getSipId() + "*" + terminal + "#";
                sendDtmf(code);
                // For sip id "12" and terminal "305" the code is "*#12*305#", 9 characters, so the
                // thread sleeps 200 * 10 = 2000 ms before declining.
                Thread.sleep(200L * (code.length() + 1));
                runOnUiThread(this::decline);
            } catch (InterruptedException e) {
            }
        }).start();
    }

    public void sendInvite(boolean enableVideo) {
        RtuLog.i(LIBRE_TAG, "RtuClientCall.sendInvite() mInviteSent: " + mInviteSent + " in state: " + mState);

        // Parsed as (!mInviteSent && !isEnded()) || enableVideo, so the resume path (enableVideo
        // true) always sends, even after an INVITE went out.
        if (!mInviteSent && !isEnded() || enableVideo) {
            // Re-posts itself every 100 ms with no retry limit until the WebRTC listener delivers
            // the local SDP.
            if (TextUtils.isEmpty(mLocalSdp)) {
                runOnUiThread(() -> {
                    RtuLog.i(LIBRE_TAG, "RtuClientCall postpone sendInvite()");
                    sendInvite(enableVideo);
                }, 100);
                return;
            }

            // Resume path used by resumeCall(): mLocalSdp already carries a=sendrecv, and the
            // streams-running event moves state back to Audio or Video right away.
            if (enableVideo) {
                LibreNative.sendResume(mSipAccount.getAccountHash(), mSipCall.getCallId(), mLocalSdp);
                didStreamsRunning(true);
            } else {
                LibreNative.sendInvite(mSipAccount.getAccountHash(),
                        mSipCall.getRemoteAddress().getClearUserName(),
                        mSipCall.getCallId(),
                        mLocalSdp);
            }

            mInviteSent = true;
        }
    }

    public void sendReferOnIncoming() {
        // Guard so the REFER for mReferCallId is sent at most once per call.
        if (mReferSent) return;
        mReferSent = true;
        LibreNative.sendReferForAccount(mSipAccount.getAccountHash(), mReferCallId);
    }

    public void acceptAudio() {
        acceptCall(false);
    }

    public void acceptVideo() {
        acceptCall(true);
    }

    private void acceptCall(boolean videoCall) {
        // The other call is put on hold before this one's media starts, so only one call is
        // active.
        if (mOtherActiveCall != null) mOtherActiveCall.pauseCall();
        // Video is used only if the INVITE offered video (set in onIncomingInvite()) and the user
        // picked the video answer.
        final boolean videoEnabled = isVideoEnabled() && videoCall;
        mWebrtcClient.init(videoEnabled, isDebug);
        // Feeds the remote offer from the INVITE so WebRTC produces the answer SDP that
        // doAcceptCall() waits for.
        mWebrtcClient.setupIncomingCall(mRemoteSdp, videoEnabled);
        doAcceptCall(videoCall, 0);
    }

    private void doAcceptCall(boolean videoCall, int attempt) {
        RtuLog.i(LIBRE_TAG, "RtuClientCall.doAcceptCall() ");
        // Stops retries once the call has ended or was already accepted.
        if (isEnded() || mConnected) return;

        if (!TextUtils.isEmpty(mLocalSdp)) {
            mAudioController.stopRinging();
            mAudioController.onStartCall(videoCall);
            setVideoEnable(videoCall && mCallManager.videoAvailable());
            final SipCallParams callParams = SipFactory.createCallParams(isVideoEnabled(), true);
            mSipCall.setLocalCallParams(callParams);
            LibreNative.acceptCall(mSipAccount.getAccountHash(), mSipCall.getCallId(), mLocalSdp);
            didConnected();
            didStreamsRunning(true);
            mAnswered = true;
        } else {
            RtuLog.i(LIBRE_TAG, "RtuClientCall.doAcceptCall(), local sdp not ready: " + mLocalSdp);

            // Attempts 0 to 15 re-post after 100 ms, so the call is declined at attempt 16, about
            // 1.6 s after the first try.
            if (attempt > 15) {
                RtuLog.i(LIBRE_TAG, "RtuClientCall.doAcceptCall(), cant get local sdp after " + attempt + " retries...");
                decline();
                return;
            }
            runOnUiThread(() -> doAcceptCall(videoCall, attempt + 1), 100);
        }
    }

    /**
     * Maps the hang-up to a call log status: answered calls are Success, unanswered incoming ones
     * are Declined, unanswered outgoing ones are Aborted.
     */
    public void decline() {
        RtuLog.i(LIBRE_TAG, "[RtuClientCall] decline() ");
        if (isEnded()) return;

        if (mSipCall.isIncomingCall()) {
            // An answered incoming call is ended like any live call; an unanswered one is rejected
            // and its ringtone stopped.
            if (isAnswered()) {
                LibreNative.declineCall(mSipAccount.getAccountHash(), mSipCall.getCallId());
                mSipCall.setStatus(SipCallLog.CallStatus.Success);
            } else {
                stopRinging();
                LibreNative.rejectIncomingCall(mSipAccount.getAccountHash(), mSipCall.getCallId());
                mSipCall.setStatus(SipCallLog.CallStatus.Declined);
            }
        } else {
            LibreNative.declineCall(mSipAccount.getAccountHash(), mSipCall.getCallId());
            if (isAnswered()) mSipCall.setStatus(SipCallLog.CallStatus.Success);
            else mSipCall.setStatus(SipCallLog.CallStatus.Aborted);
        }

        terminate(false);
    }

    /**
     * Single exit point for the call; the isEnded() check makes repeat calls return at once, since
     * State.End is set further down.
     */
    public void terminate(boolean endWithError) {

        RtuLog.i(LIBRE_TAG, "[RtuClientCall] terminate() ");
        if (isEnded()) return;

        if (!mSipCall.isIncomingCall()) {
            if (!mAnswerReceived) quit(null);
        }

        mEndWithError = endWithError;
        mConnected = false;
        mIsActive = false;
        mSipCall.stopDurationTimer();
        // An incoming call whose INVITE never arrived is left out of the call log.
        if (!mSipCall.isIncomingCall() || (mSipCall.isIncomingCall() && mInviteReceived))
            mCallManager.callLogUpdated(mSipCall.getCallLog());
        mCallManager.terminateCall(this);
        mWebrtcClient.close();
        sendCallState(State.End);
        stopDurationTimer();

        // Brings back a call this one had put on hold, and clears that call's link so its own
        // later terminate() does not touch this one.
        if (mOtherActiveCall != null) {
            if (mOtherActiveCall.isPaused()) mOtherActiveCall.resumeCall();
            mOtherActiveCall.clearOtherCall();
        }

        // This call's own link is not cleared, so the flag tells the audio controller whether
        // another call remains.
        mAudioController.onTerminateCall(mOtherActiveCall != null);

        // Missed is set only by the invite timeout and by onCancelled(), which then triggers a
        // missed-calls notification refresh.
        if (mSipCall.getCallLog().getStatus() == SipCallLog.CallStatus.Missed) {
            MissedCallsNotificationWorker.requestMissedCalls(mContext, true);
        }
    }


    private void setOtherCall(RtuClientCall otherCall) {
        mOtherActiveCall = otherCall;
    }

    private void clearOtherCall() {
        mOtherActiveCall = null;
    }

    /**
     * Starts both the SipCall's duration and the per-second UI timer that raises
     * UPDATE_EVENT_CALL.
     */
    private void didConnected() {
        RtuLog.i("RtuClientCall.didConnected()");
        mConnected = true;
        mSipCall.startDurationTimer();
        startDurationTimer();
        sendCallState(State.Connected);
    }

    /**
     * With fireStateEvent false (early media in onRinging()) this only logs the negotiated video
     * flags.
     */
    private void didStreamsRunning(boolean fireStateEvent) {
        final SipCallParams localCallParams = mSipCall.getLocalParamsCopy();
        final SipCallParams remoteCallParams = mSipCall.getRemoteCallParams();

        RtuLog.i("RtuClientCall.didStreamsRunning()" +
                " local video: " + localCallParams.getVideoEnabled() +
                ", remote video: " + remoteCallParams.getVideoEnabled()
        );

        if (fireStateEvent) {
            RtuLog.i("RAISE_EVENT", " SoftphoneManager -> EVENT_CALL_STREAMS_RUNNING");
            eventManager.raiseNewEvent(Constants.EVENT_CALL_STREAMS_RUNNING,
                    new Intent().putExtra("EXTRA_CALL_UID_TAG", mUidTag));
            // Video state needs video on both sides and from CallManager; otherwise the call
            // reports Audio.
            if (isVideo()) sendCallState(State.Video);
            else sendCallState(State.Audio);
        }
    }

    /**
     * Raises EVENT_CALL_LOST_CONNECTION, holds the call, then restarts the native stack with a
     * freshly resolved IP on a worker thread. A failed lookup declines the call.
     */
    public void updateCall() {
        RtuLog.i("RtuClientCall.updateCall()");
        eventManager.raiseNewEvent(Constants.EVENT_CALL_LOST_CONNECTION, new Intent().putExtra("EXTRA_CALL_UID_TAG", mUidTag));
        pauseCall();

        // Resolves the SIP gateway host again off the UI thread; an empty result is treated like
        // an unknown host and the call is declined.
        final Thread restartThread = new Thread(() -> {
            try {
                final String ip = Utils.resolveIp(mSipAccount.getWebrtcToSipAddr());
                if (TextUtils.isEmpty(ip)) throw new UnknownHostException(mSipAccount.getWebrtcToSipAddr());

                RtuLog.i(LIBRE_TAG, "RtuClientCall restart libre with ip=" + ip);

                LibreNative.restart(ip);
            } catch (UnknownHostException e) {
                RtuLog.i(LIBRE_TAG, "RtuClientCall cant restart libre with address " + mSipAccount.getWebrtcToSipAddr() + ",  exception = " + e);
                decline();
            }
        });

        // The restart thread is started 500 ms after this method is called and joined on a
        // separate waiting thread; the call is resumed on the UI thread once the restart is done.
        runOnUiThread(() -> new Thread(() -> {
            RtuLog.i(LIBRE_TAG, "RtuClientCall wait libre restarted");
            restartThread.start();
            try {
                restartThread.join();
            } catch (InterruptedException e) {
                RtuLog.i(LIBRE_TAG, "RtuClientCall::updateCall cant update ip = " + e);
                decline();
            }
            // decline() on either worker thread may already have ended the call, so nothing is
            // resumed then.
            runOnUiThread(() -> {
                if (isEnded()) return;

                RtuLog.i(LIBRE_TAG, "RtuClientCall.updateCall resume");
                resumeCall();
                // resumeCall() cleared mAnswerReceived, so if no answer to the resume arrives
                // within 33 s the call is ended.
                startWaitForAnswerTimer();
            });
        }).start(), 500);
    }

    public void pauseCall() {
        RtuLog.i("RtuClientCall.pauseCall()");
        // Holding is only allowed from Audio or Video; any other state, including Paused, returns
        // here.
        if (!mState.equals(State.Audio) && !mState.equals(State.Video)) return;

        if (mState.equals(State.Paused)) return;

        sendCallState(State.Paused);
        eventManager.raiseNewEvent(Constants.EVENT_UPDATE_CALL_CONTROLS,
                new Intent().putExtra("EXTRA_CALL_UID_TAG", mUidTag));
        // The hold request is the local SDP with its direction set to a=inactive.
        final String pausedSdp = prepareRequestSdpForHoldFromLocalSdp();
        LibreNative.sendHold(mSipAccount.getAccountHash(), mSipCall.getCallId(), pausedSdp);
    }

    public void resumeCall() {
        RtuLog.i("RtuClientCall.resumeCall()");
        if (!isPaused()) return;

        // During a DTMF conference no SIP hold was sent, so resuming only sends "*#" and restores
        // the local state without a re-INVITE.
        if (isOnConference) {
            resumeFirstCallAfterConferenceComplete();
            isOnConference = false;
            simulateResumeCall();
            return;
        }

        // Overwrites mLocalSdp with the sendrecv version; later hold SDPs are built from it, which
        // works because the direction attributes are stripped first.
        mLocalSdp = prepareRequestSdpForResumeFromLocalSdp();
        // Lets onAnswer() handle the answer to this re-INVITE, since it ignores answers once the
        // flag is set.
        mAnswerReceived = false;
        sendInvite(true);
    }

    public void sendDtmf(char number) {
        sendDtmf(Character.toString(number));
    }

    public void sendDtmf(String dtmf) {
        // Tones are sent only after the call was answered.
        if (!isAnswered() || mSipCall == null) return;
        mDtmfProcessor.sendDtmf(dtmf);
    }


    public void transferUnattendToPhone(String phone) {
        LibreNative.transferUnattendCall(mSipAccount.getAccountHash(), mSipCall.getCallId(),
                mSipCall.getRemoteAddress().getClearUserName(), phone);
    }

    /**
     * Dials the extra party with "*#<phone>#" and marks this call Paused locally without sending a
     * SIP hold.
     */
    public void addContactWithPhoneToCall(String phone) {
        sendDtmf("*#" + phone + "#");
        isOnConference = true;
        simulatePauseCall();
    }

    private void resumeFirstCallAfterConferenceComplete() {
        sendDtmf("*#");
    }

    private void simulatePauseCall() {
        sendCallState(State.Paused);
        eventManager.raiseNewEvent(Constants.EVENT_UPDATE_CALL_CONTROLS,
                new Intent().putExtra("EXTRA_CALL_UID_TAG", mUidTag));
    }

    private void simulateResumeCall() {
        if (isVideo()) sendCallState(State.Video);
        else sendCallState(State.Audio);
        eventManager.raiseNewEvent(Constants.EVENT_UPDATE_CALL_CONTROLS,
                new Intent().putExtra("EXTRA_CALL_UID_TAG", mUidTag));
    }

    public void enableVideoStream(boolean enable) {
        mWebrtcClient.enableLocalVideoStream(enable);
        mSipCall.enableCamera(enable);
    }


    public void onUpdateWithCallid(String callId) {
        setCallId(callId);
    }

    /**
     * Cancels the invite timeout, links a concurrent call both ways, derives video from the offer,
     * starts ringing and reports progress to the native stack.
     */
    public void onIncomingInvite(String sdp, String name, RtuClientCall otherCall) {
        if (pendingTimeoutTask != null) {
            quit(pendingTimeoutTask);
        }

        mRemoteSdp = sdp;
        mOtherActiveCall = otherCall;
        if (mOtherActiveCall != null) mOtherActiveCall.setOtherCall(this);
        mInviteReceived = true;

        // Any offer containing an "m=video" line counts as a video offer.
        final boolean isVideo = isVideoSdp(mRemoteSdp);

        setVideoEnable(isVideo);

        mSipCall.setRemoteCallParams(SipFactory.createCallParams(isVideo, true));
        mIsActive = true;

        if (mOtherActiveCall == null) {
            sendCallState(State.Incoming);
        } else {
            sendCallState(State.IncomingWithExist);
        }

        // A display name from the INVITE replaces the one on the remote address only when it is
        // non-empty.
        if (!name.isEmpty()) {
            mSipCall.getRemoteAddress().setDisplayName(name);
        }

        final String numberAddress = getRemoteAddress().getClearUserName();

        mAudioController.startRinging(numberAddress, mOtherActiveCall != null);

        LibreNative.progressCall(mSipAccount.getAccountHash(), mSipCall.getCallId());
    }

    public void onRinging(String sdp) {
        mRinging = true;
        // Set directly rather than via sendCallState(), so only UPDATE_EVENT_CALL is raised here,
        // not EVENT_NEW_CALL_STATE.
        mState = State.Ringing;

        // An SDP in the ringing response is early media: it is applied to WebRTC right away,
        // before the call is answered.
        if (!sdp.isEmpty()) {
            mRemoteSdp = sdp;
            mWebrtcClient.setAnswerRemoteSdp(sdp);
            didStreamsRunning(false);
        }

        eventManager.raiseNewEvent(Constants.UPDATE_EVENT_CALL,
                new Intent().putExtra("EXTRA_CALL_UID_TAG", mUidTag)
                        .putExtra("EXTRA_CALL_STATE", mState.toString())
                        .putExtra("EXTRA_CALL_NOTIFICATION_ID", getIdForNotification()));
    }

    public void onAnswer(String sdp) {
        RtuLog.i(LIBRE_TAG, "RtuClientCall.onAnswer()");
        // Only the first answer per offer is handled; resumeCall() clears the flag to accept the
        // next one.
        if (mAnswerReceived) return;

        if (pendingTimeoutTask != null) {
            quit(pendingTimeoutTask);
        }

        mAnswerReceived = true;
        mAnswered = true;
        final SipCallParams callParams = SipFactory.createCallParams(isVideoSdp(sdp), mSipCall.getLocalCallParams().getTracked());
        mSipCall.setRemoteCallParams(callParams);
        // The remote SDP is applied only if none was set (for example by early media), and never
        // while paused.
        if ((mRemoteSdp == null || mRemoteSdp.isEmpty()) && !sdp.isEmpty() && !isPaused()) {
            mRemoteSdp = sdp;
            mWebrtcClient.setAnswerRemoteSdp(sdp);
        }

        // The answer to a hold request arrives while the state is Paused, so it only updates the
        // remote parameters.
        if (!isPaused()) {
            didConnected();
            didStreamsRunning(true);
        }
    }

    public void onEnded() {
        RtuLog.i(LIBRE_TAG, "RtuClientCall.onCallEnded()");
        // Setting this makes a pending answer timeout do nothing.
        mAnswerReceived = true;
        if (mAnswered) mSipCall.setStatus(SipCallLog.CallStatus.Success);
        else {
            stopRinging();
            mSipCall.setStatus(SipCallLog.CallStatus.Aborted);
        }
        terminate(false);
    }

    /**
     * The caller hung up before the call was answered, so it is logged as Missed.
     */
    public void onCancelled() {
        RtuLog.i(LIBRE_TAG, "RtuClientCall.sendCallState()" + ", onCancelled");
        mSipCall.setStatus(SipCallLog.CallStatus.Missed);
        stopRinging();
        terminate(false);
    }

    public void onResume() {
        didStreamsRunning(true);
    }

    public void onDeclineInternal() {
        decline();
    }

    public void onReInvite(String sdp, boolean hold) {

    }

    /**
     * Chooses the notification id lazily on first use and keeps it for the rest of the call.
     */
    private int getIdForNotification() {
        if (notificationId == -1) {
            final Date date = new Date();
            final Random generator = new Random(date.getTime());
            final int fromId = 1000;
            final int toId = 9999;
            // nextInt(9999 - 1000 - 1) returns 0..8997, so ids fall in 1000..9997.
            int id = fromId + generator.nextInt(toId - fromId - 1);
            notificationId = id;
        }
        return notificationId;
    }

    /**
     * Records the new state, raises EVENT_NEW_CALL_STATE and then notifies CallManager, in that
     * order.
     */
    private void sendCallState(State state) {
        RtuLog.i(LIBRE_TAG, "RtuClientCall.sendCallState()" + ", state = " + state);
        mState = state;
        RtuLog.i("RAISE_EVENT", " CallManager -> EVENT_NEW_CALL_STATE");

        final int idForNotification = getIdForNotification();
        // EVENT_NEW_CALL_STATE carries every state change, together with the same notification id
        // each time.
        eventManager.raiseNewEvent(Constants.EVENT_NEW_CALL_STATE, new Intent().putExtra("EXTRA_CALL_UID_TAG", mUidTag)
                .putExtra("EXTRA_CALL_STATE", state.toString())
                .putExtra("EXTRA_CALL_NOTIFICATION_ID", idForNotification));

        mCallManager.callUpdated(this);
    }

    private void showCallActivity() {
        VendorConfig.getInstance(mContext).getApplicationConfig().showCallActivity(mContext, mUidTag);
    }

    /**
     * Sent once a second by UpdateTimer and once with 0 when the call ends.
     */
    private void updateDurationInfo(int durationSec) {
        eventManager.raiseNewEvent(Constants.UPDATE_EVENT_CALL, new Intent().putExtra("EXTRA_CALL_UID_TAG", mUidTag)
                .putExtra("EXTRA_UPDATE_CALL_DURATION", durationSec)
                .putExtra("EXTRA_CALL_STATE", mState.toString())
                .putExtra("EXTRA_CALL_NOTIFICATION_ID", getIdForNotification()));
    }

    private void startDurationTimer() {
        mUpdateTimer.startTimer();
    }

    /**
     * Sends a final update with duration 0 after the ticks stop.
     */
    private void stopDurationTimer() {
        mUpdateTimer.stopTimer();
        updateDurationInfo(0);
    }

    /**
     * Posts a tick every second on the main looper; each tick raises the elapsed seconds since
     * startTimer() and schedules the next one.
     */
    private class UpdateTimer {
        private final Handler mHandler;
        private boolean mStarted = false;
        private long startTime;
        private Runnable pendingTickTask = null;

        private UpdateTimer(Context context) {
            mHandler = new Handler(context.getMainLooper());
        }

        private void startTimer() {
            // A running timer is not restarted, so repeated didConnected() calls keep the first
            // start time.
            if (!mStarted) {
                stopTimer();
                mStarted = true;
                startTime = System.currentTimeMillis();
                startTimerLoop();
            }
        }

        private void startTimerLoop() {
            if (pendingTickTask != null) {
                mHandler.removeCallbacks(pendingTickTask);
                pendingTickTask = null;
            }
            pendingTickTask = () -> {
                final long currentTimeMillis = System.currentTimeMillis();
                // Whole seconds since start, e.g. 2500 ms gives 2; reading from startTime keeps
                // the count right even if ticks drift.
                final long callDuration = (currentTimeMillis - startTime) / 1000;
                updateDurationInfo((int) callDuration);
                // Re-posts itself, so the loop runs until stopTimer() removes the pending tick.
                startTimerLoop();
            };

            mHandler.postDelayed(pendingTickTask, 1000);
        }

        private void stopTimer() {
            mStarted = false;
            if (pendingTickTask != null) {
                mHandler.removeCallbacks(pendingTickTask);
                pendingTickTask = null;
            }
        }

    }

    public boolean isIncoming() {
        return mSipCall.isIncomingCall();
    }

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    private void setVideoEnable(boolean isVideoEnabled) {
        mVideoEnabled = isVideoEnabled;
    }

    public String getCallId() {
        if (mSipCall == null) return "";
        return mSipCall.getCallLog().getCallId();
    }

    public void setCallId(String mCallId) {
        mSipCall.setCallId(mCallId);
    }

    /**
     * Name lookup order is phone contacts, then the SIP display name, then the bare number; an
     * empty number gives "".
     */
    public String getContactDisplayName() {
        final String number = getRemoteNumber();
        if (TextUtils.isEmpty(number)) return "";

        // even if address comes without display name, it can be mapped to
        // the contact display name in the database
        String usernameFromContact = AndroidContactOperations.findDisplayNameForContactByNumber(mContext, number);
        if (!TextUtils.isEmpty(usernameFromContact)) return usernameFromContact;
        final String usernameFromSip = getRemoteDisplayName();
        if (!TextUtils.isEmpty(usernameFromSip)) return usernameFromSip;
        return number;
    }

    public SipCall getSipCall() {
        return mSipCall;
    }

    public SipAccount getSipAccount() {
        return mSipAccount;
    }

    public WebrtcClient getWebRTCClient() {
        return mWebrtcClient;
    }

    public State getState() {
        return mState;
    }

    public String getRemoteNumber() {
        return mSipCall.getRemoteAddress().getClearUserName();
    }

    public String getRemoteDisplayName() {
        return mSipCall.getRemoteAddress().getDisplayName();
    }

    public SipAddress getRemoteAddress() {
        return mSipCall.getRemoteAddress();
    }

    /**
     * Covers both local hold and hold by the remote side.
     */
    public boolean isPaused() {
        return ((mState == State.Paused) || (mState == State.PausedByRemote));
    }

    private boolean isEnded() {
        return mState == State.End;
    }

    /**
     * Video needs video in the local params, in the remote params and from CallManager.
     */
    public boolean isVideo() {
        return isVideoOnLocalSide() && isVideoOnRemoteSide() && mCallManager.videoAvailable();
    }

    private boolean isVideoOnLocalSide() {
        return mSipCall.getLocalParamsCopy() != null && mSipCall.getLocalParamsCopy().getVideoEnabled();
    }

    public boolean isVideoOnRemoteSide() {
        return mSipCall.getRemoteCallParams() != null && mSipCall.getRemoteCallParams().getVideoEnabled();
    }

    public boolean isVideoStreamEnabled() {
        if (mSipCall == null) return false;
        return mSipCall.cameraEnabled();
    }

    public String getUidTag() {
        return mUidTag;
    }

    public boolean isInviteSent() {
        return mInviteSent;
    }

    private boolean isAnswered() {
        return mAnswered;
    }

    public boolean isRinging() {
        return mState == State.Ringing;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public boolean isEndWithError() {
        return mEndWithError;
    }

    public void bindVideoSurfaces(SurfaceViewRenderer localSurface, SurfaceViewRenderer remoteSurface) {
        mWebrtcClient.bindSurfaces(localSurface, remoteSurface);
    }

    public void releaseVideoSurfaces() {
        mWebrtcClient.releaseSurfaces();
    }

    public void muteStreams() {
        mWebrtcClient.muteStreams();
    }

    public void resumeStreams() {
        mWebrtcClient.resumeStreams();
    }

    public void stopRinging() {
        mAudioController.stopRinging();
    }

    public boolean isMicEnabled() {
        // Without a manager or SIP connection the microphone is reported as on.
        if (mCallManager == null || mCallManager.getSipConnection() == null) {
            return true;
        }
        boolean micEnabled = !mAudioController.getMicrophoneMute();
        RtuLog.d("RtuClientCall.isMicEnabled() returned - " + micEnabled);
        return micEnabled;
    }

    public void muteMic(boolean mute) {
        RtuLog.d("RtuClientCall.muteMic(" + mute + ")");

        mAudioController.setMicrophoneMute(mute);
    }

    public boolean isSpeakerEnabled() {
        return mAudioController.getSpeakerOn();
    }

    public void enableSpeaker(boolean enable) {
        RtuLog.d("[SPEAKER] RtuClientCall.enableSpeaker(" + enable + ") " + this);
        mAudioController.setSpeakerOn(enable);
    }

    private boolean isVideoSdp(String sdp) {
        return sdp.contains("m=video");
    }

    private String prepareRequestSdpForHoldFromLocalSdp() {
        if (mLocalSdp == null) return null;
        return prepareSdpForHoldResume(mLocalSdp, "a=inactive");
    }

    public String prepareResponseSdpForHoldFromLocalSdp() {
        if (mLocalSdp == null) return null;
        return prepareSdpForHoldResume(mLocalSdp, "a=recvonly");
    }

    private String prepareRequestSdpForResumeFromLocalSdp() {
        if (mLocalSdp == null) return null;
        return prepareSdpForHoldResume(mLocalSdp, "a=sendrecv");
    }

    public String prepareResponseSdpForResumeFromLocalSdp() {
        if (mLocalSdp == null) return null;
        return prepareSdpForHoldResume(mLocalSdp, "a=sendrecv");
    }

    /**
     * Removes the four direction attributes through SdpManager.removeStringContainSubstring,
     * appends the new one with CRLF, and strips NUL characters.
     */
    private String prepareSdpForHoldResume(String sdp, String newStreamDirection) {
        final List<String> streamDirections = Arrays.asList("a=sendonly", "a=sendrecv", "a=recvonly", "a=inactive");
        sdp = SdpManager.removeStringContainSubstring(sdp, streamDirections) + newStreamDirection + "\r\n";
        return sdp.replace("\0", "");
    }

    @Override
    public String toString() {
        return "RtuClientCall {" +
                ", mIsTracked=" + mIsTracked +
                ", mVideoEnabled=" + mVideoEnabled +
                ", mConnected=" + mConnected +
                ", mIsActive=" + mIsActive +
                '}';
    }

    /**
     * Bridges WebRTC events: the local SDP is stored for the send and accept retries, and a peer
     * connection error declines the call.
     */
    private final WebrtcClientListener webrtcClientListener = new WebrtcClientListener() {
        @Override
        public void onLocalSdp(String localSdp) {
            RtuLog.i(LIBRE_TAG, "[RtuClientCall] onLocalSdp() ");
            RtuLog.d(LIBRE_TAG, "sdp: " + localSdp);

            mLocalSdp = localSdp;
        }

        @Override
        public void onWebRtcPeerConnectionError(String error) {
            RtuLog.e("[RtuClientCall] decline call due to error in webrtc " + error);
            decline();
        }

    };

};
