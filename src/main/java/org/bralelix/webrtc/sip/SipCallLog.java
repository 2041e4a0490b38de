/*
 * Declares a read-mostly view of a call for call history, in which only the new-entry and seen
 * flags can be written. Two nested value classes, CallReason and CallStatus, act as hand-written
 * enumerations. Each constant adds itself to a shared static list while it is being constructed.
 * fromInt searches that list to map a stored integer back to its constant, and toInt and toString
 * give the integer and the label used for storage and display.
 */
package org.bralelix.webrtc.sip;

import java.util.Vector;

public interface SipCallLog {

    SipAddress getFrom();

    SipAddress getTo();

    CallDirection getDirection();

    CallStatus getStatus();

    boolean getTracked();

    String getStartDate();

    long getTimestamp();

    int getCallDuration();

    String getCallId();

    CallReason getReason();

    boolean isNewEntry();

    void setIsNewEntry(boolean isNewEntry);

    boolean isSeen();

    void setSeen(boolean isSeen);

    String getRemoteClearUserName();

    String getRemoteNormalizedNumber();

    boolean isOutgoingCall();

    boolean isIncomingCall();

    public static class CallReason {
        /**
         * This must stay declared before the constants. Static fields initialize in source order,
         * and each constructor call below adds to this list, so a list declared later would still
         * be null when the first constant is built.
         */
        private static Vector<CallReason> values = new Vector();
        public static final CallReason None = new CallReason(0, "None");
        public static final CallReason NoResponse = new CallReason(1, "NoResponse");
        public static final CallReason BadCredentials = new CallReason(2, "BadCredentials");
        public static final CallReason Declined = new CallReason(3, "Declined");
        public static final CallReason NotFound = new CallReason(4, "NotFound");
        public static final CallReason NotAnswered = new CallReason(5, "NotAnswered");
        public static final CallReason Busy = new CallReason(6, "Busy");
        public static final CallReason UnsupportedContent = new CallReason(7, "UnsupportedContent");
        public static final CallReason IOError = new CallReason(8, "IOError");
        public static final CallReason DoNotDisturb = new CallReason(9, "DoNotDisturb");
        public static final CallReason Unauthorized = new CallReason(10, "Unauthorized");
        public static final CallReason NotAcceptable = new CallReason(11, "NotAcceptable");
        public static final CallReason NoMatch = new CallReason(12, "NoMatch");
        public static final CallReason MovedPermanently = new CallReason(13, "MovedPermanently");
        public static final CallReason Gone = new CallReason(14, "Gone");
        public static final CallReason TemporarilyUnavailable = new CallReason(15, "TemporarilyUnavailable");
        public static final CallReason AddressIncomplete = new CallReason(16, "AddressIncomplete");
        public static final CallReason NotImplemented = new CallReason(17, "NotImplemented");
        public static final CallReason BadGateway = new CallReason(18, "BadGateway");
        public static final CallReason ServerTimeout = new CallReason(19, "ServerTimeout");
        public static final CallReason Unknown = new CallReason(20, "Unknown");
        private final int mValue;
        private final String mStringValue;

        /**
         * Private, so the list holds exactly the constants declared above, in declaration order.
         */
        private CallReason(int value, String stringValue) {
            this.mValue = value;
            values.addElement(this);
            this.mStringValue = stringValue;
        }

        /**
         * Does a linear scan over the registered constants. An integer with no constant, such as
         * 42 or -1, maps to Unknown instead of failing, so any stored value still yields a reason.
         */
        public static CallReason fromInt(int value) {
            for (int i = 0; i < values.size(); i++) {
                CallReason r = values.elementAt(i);
                if (r.mValue == value) {
                    return r;
                }
            }

            return Unknown;
        }

        public String toString() {
            return this.mStringValue;
        }

        public int toInt() {
            return this.mValue;
        }
    }

    public static class CallStatus {
        /**
         * Same ordering rule as the CallReason list: it must come before the constants that
         * register into it.
         */
        private static Vector<CallStatus> values = new Vector();
        public static final CallStatus Success = new CallStatus(0, "Sucess");
        public static final CallStatus Aborted = new CallStatus(1, "Aborted");
        public static final CallStatus Missed = new CallStatus(2, "Missed");
        public static final CallStatus Declined = new CallStatus(3, "Declined");
        public static final CallStatus None = new CallStatus(4, "None");
        private final int mValue;
        private final String mStringValue;

        private CallStatus(int value, String stringValue) {
            this.mValue = value;
            values.addElement(this);
            this.mStringValue = stringValue;
        }

        /**
         * Unlike CallReason.fromInt, this has no fallback: any integer outside 0 to 4 throws a
         * RuntimeException. Callers reading stored data must therefore hold values that toInt
         * produced.
         */
        public static CallStatus fromInt(int value) {
            for (int i = 0; i < values.size(); i++) {
                CallStatus s = values.elementAt(i);
                if (s.mValue == value) {
                    return s;
                }
            }

            throw new RuntimeException("CallStatus not found [" + value + "]");
        }

        public String toString() {
            return this.mStringValue;
        }

        /**
         * This is the value fromInt matches. For example, Missed gives 2, and fromInt(2) returns
         * that same Missed instance, so comparing with == works.
         */
        public int toInt() {
            return this.mValue;
        }
    }
}
