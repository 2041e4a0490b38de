/*
 * Holds a chat push: the event id and sender login from the data map, and the text from the first
 * element of the alert's loc-args array. The constructor checks everything it later exposes. The
 * three strings are written to and read from a Parcel in the same order, so the message can ride
 * in an Intent.
 */
package ru.bralelix.rtuclient.core.gcm.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import org.json.JSONException;

public class ImMessage extends CloudMessage implements Parcelable {
    private final String mEventId;
    private final String mImLogin;
    private final String mMessage;


    public ImMessage(Map<String, String> bundle) throws JSONException {
        super(bundle);
        mEventId = value(KEY_EVENT_ID);
        mImLogin = value(KEY_IM_LOGIN);
        // getString(0) throws JSONException if loc-args is missing or empty.
        mMessage = apsAlertArrayValue(KEY_LOC_ARGS).getString(0);
        // A bad sender or event id throws here, where the receiver drops the push, rather than
        // later on the main thread.
        from();
        eventId();
    }

    public long eventId() {
        return Long.valueOf(mEventId);
    }

    public String imLogin() {
        return mImLogin;
    }

    /**
     * Takes the text between the first ':' and the first '@'. "sip:user@host" has ':' at 3 and '@'
     * at 8, giving substring(4, 8) = "user". With no ':' the start becomes 0; with no '@' the end
     * is -1 and substring throws.
     */
    public String from() {
        return imLogin().substring(imLogin().indexOf(":") + 1, imLogin().indexOf("@"));
    }

    public String message() {
        return mMessage;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mEventId);
        out.writeString(mImLogin);
        out.writeString(mMessage);
    }

    /**
     * Reads in the order writeToParcel writes; changing one without the other swaps the fields.
     */
    protected ImMessage(Parcel in) {
        mEventId = in.readString();
        mImLogin = in.readString();
        mMessage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ImMessage> CREATOR
            = new Parcelable.Creator<ImMessage>() {
        @Override
        public ImMessage createFromParcel(Parcel in) {
            return new ImMessage(in);
        }

        @Override
        public ImMessage[] newArray(int size) {
            return new ImMessage[size];
        }
    };

}
