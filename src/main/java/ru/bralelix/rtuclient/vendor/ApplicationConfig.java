/*
 * Abstract contract through which vendor-specific code supplies the Intents that open the app's
 * screens, each built with the given Intent flags. It also provides a way to show the call screen
 * for a call tag. Subclasses share mContext, which always holds the application context rather
 * than the context passed in.
 */
package ru.bralelix.rtuclient.vendor;

import android.content.Context;
import android.content.Intent;

import ru.bralelix.rtuclient.core.misc.RtuClientCall;

public abstract class ApplicationConfig {

    protected final Context mContext;

    public ApplicationConfig(final Context context) {
        // Storing the application context means that a passed-in activity is not kept alive by
        // this object.
        mContext = context.getApplicationContext();
    }

    abstract public Intent getAccountActivityIntent(int flags);

    abstract public Intent getLauncherActivityIntent(int flags);

    abstract public Intent getPhoneActivityIntent(int flags);

    abstract public Intent getHistoryIntent(int flags);

    abstract public Intent getInsertNewContactActivityIntent(int flags);

    abstract public Intent getReuseSingleTerminalActivityIntent(int flags);

    abstract public Intent getAdvancedTerminalsActivityIntent(int flags);

    abstract public Intent getChangePasswordActivityIntent(int flags);

    abstract public Intent getPreferenceActivityIntent(int flags);

    /**
     * Unlike the other builders, this takes the caller's context and the call, plus a flag telling
     * whether it was opened from a missed-call notification.
     */
    abstract public Intent getCallActivityIntentForCall(Context context, RtuClientCall call, boolean fromMissedNotification);

    abstract public void showCallActivity(Context context, String callUidTag);
}
