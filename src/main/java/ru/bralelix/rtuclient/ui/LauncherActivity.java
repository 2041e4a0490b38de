/*
 * Entry activity that routes the user to permissions, login, the phone screen or the current call
 * screen, and then closes. When the softphone service hasn't started yet, it shows a splash
 * layout. While the splash is shown, its startActivity and finish overrides delay both the target
 * launch and its own closing by SPLASH_SCREEN_TIMEOUT. Before that, setLocale forces US English
 * for languages other than Russian or English.
 */
package ru.bralelix.rtuclient.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Locale;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.business.account.GetLocalAccountUseCase;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.SoftphoneManager;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.LocalAccount;
import ru.bralelix.rtuclient.ui.auth.LoginActivity;
import ru.bralelix.rtuclient.vendor.VendorConfig;

public class LauncherActivity extends AppCompatActivity {

    /**
     * When true, the permission check is skipped and startup proceeds with whatever permissions
     * are granted.
     */
    public static boolean continueWithoutPermissions = false;

    /**
     * Set only when the service was not started at creation; it turns on the delayed startActivity
     * and finish.
     */
    private boolean mShowSplash;

    /**
     * Collaborators obtained from the application's dependency container when the activity is
     * constructed.
     */
    private final SoftphoneManager softphoneManager = SoftphoneApplication.Companion.getDi().getSoftphoneManager();
    private final CallManager callManager = SoftphoneApplication.Companion.getDi().getCallManager();
    private final GetLocalAccountUseCase getLocalAccountUseCase = SoftphoneApplication.Companion.getDi().getGetLocalAccountUseCase();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any layout is inflated, so the splash uses the adjusted configuration.
        setLocale();

        // if continueWithoutPermissions is set - continue even if some permissions are not given
        if (!continueWithoutPermissions && !Utils.checkPermissions(this)) {
            startActivity(new Intent(this, RequestPermissionsActivity.class));
            finish();
            return;
        }

        if (!softphoneManager.isServiceStarted()) {
            setContentView(R.layout.main);
            mShowSplash = true;
        }
        // A null account or one that isn't logged in leads to the login screen in showActivity.
        LocalAccount localAccount = getLocalAccountUseCase.getLocalAccount();
        RtuLog.i("Account: " + localAccount);
        showActivity(localAccount);
    }

    @Override
    public void finish() {
        // Delays closing by SPLASH_SCREEN_TIMEOUT so the splash stays visible. The finish() at the
        // end of showActivity goes through here too.
        if (mShowSplash) {
            new Handler().postDelayed(
                    () -> super.finish(),
                    Constants.SPLASH_SCREEN_TIMEOUT);
        } else {
            super.finish();
        }
    }

    @Override
    public void startActivity(final Intent intent) {
        if (mShowSplash) {
            // The target activity gets the same delay. It is posted before finish, so it
            // starts first.
            new Handler().postDelayed(
                    () -> {
                        RtuLog.d("startActivity(): " + "LauncherActivity: startActivity(delayed) " + intent);
                        super.startActivity(intent);
                    }, Constants.SPLASH_SCREEN_TIMEOUT);
        } else {
            RtuLog.d("startActivity(): " + "LauncherActivity: startActivity() " + intent);
            super.startActivity(intent);
        }
    }

    /**
     * Chooses exactly one target: login when there is no account, login with ACTION_EDIT when the
     * account isn't logged in, the phone activity with registration when the service isn't
     * started, or otherwise the call activity for the focused call. The launcher then always
     * finishes.
     */
    private void showActivity(LocalAccount account) {
        if (account == null) {
            //no account, show login screen
            startActivity(new Intent(this, LoginActivity.class));
        } else {

            if (!account.isLoggedIn()) {
                Intent i = new Intent(this, LoginActivity.class);
                i.setAction(Intent.ACTION_EDIT);
                startActivity(i);
            } else if (!softphoneManager.isServiceStarted()) {
                // main service not started. start it, and update registration
                RtuLog.i("LauncherActivity: start main service");

                // On the first start the phone activity opens in a new task, registration is
                // updated, and the service is marked as started, so later launches take the call
                // branch.
                startActivity(VendorConfig.getInstance(this).getApplicationConfig().getPhoneActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK));

                SoftphoneApplication.Companion.getDi().getUpdateRegistrationUseCase().updateRegistration(true);
                softphoneManager.setServiceStarted(true);
            } else {
                RtuLog.i("LauncherActivity: start PhoneActivity or some other, if we have a call");
                Intent intent = Utils.getCallActivityIntentForCall(this, callManager.getFocusedCall(), false);
                if (this.getIntent() != null) {
                    // if launcher activity has VIEW intent, pass its phone number on
                    Intent receivedIntent = this.getIntent();
                    String action = receivedIntent.getAction();

                    // For a VIEW intent, the first phone number of the contact data URI is passed
                    // on as EXTRA_PHONE.
                    if (Intent.ACTION_VIEW.equals(action)) {
                        List<String> numbers = AndroidContactOperations.getPhoneNumberByDataUri(getContentResolver(), receivedIntent.getData());
                        if ((numbers != null) && (!numbers.isEmpty())) {
                            intent.putExtra("EXTRA_PHONE", numbers.get(0));
                        }
                    }
                }

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    RtuLog.i("LauncherActivity: activity not found.");
                }
            }
        }
        finish();
    }

    private void setLocale() {
        String language = Locale.getDefault().getLanguage();
        // Any language other than Russian or English falls back to US English on the app's and
        // the system's Resources configuration.
        if (!language.equals("ru") && !language.equals("en")) {
            // Both the app's Resources and the system Resources get a copy of their configuration
            // with the locale replaced.
            for (Resources resources : new Resources[]{getResources(), Resources.getSystem()}) {
                Configuration config = new Configuration(resources.getConfiguration());
                config.setLocale(Locale.US);
                resources.updateConfiguration(config, resources.getDisplayMetrics());
            }
        }
    }

}
