// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging), because the real
// library needs Google Play services. Same public shapes as the real one: built from the Bundle of
// a com.google.firebase.MESSAGING_EVENT intent, or with RemoteMessage.Builder.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle mBundle;
    private Map<String, String> mData;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle != null ? bundle : new Bundle();
    }

    /** The sender ("from" of the message). */
    public String getFrom() {
        return mBundle.getString("from");
    }

    /**
     * The data payload: every string entry of the message that is not one of FCM's own keys
     * ("from", "message_type", "collapse_key", "google.*", "gcm.*").
     */
    public synchronized Map<String, String> getData() {
        if (mData == null) {
            Map<String, String> data = new HashMap<>();
            for (String key : mBundle.keySet()) {
                Object value = mBundle.get(key);
                if (value instanceof String && !isReservedKey(key)) {
                    data.put(key, (String) value);
                }
            }
            mData = Collections.unmodifiableMap(data);
        }
        return mData;
    }

    private static boolean isReservedKey(String key) {
        return key.startsWith("google.") || key.startsWith("gcm.")
                || key.equals("from") || key.equals("message_type") || key.equals("collapse_key");
    }

    public static class Builder {
        private final Bundle mBundle = new Bundle();
        private final Map<String, String> mData = new HashMap<>();

        public Builder(String to) {
            mBundle.putString("google.to", to);
        }

        public Builder setData(Map<String, String> data) {
            mData.clear();
            mData.putAll(data);
            return this;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            Bundle bundle = new Bundle(mBundle);
            for (Map.Entry<String, String> e : mData.entrySet()) {
                bundle.putString(e.getKey(), e.getValue());
            }
            return new RemoteMessage(bundle);
        }
    }
}
