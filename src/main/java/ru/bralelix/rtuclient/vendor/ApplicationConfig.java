package ru.bralelix.rtuclient.vendor;

import android.content.Context;
import android.content.Intent;

import ru.bralelix.rtuclient.core.misc.RtuClientCall;

/**
 * Vendor-specific factory of screen intents. VendorConfig keeps one instance in a static field for
 * the life of the process.
 */
public abstract class ApplicationConfig {

    protected final Context mContext;

    public ApplicationConfig(final Context context) {
        // Keeps only the application context, since an Activity stored here would stay referenced
        // by that static singleton.
        mContext = context.getApplicationContext();
    }

    abstract public Intent getAccountActivityIntent(int selectedTerminalId);

    abstract public Intent getLauncherActivityIntent(int selectedTerminalId);

    abstract public Intent getPhoneActivityIntent(int selectedTerminalId);

    abstract public Intent getHistoryIntent(int selectedTerminalId);

    abstract public Intent getInsertNewContactActivityIntent(int selectedTerminalId);

    abstract public Intent getReuseSingleTerminalActivityIntent(int id);

    abstract public Intent getAdvancedTerminalsActivityIntent(int chooseTerminalRequest);

    abstract public Intent getChangePasswordActivityIntent(int RESULT_ACCOUNT);

    abstract public Intent getPreferenceActivityIntent(int RESULT_SETTINGS);

    abstract public Intent getCallActivityIntentForCall(Context context, RtuClientCall call, boolean autoCallStart);

    abstract public void showCallActivity(Context context, String number);
}
