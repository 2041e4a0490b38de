/*
 * Base for push payloads. The data map carries an "aps" entry holding JSON whose "alert" object
 * names the message kind in "loc-key" and may hold "loc-args"; plain keys such as call_id or
 * eventId sit beside it. getType maps loc-key to the int code that the receiver switches on. The
 * map constructor keeps both the map and the parsed alert, which subclasses read through value and
 * the apsAlert helpers.
 */
package ru.bralelix.rtuclient.core.gcm.message;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CloudMessage {

    /**
     * Returned for any loc-key not listed below.
     */
    public static final int UNKNOWN = -1;

    public static final int IM = 3001;
    public static final int IM_HIDE = 3002;

    public static final int INCOMING_CALL = 3003;
    public static final int INCOMING_CALL_MISSED = 3004;
    public static final int INCOMING_CALL_HIDE = 3005;

    private static final String KEY_APS = "aps";
    private static final String KEY_ALERT = "alert";

    private static final String KEY_LOC_KEY = "loc-key";
    protected static final String KEY_LOC_ARGS = "loc-args";

    protected static final String KEY_EVENT_ID = "eventId";
    protected static final String KEY_IM_LOGIN = "imLogin";

    protected static final String KEY_CALL_ID = "call_id";
    protected static final String KEY_TO = "to";

    private static final String TYPE_IM = "IM";
    private static final String TYPE_IM_HIDE = "IM_HIDE";

    private static final String TYPE_INCOMING_CALL = "INCOMING_CALL";
    private static final String TYPE_INCOMING_CALL_MISSED = "INCOMING_CALL_MISSED";
    private static final String TYPE_INCOMING_CALL_HIDE = "INCOMING_CALL_HIDE";

    private Map<String, String> mBundle;
    private JSONObject mApsAlert;


    /**
     * Parses aps again, independently of getType; a missing alert object throws JSONException.
     */
    public CloudMessage(Map<String, String> bundle) throws JSONException {
        mBundle = bundle;
        mApsAlert = new JSONObject(bundle.get(KEY_APS)).getJSONObject(KEY_ALERT);
    }

    /**
     * Used by the Parcel constructors; the map and alert stay null, so value and the apsAlert
     * helpers must not be called on such instances.
     */
    protected CloudMessage() {
    }

    /**
     * Like the two helpers below, this throws JSONException when the key is absent or holds
     * another type.
     */
    protected String apsAlertStringValue(String key) throws JSONException {
        return mApsAlert.getString(key);
    }

    protected JSONObject apsAlertObjectValue(String key) throws JSONException {
        return mApsAlert.getJSONObject(key);
    }

    protected JSONArray apsAlertArrayValue(String key) throws JSONException {
        return mApsAlert.getJSONArray(key);
    }

    protected String value(String key) {
        return mBundle.get(key);
    }

    /**
     * For example, loc-key "IM" returns 3001; a missing loc-key throws instead of returning
     * UNKNOWN.
     */
    public static int getType(Map<String, String> bundle) throws JSONException {
        JSONObject aps = new JSONObject(bundle.get(KEY_APS));
        JSONObject apsAlert = aps.getJSONObject(KEY_ALERT);
        String locKey = apsAlert.getString(KEY_LOC_KEY);
        switch (locKey) {
            case TYPE_IM:
                return IM;
            case TYPE_IM_HIDE:
                return IM_HIDE;
            case TYPE_INCOMING_CALL:
                return INCOMING_CALL;
            case TYPE_INCOMING_CALL_HIDE:
                return INCOMING_CALL_HIDE;
            case TYPE_INCOMING_CALL_MISSED:
                return INCOMING_CALL_MISSED;
            default:
                return UNKNOWN;
        }
    }
}
