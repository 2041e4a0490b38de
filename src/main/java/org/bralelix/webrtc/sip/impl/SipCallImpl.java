/*
 * Holds the mutable state of one call and derives its duration from connection timestamps. A new
 * call gets a random UUID as its id, status None and its creation time. startDurationTimer and
 * stopDurationTimer later bracket the connected period, and getDuration reads them until an
 * explicit duration is set. The copy constructor used for call logs freezes the duration by
 * storing the source's computed value. Camera state follows the video flag of the local parameters
 * each time they are set, and can change on its own afterwards.
 */
package org.bralelix.webrtc.sip.impl;

import java.util.UUID;

import org.bralelix.webrtc.sip.CallDirection;
import org.bralelix.webrtc.sip.SipAddress;
import org.bralelix.webrtc.sip.SipCall;
import org.bralelix.webrtc.sip.SipCallLog;
import org.bralelix.webrtc.sip.SipCallParams;
import org.bralelix.webrtc.sip.SipFactory;

public class SipCallImpl implements SipCall {
    private SipCallLog.CallStatus mCallStatus;
    private String mCallId;
    private SipAddress mRemoteAddress;
    private CallDirection mDirection;
    private SipCallParams mLocalCallParams;
    private boolean mCameraEnabled;
    private SipAddress mLocalAddress;
    private SipCallParams mRemoteCallParams;
    /**
     * The object's creation time, reported as the start timestamp and used by call logs as the
     * call date.
     */
    private long mTimeStamp;
    /**
     * 0 means the timer has not started. While it stays 0 and no explicit duration is set,
     * getDuration returns 0.
     */
    private long mStartConnectionTimeStamp;
    /**
     * 0 means not stopped yet, in which case getDuration measures up to the current time.
     */
    private long mEndTimeStamp;
    /**
     * Explicit duration in seconds; 0 means derive it from the timestamps.
     */
    private int mDuration;

    public SipCallImpl() {
        mTimeStamp = System.currentTimeMillis();
        mStartConnectionTimeStamp = 0L;
        mEndTimeStamp = 0L;
        mCallId = UUID.randomUUID().toString();
        mCallStatus = SipCallLog.CallStatus.None;
    }

    /**
     * Shares the source's address and parameter references but fixes the duration value. A source
     * connected for 7 s gives mDuration 7, so the copy keeps reporting 7, because its own
     * connection start stays 0 and later stops on the source do not affect it.
     */
    public SipCallImpl(SipCall src) {
        mCallId = src.getCallId();
        mRemoteAddress = src.getRemoteAddress();
        mDirection = src.getDirection();
        mLocalCallParams = src.getLocalCallParams();
        mCameraEnabled = src.cameraEnabled();
        mDuration = src.getDuration();
        mLocalAddress = src.getLocalAddress();
        mRemoteCallParams = src.getRemoteCallParams();
        mTimeStamp = src.getStartTimeStamp();
        mEndTimeStamp = src.getEndTimeStamp();
        mCallStatus = src.getStatus();
    }

    public void startDurationTimer() {
        mStartConnectionTimeStamp = System.currentTimeMillis();
    }

    public void stopDurationTimer() {
        mEndTimeStamp = System.currentTimeMillis();
    }

    public SipCallLog.CallStatus getStatus() {
        return this.mCallStatus;
    }

    public void setStatus(SipCallLog.CallStatus status) {
        this.mCallStatus = status;
    }

    public SipAddress getRemoteAddress() {
        return mRemoteAddress;
    }

    public void setRemoteAddress(SipAddress address) {
        mRemoteAddress = address;
    }

    public SipAddress getLocalAddress() {
        return mLocalAddress;
    }

    public void setLocalAddress(SipAddress localAddress) {
        mLocalAddress = localAddress;
    }

    public CallDirection getDirection() {
        return mDirection;
    }

    public void setDirection(CallDirection direction) {
        mDirection = direction;
    }

    /**
     * Builds a fresh log entry on each call, each one backed by its own copy of this call.
     */
    public SipCallLog getCallLog() {
        return makeCallLog();
    }

    private SipCallLog makeCallLog() {
        return SipFactory.createCallLog(this);
    }

    /**
     * Created lazily with the SipCallParamsImpl defaults, video off and tracked on, so callers
     * never get null. The same object is returned on later calls.
     */
    public SipCallParams getRemoteCallParams() {
        if (mRemoteCallParams == null)
            mRemoteCallParams = SipFactory.createCallParams();
        return mRemoteCallParams;
    }

    public void setRemoteCallParams(SipCallParams remoteCallParams) {
        mRemoteCallParams = remoteCallParams;
    }

    public SipCallParams getLocalCallParams() {
        return mLocalCallParams;
    }

    /**
     * The parameter must not be null: its video flag is read at once to reset the camera state,
     * which overrides any earlier enableCamera call.
     */
    public void setLocalCallParams(SipCallParams mLocalCallParams) {
        this.mLocalCallParams = mLocalCallParams;
        enableCamera(mLocalCallParams.getVideoEnabled());
    }

    /**
     * The copy has the same flags but is a separate object. Local parameters must have been set
     * first.
     */
    public SipCallParams getLocalParamsCopy() {
        return SipFactory.copyParams(mLocalCallParams);
    }

    public void enableCamera(boolean enable) {
        mCameraEnabled = enable;
    }

    public boolean cameraEnabled() {
        return mCameraEnabled;
    }

    /**
     * An explicit non-zero duration wins. Otherwise seconds between start and stop (or now, if not
     * yet stopped) are used, truncated, for example 2000 to 9500 ms gives 7. The result is 0 if
     * the timer never started.
     */
    public int getDuration() {
        if(mDuration != 0){
            return mDuration;
        }

        if (mStartConnectionTimeStamp == 0L) {
            return 0;
        } else {
            long end = mEndTimeStamp == 0L ? System.currentTimeMillis() : mEndTimeStamp;
            long delta = end - mStartConnectionTimeStamp;
            return (int) (delta / 1000L);
        }
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public long getStartTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public long getStartConnectionTimeStamp() {
        return mStartConnectionTimeStamp;
    }

    public long getEndTimeStamp() {
        return mEndTimeStamp;
    }

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String callId) {
        mCallId = callId;
    }

    public String getRemoteContact() {
        return mRemoteAddress.asString();
    }

    public void zoomVideo(float zoomFactor, float cx, float cy) {
    }

    /**
     * Both this check and isIncomingCall return false if no direction has been set.
     */
    public boolean isOutgoingCall() {
        return getDirection() == CallDirection.Outgoing;
    }

    public boolean isIncomingCall() {
        return getDirection() == CallDirection.Incoming;
    }

    public String toString() {
        return "SipCallImpl{mCallId='" + this.mCallId + '\'' + ", mRemoteAddress=" + this.mRemoteAddress + ", mDirection=" + this.mDirection + ", mLocalCallParams=" + this.mLocalCallParams + ", mCameraEnabled=" + this.mCameraEnabled + ", mDuration=" + this.mDuration + ", mLocalAddress=" + this.mLocalAddress + ", mRemoteCallParams=" + this.mRemoteCallParams + ", mTimeStamp=" + this.mTimeStamp + ", mEndTimeStamp=" + this.mEndTimeStamp + '}';
    }
}
