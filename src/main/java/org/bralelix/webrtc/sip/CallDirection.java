package org.bralelix.webrtc.sip;

/**
 * Direction of a call. The text of toString is what the call-log database stores and reads back
 * ("CallOutgoing" / "CallIncoming").
 */
public enum CallDirection {
    Incoming("CallIncoming"),
    Outgoing("CallOutgoing");

    private final String mStringValue;

    CallDirection(String stringValue) {
        mStringValue = stringValue;
    }

    @Override
    public String toString() {
        return mStringValue;
    }
}
