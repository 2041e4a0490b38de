/*
 * Declares the state of one call: local and remote addresses and parameters, direction, status,
 * camera flag, identifier and timing. Timing has a creation time, a connection start set by
 * startDurationTimer and an end set by stopDurationTimer; in SipCallImpl, getDuration derives
 * seconds from these unless a duration has been set. getCallLog turns the call into a history
 * entry.
 */
package org.bralelix.webrtc.sip;

public interface SipCall {

    void setStatus(SipCallLog.CallStatus status);

    SipCallLog.CallStatus getStatus();

    SipAddress getRemoteAddress();

    void setRemoteAddress(SipAddress address);

    SipAddress getLocalAddress();

    void setLocalAddress(SipAddress address);

    CallDirection getDirection();

    void setDirection(CallDirection direction);

    SipCallLog getCallLog();

    SipCallParams getRemoteCallParams();

    void setRemoteCallParams(SipCallParams params);

    SipCallParams getLocalCallParams();

    void setLocalCallParams(SipCallParams params);

    void enableCamera(boolean enable);

    boolean cameraEnabled();

    int getDuration();

    void setDuration(int duration);

    long getStartTimeStamp();

    long getStartConnectionTimeStamp();

    long getEndTimeStamp();

    void startDurationTimer();

    void stopDurationTimer();

    String getCallId();

    void setCallId(String callId);

    String getRemoteContact();

    void zoomVideo(float x, float y, float ratio);

    SipCallParams getLocalParamsCopy();

    boolean isOutgoingCall();

    boolean isIncomingCall();
}
