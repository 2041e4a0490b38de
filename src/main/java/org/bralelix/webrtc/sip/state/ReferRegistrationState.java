/*
 * Fixed set of four registration states, each pairing an integer code with a display name. Every
 * instance adds itself to a shared list, and fromInt searches that list to turn a code back into
 * its state.
 */
package org.bralelix.webrtc.sip.state;

import java.util.Vector;

public class ReferRegistrationState {
    /**
     * This must stay declared before the constants. Static fields initialize in source order, so
     * each constructor below needs this list to exist already.
     */
    private static Vector<ReferRegistrationState> values = new Vector<ReferRegistrationState>();

    /**
     * Registration not started.
     */
    public static ReferRegistrationState RegistrationIdle = new ReferRegistrationState(0, "RegistrationIdle");

    /**
     * Registration in progress.
     */
    public static ReferRegistrationState RegistrationProgress = new ReferRegistrationState(1, "RegistrationProgress");

    /**
     * Registration success.
     */
    public static ReferRegistrationState RegistrationCompleted = new ReferRegistrationState(2, "RegistrationCompleted");

    /**
     * Registration failed.
     */
    public static ReferRegistrationState RegistrationFailed = new ReferRegistrationState(3, "RegistrationFailed");

    /**
     * Codes as integers.
     */
    private final int mValue;

    private final String mStringValue;

    /**
     * Builds an state from its value.
     * 
     * @param value
     *            value
     * @param stringValue
     *            name of the state
     */
    private ReferRegistrationState(int value, String stringValue) {
        mValue = value;
        values.addElement(this);
        mStringValue = stringValue;
    }

    /**
     * Searches the registered states one by one. An unknown code such as 4 throws a
     * RuntimeException rather than returning null.
     */
    public static ReferRegistrationState fromInt(int binder) {
        for (int i = 0; i < values.size(); i++) {
            ReferRegistrationState c = values.elementAt(i);
            if (c.mValue == binder)
                return c;
        }
        throw new RuntimeException("state not found [" + binder + "]");
    }

    @Override
    public String toString() {
        return mStringValue;
    }

}
