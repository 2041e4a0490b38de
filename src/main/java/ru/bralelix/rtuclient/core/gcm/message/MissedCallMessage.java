/*
 * Wraps a missed-call push, keeping only the call_id value that the receiver uses to cancel the
 * pending incoming call.
 */
package ru.bralelix.rtuclient.core.gcm.message;

import java.util.Map;

import org.json.JSONException;

/**
 * Not Parcelable: CloudMessagingReceiver handles it where it parses it.
 */
public class MissedCallMessage extends CloudMessage {

    /**
     * Same string as the inherited key, so lookups match those of the other call messages.
     */
    private static final String KEY_CALL_ID = "call_id";
    private final String mCallId;

    public MissedCallMessage(Map<String, String> bundle) throws JSONException {
        super(bundle);
        mCallId = value(KEY_CALL_ID);
    }

    public String callId() {
        return mCallId;
    }
}
