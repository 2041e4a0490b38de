/*
 * Holds the call id of a push that withdraws a pending incoming call. The id comes from the
 * call_id entry of the data map and is the only field written to or read back from a Parcel.
 */
package ru.bralelix.rtuclient.core.gcm.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import org.json.JSONException;

public class HideCallMessage extends CloudMessage implements Parcelable {
    private final String mCallId;


    public HideCallMessage(Map<String, String> bundle) throws JSONException {
        super(bundle);
        // Null when the map has no call_id; nothing checks it here.
        mCallId = value(KEY_CALL_ID);
    }

    public String callId() {
        return mCallId;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mCallId);
    }

    /**
     * Reads the single string written by writeToParcel; the base class's map and alert stay unset.
     */
    protected HideCallMessage(Parcel in) {
        mCallId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HideCallMessage> CREATOR
            = new Parcelable.Creator<HideCallMessage>() {
        @Override
        public HideCallMessage createFromParcel(Parcel in) {
            return new HideCallMessage(in);
        }

        @Override
        public HideCallMessage[] newArray(int size) {
            return new HideCallMessage[size];
        }
    };
}
