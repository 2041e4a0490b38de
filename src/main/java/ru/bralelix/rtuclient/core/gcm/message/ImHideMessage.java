/*
 * Carries the event id of a chat message the server asks to hide. The raw string from the eventId
 * entry is kept and parsed to a long on each eventId call, and only that string crosses a Parcel.
 */
package ru.bralelix.rtuclient.core.gcm.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import org.json.JSONException;

public class ImHideMessage extends CloudMessage implements Parcelable {
    private final String mEventId;


    public ImHideMessage(Map<String, String> bundle) throws JSONException {
        super(bundle);
        mEventId = value(KEY_EVENT_ID);
        eventId(); // a bad event id throws here, where the receiver drops the push
    }

    public long eventId() {
        // Long.valueOf throws NumberFormatException for null or non-numeric text; for example,
        // "42" gives 42 but "4a" throws.
        return Long.valueOf(mEventId);
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mEventId);
    }

    /**
     * This path skips the constructor's parse check, so a bad value would throw only on the first
     * eventId call.
     */
    protected ImHideMessage(Parcel in) {
        mEventId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ImHideMessage> CREATOR
            = new Parcelable.Creator<ImHideMessage>() {
        @Override
        public ImHideMessage createFromParcel(Parcel in) {
            return new ImHideMessage(in);
        }

        @Override
        public ImHideMessage[] newArray(int size) {
            return new ImHideMessage[size];
        }
    };
}
