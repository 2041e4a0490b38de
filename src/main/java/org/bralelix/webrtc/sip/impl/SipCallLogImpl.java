/*
 * Presents a SipCall as a call history entry, reading every value except the two flags straight
 * from the wrapped call. The direction decides which of the call's addresses counts as caller and
 * which as callee. The remote party's user name and normalized number are derived from that
 * choice. The new and seen flags start from the call's state and afterwards change only through
 * their setters.
 */
package org.bralelix.webrtc.sip.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bralelix.webrtc.sip.CallDirection;
import org.bralelix.webrtc.sip.SipAddress;
import org.bralelix.webrtc.sip.SipCall;
import org.bralelix.webrtc.sip.SipCallLog;

import ru.bralelix.rtuclient.model.AndroidContactOperations;

public class SipCallLogImpl implements SipCallLog {
    private final SipCall mCall;
    private final SimpleDateFormat mDateFormat;
    private boolean mIsNewEntry;
    private boolean mIsSeen;

    public SipCallLogImpl(SipCall call) {
        mCall = call;
        // Day and month names come from the default locale, because no locale is passed.
        mDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
        // An incoming missed call starts as a new, unseen entry. Every other combination,
        // including an outgoing missed call, starts as seen and not new.
        if (call.isIncomingCall() && call.getStatus() == CallStatus.Missed) {
            mIsSeen = false;
            mIsNewEntry = true;
        } else {
            mIsSeen = true;
            mIsNewEntry = false;
        }

    }

    public SipAddress getFrom() {
        // Outgoing calls go from the local address to the remote one. Any other direction,
        // including none at all, is treated as incoming.
        return this.getDirection() == CallDirection.Outgoing ? this.mCall.getLocalAddress() : this.mCall.getRemoteAddress();
    }

    public SipAddress getTo() {
        return this.getDirection() == CallDirection.Outgoing ? this.mCall.getRemoteAddress() : this.mCall.getLocalAddress();
    }

    public CallDirection getDirection() {
        return this.mCall.getDirection();
    }

    public CallStatus getStatus() {
        return this.mCall.getStatus();
    }

    public boolean getTracked() {
        // Requires the call to have local parameters; remote parameters are not consulted.
        return this.mCall.getLocalCallParams().getTracked();
    }

    public String getStartDate() {
        return this.mDateFormat.format(new Date(this.mCall.getStartTimeStamp()));
    }

    public long getTimestamp() {
        return this.mCall.getStartTimeStamp();
    }

    public int getCallDuration() {
        return this.mCall.getDuration();
    }

    public String getCallId() {
        return this.mCall.getCallId();
    }

    public CallReason getReason() {
        return CallReason.None;
    }

    public boolean isNewEntry() {
        return this.mIsNewEntry;
    }

    public void setIsNewEntry(boolean isNewEntry) {
        this.mIsNewEntry = isNewEntry;
    }

    public boolean isSeen() {
        return this.mIsSeen;
    }

    public void setSeen(boolean isSeen) {
        this.mIsSeen = isSeen;
    }

    /**
     * For an incoming call the remote party is the caller from getFrom; otherwise it is the callee
     * from getTo. Returns an empty string if that address is missing, as with an incoming call
     * created from an empty number.
     */
    public String getRemoteClearUserName() {
        CallDirection direction = this.getDirection();
        String name = "";
        if (direction == CallDirection.Incoming) {
            if (this.getFrom() != null) {
                name = this.getFrom().getClearUserName();
            }
        } else if (this.getTo() != null) {
            name = this.getTo().getClearUserName();
        }
        return name;
    }

    /**
     * Normalization is left to the contacts helper, and its input may be the empty string from
     * getRemoteClearUserName.
     */
    public String getRemoteNormalizedNumber() {
        return AndroidContactOperations.normalizeNumber(this.getRemoteClearUserName());
    }

    public boolean isOutgoingCall() {
        return this.mCall.isOutgoingCall();
    }

    public boolean isIncomingCall() {
        return this.mCall.isIncomingCall();
    }

    public String toString() {
        return "SipCallLogImpl{mCall=" + this.mCall + ", mDateFormat=" + this.mDateFormat + ", mIsNewEntry=" + this.mIsNewEntry + ", mIsSeen=" + this.mIsSeen + '}';
    }
}
