/*
 * Builds message Bundles: newBundle makes a builder around one empty Bundle, each with* call puts
 * a value (a repeated key overwrites the earlier one) and returns the builder, and build hands
 * back that Bundle.
 */
package org.bralelix.rtu.im.messaging.tools;

import android.os.Bundle;

/**
 * Fluent builder for the Bundles carried by Communicator messages.
 */
public class BundleTool {

    public static Builder newBundle() {
        return new Builder();
    }

    public static class Builder {

        private final Bundle mBundle = new Bundle();

        private Builder() {
        }

        public Builder withString(String key, String value) {
            mBundle.putString(key, value);
            return this;
        }

        public Builder withInt(String key, int value) {
            mBundle.putInt(key, value);
            return this;
        }

        public Builder withLong(String key, long value) {
            mBundle.putLong(key, value);
            return this;
        }

        public Builder withBoolean(String key, boolean value) {
            mBundle.putBoolean(key, value);
            return this;
        }

        public Bundle build() {
            // This is the held Bundle itself, not a copy, so with* calls made after build still
            // change it.
            return mBundle;
        }
    }
}
