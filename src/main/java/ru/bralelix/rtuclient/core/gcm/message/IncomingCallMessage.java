/*
 * Carries an incoming-call push: the call id and the called party, taken from the call_id and to
 * entries of the data map. The two strings travel through a Parcel in a fixed order, and to()
 * turns an absent value into an empty string.
 */
package ru.bralelix.rtuclient.core.gcm.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import org.json.JSONException;

public class IncomingCallMessage extends CloudMessage implements Parcelable {

    private final String mCallId;
    private final String mTo;


    public IncomingCallMessage(Map<String, String> bundle) throws JSONException {
        super(bundle);
        mCallId = value(KEY_CALL_ID);
        // Null when the map has no to entry; callers then get "" from to().
        mTo = value(KEY_TO);
    }

    public String callId() {
        return mCallId;
    }

    public String to() {
        return mTo == null ? "" : mTo;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The to value is written before the call id, and the Parcel constructor must read them in
        // this order.
        out.writeString(mTo);
        out.writeString(mCallId);
    }

    protected IncomingCallMessage(Parcel in) {
        mTo = in.readString();
        mCallId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<IncomingCallMessage> CREATOR
            = new Parcelable.Creator<IncomingCallMessage>() {
        @Override
        public IncomingCallMessage createFromParcel(Parcel in) {
            return new IncomingCallMessage(in);
        }

        @Override
        public IncomingCallMessage[] newArray(int size) {
            return new IncomingCallMessage[size];
        }
    };

}
