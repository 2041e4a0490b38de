/*
 * Maps each screen of the application to an Android Intent for the matching activity class, built
 * on the context held by ApplicationConfig. Most getters apply the caller's flags directly. The
 * call-screen method instead picks both the target activity and the flags from the state of the
 * given call and from whether it came from a missed-call notification.
 */
package ru.bralelix.rtuclient;

import android.content.Context;
import android.content.Intent;

import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.ui.AdvancedTerminalsActivity;
import ru.bralelix.rtuclient.ui.ChangePasswordActivity;
import ru.bralelix.rtuclient.ui.InsertNewContactActivity;
import ru.bralelix.rtuclient.ui.LauncherActivity;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import ru.bralelix.rtuclient.ui.ReuseSingleTerminalActivity;
import ru.bralelix.rtuclient.ui.SettingsPreferencesActivity;
import ru.bralelix.rtuclient.ui.auth.LoginActivity;
import ru.bralelix.rtuclient.ui.call.CallActivity;
import ru.bralelix.rtuclient.vendor.ApplicationConfig;

/**
 * Package-private, so only classes in this package can create it; each intent it returns is built
 * on the inherited mContext.
 */
class GenericApplicationConfig extends ApplicationConfig {

    public GenericApplicationConfig(Context context) {
        super(context);
    }

    @Override
    public Intent getLauncherActivityIntent(int flags) {
        return new Intent(mContext, LauncherActivity.class).setFlags(flags);
    }

    @Override
    public Intent getAccountActivityIntent(int flags) {
        return new Intent(mContext, LoginActivity.class).setFlags(flags);
    }

    @Override
    public Intent getChangePasswordActivityIntent(int flags) {
        return new Intent(mContext, ChangePasswordActivity.class).setFlags(flags);
    }

    @Override
    public Intent getAdvancedTerminalsActivityIntent(int flags) {
        return new Intent(mContext, AdvancedTerminalsActivity.class).setFlags(flags);
    }

    @Override
    public Intent getReuseSingleTerminalActivityIntent(int flags) {
        return new Intent(mContext, ReuseSingleTerminalActivity.class).setFlags(flags);
    }

    @Override
    public Intent getPhoneActivityIntent(int flags) {
        return new Intent(mContext, PhoneActivity.class).setFlags(flags);
    }

    @Override
    public Intent getHistoryIntent(int flags) {
        // Targets PhoneActivity, like the phone screen, but marks it with the open-history extra;
        // no flags are set on this intent.
        Intent intent = new Intent(mContext, PhoneActivity.class);
        intent.putExtra("action_open_history", true);

        return intent;
    }

    @Override
    public Intent getInsertNewContactActivityIntent(int flags) {
        return new Intent(mContext, InsertNewContactActivity.class).setFlags(flags);
    }

    @Override
    public Intent getPreferenceActivityIntent(int flags) {
        return new Intent(mContext, SettingsPreferencesActivity.class).setFlags(flags);
    }

    @Override
    public Intent getCallActivityIntentForCall(Context context, RtuClientCall activeCall, boolean fromMissedNotification) {
        Intent intent = new Intent();
        if ((activeCall != null) && (activeCall.isActive())) {
            RtuLog.i("which activity should we use here? Really CallActivity always?");
            intent.setClass(context, CallActivity.class);
            intent.putExtra(Constants.EXTRA_CALL_UID_TAG, activeCall.getUidTag());
        } else {
            RtuLog.d("GenericSoftphoneApplication.getCallActivityIntentForCall(), 1");
            intent.setClass(context, PhoneActivity.class);

            // From a missed-call notification, the phone screen starts as the root of a fresh
            // task, clearing whatever that task held. Otherwise CLEAR_TOP brings an existing
            // PhoneActivity forward and finishes the activities above it.
            if(fromMissedNotification) {
                RtuLog.d("GenericSoftphoneApplication.getCallActivityIntentForCall(), 1.1");
                intent.putExtra(Constants.IS_FOR_MISSED_CALL_NOTIFICATION_EXTRA, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                RtuLog.d("GenericSoftphoneApplication.getCallActivityIntentForCall(), 1.2");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }

        return  intent;
    }

    @Override
    public void showCallActivity(Context context, String callUidTag) {
        // Delegates to CallActivity's own static launcher, which handles the context and the uid
        // tag.
        CallActivity.showCallActivity(context, callUidTag);
    }
}
