/*
 * Registers an account authenticator with the Android account manager through a bound service, for
 * the app's own account type. onBind builds a new authenticator around the service and returns its
 * binder. Adding an account is refused when an account of the type already exists: an error bundle
 * is returned and a toast is shown on the main thread. Otherwise the launcher activity is started
 * and null is returned. When the framework allows an account's removal, the softphone manager is
 * told its service is no longer started. The other callbacks only log and return null.
 */
package ru.bralelix.rtuclient.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.ui.LauncherActivity;

public class RtuClientAuthenticationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own authenticator, with the service itself as the context.
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }

    class AccountAuthenticator extends AbstractAccountAuthenticator {

        /**
         * Used to reach the account manager, string resources and the main looper. Inside this
         * inner class, the bare getString, getApplicationContext and startActivity calls go to the
         * enclosing service instead.
         */
        private final Context mContext;

        public AccountAuthenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response,
                                     String accountType) {
            RtuLog.d("editProperties");
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                                 String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options)
                throws NetworkErrorException {
            Bundle bundle = new Bundle();
            AccountManager accountManager = AccountManager.get(mContext);
            // The account type comes from a string resource, so this check covers only this app's
            // accounts.
            Account[] array = accountManager.getAccountsByType(
                    mContext.getString(R.string.account_type));
            // only one account of this type may exist
            if (array.length != 0) {
                // The account manager reports the error code and message to its caller, and no
                // account is created.
                bundle.putInt(AccountManager.KEY_ERROR_CODE, Constants.ERROR_CODE_ONE_ACCOUNT_ALLOWED);
                bundle.putString(AccountManager.KEY_ERROR_MESSAGE, getString(R.string.only_one_account_allowed));
                // Authenticator callbacks arrive through the binder and are not guaranteed to run
                // on the main thread, so the toast is posted to a Handler on the main looper.
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext,
                                getString(R.string.only_one_account_allowed), Toast.LENGTH_LONG).show();

                    }
                });
                return bundle;
            }

            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
            // context such as a service.
            Intent intent = new Intent(getApplicationContext(), LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // Under the authenticator contract, null means the result is to be delivered through
            // the response object instead of this return value.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                         Account account, Bundle options) throws NetworkErrorException {
            RtuLog.d("confirmCredentials");
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response,
                                   Account account, String authTokenType, Bundle options)
                throws NetworkErrorException {
            RtuLog.d("getAuthToken");
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            RtuLog.d("getAuthTokenLabel");
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                        Account account, String authTokenType, Bundle options)
                throws NetworkErrorException {
            RtuLog.d("updateCredentials");
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                                  Account account, String[] features) throws NetworkErrorException {
            RtuLog.d("hasFeatures");
            return null;
        }

        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
            // The base implementation supplies the default decision, a bundle whose boolean result
            // allows removal.
            Bundle result = super.getAccountRemovalAllowed(response, account);
            // Only a final boolean answer is acted on. A bundle carrying KEY_INTENT still needs
            // user interaction, so the softphone state is left untouched.
            if (result != null && result.containsKey(AccountManager.KEY_BOOLEAN_RESULT) && !result.containsKey(AccountManager.KEY_INTENT)) {
                final boolean removalAllowed = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);

                if (removalAllowed) {
                    RtuLog.d("remove account");
                    // This runs when removal is permitted, before the account manager has actually
                    // deleted the account.
                    SoftphoneApplication.Companion.getDi().getSoftphoneManager().setServiceStarted(false);
                }
            }
            return result;
        }
    }
}
