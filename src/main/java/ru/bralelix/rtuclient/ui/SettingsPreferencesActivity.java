/*
 * Runs the app's settings screen: each switch and list is filled from the settings repository, and
 * changes are written back through onPreferenceChange. onPreferencesCreated finds the rows, fills
 * and hooks them up, then asks the account gateway what the account supports; its callback removes
 * the call forwarding, DND and voicemail rows the account lacks and sets the two flags that
 * onPreferencesResume and onPreferenceChange check later. DND edits and refreshes are
 * asynchronous; their listeners re-enable the switches when done. The same screen can list nested
 * USSD menu groups in place of the root rows, chosen by mCurrentUssdMenuGroup, with back stepping
 * up one group at a time. The activity subscribes to the event manager in onCreate, unsubscribes
 * in onDestroy, and finishes on EVENT_FINISH_ALL.
 */
package ru.bralelix.rtuclient.ui;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.XmlRes;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.business.dnd.EditDndStatusUseCase;
import ru.bralelix.rtuclient.business.dnd.UpdateDndStatusUseCase;
import ru.bralelix.rtuclient.business.sync.SetContactsSyncPeriodUseCase;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.SoftphoneEventListener;
import ru.bralelix.rtuclient.core.SoftphoneManager;
import ru.bralelix.rtuclient.core.VoicemailWorker;
import ru.bralelix.rtuclient.core.audio.AudioController;
import ru.bralelix.rtuclient.core.client.EventManager;
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway;
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository;
import ru.bralelix.rtuclient.model.LocalAccount;
import ru.bralelix.rtuclient.model.RtuAccount;
import ru.bralelix.rtuclient.model.UssdMenuInfo;
import ru.bralelix.rtuclient.sync.ContactsSyncPeriod;

public class SettingsPreferencesActivity extends AppCompatPreferenceActivity
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
                SoftphoneEventListener
{
    /**
     * Dependencies come from the application's DI container and are looked up when the activity
     * object is constructed, before onCreate runs.
     */
    private final SoftphoneManager mSoftphoneManager = SoftphoneApplication.Companion
            .getDi().getSoftphoneManager();
    private final AudioController audioController = SoftphoneApplication.Companion
            .getDi().getAudioController();
    private final SettingsRepository settingsRepository = SoftphoneApplication.Companion
            .getDi().getSettingsRepository();
    private final EventManager eventManager = SoftphoneApplication.Companion.getDi().getEventManager();
    private final UpdateDndStatusUseCase updateDndStatusUseCase = SoftphoneApplication.Companion.getDi()
            .getUpdateDndStatusUseCase();
    private final EditDndStatusUseCase editDndStatusUseCase = SoftphoneApplication.Companion.getDi()
            .getEditDndStatusUseCase();
    private final CallManager callManager = SoftphoneApplication.Companion.getDi().getCallManager();
    private final RtuAccountGateway rtuAccountGateway = SoftphoneApplication.Companion.getDi()
            .getRtuAccountGateway();
    private final SetContactsSyncPeriodUseCase setContactsSyncPeriodUseCase = SoftphoneApplication.Companion
            .getDi().getSetContactsSyncPeriodUseCase();

    /**
     * Snapshot of the top-level rows taken in onPreferencesCreated. showRootPreferences re-adds
     * them after removeAll has cleared the screen for a USSD group. It stays null if the
     * preference screen was null at creation.
     */
    private ArrayList<Preference> mSavedRootPreferences;
    /**
     * Title read at creation; showRootPreferences restores it when leaving a USSD group.
     */
    private String mSavedRootTitle;
    /**
     * These rows are kept as fields because the account callback, the DND listeners and
     * setNetworkStatusPrefsVisibility remove, re-add or enable them after onPreferencesCreated has
     * returned.
     */
    private Preference mSettingsCallForwarding;
    private SwitchPreferenceCompat mSettingsDnd;
    private PreferenceGroup mSettingsGroupCalls;
    private PreferenceGroup mSettingsGroupNotifications;
    private SwitchPreferenceCompat mSettingsEnableVoicemailStatus;
    private SwitchPreferenceCompat mSettingsAlwaysShowNotification;
    private ListPreference mSettingsContactsSyncPeriod;

    /**
     * False until the account gateway succeeds and reports DND, and reset to false by its onError.
     * While false, onPreferencesResume skips the DND refresh and setNetworkStatusPrefsVisibility
     * does nothing.
     */
    private boolean mIsDNDStatusAvailable;
    /**
     * Set from the same account answer; gates reloading the unheard-voicemail switch on resume and
     * handling its change in onPreferenceChange.
     */
    private boolean mIsVoicemailBoxAccessAvailable;

    /**
     * Null while the root settings are shown; otherwise the USSD group whose items fill the
     * screen. Set by a group row's click and walked back through getParentGroup in onBackPressed.
     */
    private UssdMenuInfo.UssdMenuGroup mCurrentUssdMenuGroup;

    /**
     * Re-enables the two DND switches that onPreferenceChange disabled while the edit was pending.
     * On error, the switches are also reloaded from the stored (unchanged) state and a toast is
     * shown.
     */
    private final EditDndStatusUseCase.OnReadyListener onEditDndListener =
            new EditDndStatusUseCase.OnReadyListener()
    {
        @Override
        public void onSuccess()
        {
            mSettingsDnd.setEnabled(true);
            mSettingsAlwaysShowNotification.setEnabled(true);
            // Reloads both switches from the repository, then adds or removes the always-show row
            // to match the DND switch.
            setNetworkStatusPrefsVisibility();
        }

        @Override
        public void onError()
        {
            mSettingsDnd.setEnabled(true);
            mSettingsAlwaysShowNotification.setEnabled(true);
            setNetworkStatusPrefsVisibility();
            showDNDErrorToast();
        }
    };

    /**
     * Same success handling as onEditDndListener, used for the refresh that starts in
     * onPreferencesResume. On error, only a toast is shown.
     */
    private final UpdateDndStatusUseCase.OnReadyListener onUpdateDndListener =
            new UpdateDndStatusUseCase.OnReadyListener()
    {
        @Override
        public void onSuccess()
        {
            mSettingsDnd.setEnabled(true);
            mSettingsAlwaysShowNotification.setEnabled(true);
            setNetworkStatusPrefsVisibility();
        }

        @Override
        public void onError()
        {
            // The switches keep the enabled state onPreferencesResume gave them from isDNDEnabled.
            showDNDErrorToast();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requireNonNull throws at once if the theme gives no action bar, so the unchecked
        // getSupportActionBar call below can rely on a non-null result.
        final ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_settings);

        // Needed for onNewEvent to receive EVENT_FINISH_ALL; paired with unsubscribe in onDestroy.
        eventManager.subscribe(this);
    }

    @Override
    protected void onPreferencesCreated()
    {
        mSavedRootTitle = getTitle().toString();

        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        // With no screen, everything below is skipped: mSavedRootPreferences stays null and none
        // of the row fields are set.
        if(preferenceScreen == null)
            return;

        final int preferenceCount = preferenceScreen.getPreferenceCount();
        mSavedRootPreferences = new ArrayList<>(preferenceCount);
        // References are copied before any removeAll, so the same objects can be re-added later in
        // the same order.
        for(int preferenceIndex = 0; preferenceIndex < preferenceCount; ++preferenceIndex)
            mSavedRootPreferences.add(preferenceScreen.getPreference(preferenceIndex));

        final PreferenceGroup mAccountsGroup =
                (PreferenceGroup)findPreference(getString(R.string.key_accounts_group));
        final Preference account = findPreference(getResources().getString(R.string.key_account));
        final Preference mWeb = findPreference(getString(R.string.key_web));
        if(mWeb != null)
        {
            mWeb.setOnPreferenceClickListener(this);
            // When enable_web_url is false the web row is removed from the accounts group; its
            // click listener is still attached.
            if(mAccountsGroup != null && !getResources().getBoolean(R.bool.enable_web_url))
                mAccountsGroup.removePreference(mWeb);
        }

        mSettingsDnd =
                (SwitchPreferenceCompat)findPreference(getString(R.string.key_do_not_disturb_switcher));
        mSettingsCallForwarding =
                findPreference(getString(R.string.key_call_forwarding_setup));
        mSettingsGroupCalls = (PreferenceGroup)findPreference(getString(R.string.key_calls_group));

        final SwitchPreferenceCompat silentModeInCall =
                (SwitchPreferenceCompat)findPreference((getString(R.string.key_dnd_mode_in_call)));
        // The switch's checked state comes from the settings repository, and later changes go to
        // onPreferenceChange.
        silentModeInCall.setChecked(settingsRepository.getSilentModeInCall());
        silentModeInCall.setOnPreferenceChangeListener(this);

        final SwitchPreferenceCompat enableVideo =
                (SwitchPreferenceCompat)findPreference(getString(R.string.key_enable_video));

        mSettingsGroupNotifications =
                (PreferenceGroup)findPreference(getString(R.string.key_notifications));

        final Preference setupCustomRingtones =
                findPreference(getString(R.string.key_custom_ringtone));

        mSettingsEnableVoicemailStatus =
                (SwitchPreferenceCompat)findPreference(getString(R.string.key_voicemail_show_unheard));
        final SwitchPreferenceCompat enableOngoingStatus =
                (SwitchPreferenceCompat)findPreference(getString(R.string.key_enable_ongoing_status));
        mSettingsAlwaysShowNotification =
                (SwitchPreferenceCompat)findPreference(getString(R.string.key_always_show_notification));
        final PreferenceGroup advancedGroup =
                (PreferenceGroup)findPreference(getString(R.string.key_advanced));
        mSettingsContactsSyncPeriod = (ListPreference)findPreference(getString(R.string.key_contacts_sync));
        //Fill ContactSyncPeriod entries
        final CharSequence[] entries =
                new CharSequence[ContactsSyncPeriod.values().length];
        final CharSequence[] entryValues =
                new CharSequence[ContactsSyncPeriod.values().length];
        for(int i = 0; i < ContactsSyncPeriod.values().length; i ++)
        {
            entries[i] = getResources().getString(ContactsSyncPeriod.values()[i].getResIdName());
            entryValues[i] =
                    String.valueOf(ContactsSyncPeriod.values()[i].getPeriod());
        }
        mSettingsContactsSyncPeriod.setEntries(entries);
        mSettingsContactsSyncPeriod.setEntryValues(entryValues);
        mSettingsContactsSyncPeriod.setOnPreferenceChangeListener(
                (p, newValue) ->
        {
            // findIndexOfValue maps the chosen value string back to its row; since the rows follow
            // enum order, that index is the enum ordinal passed to the use case.
            int index = ((ListPreference)p).findIndexOfValue((String) newValue);
            setContactsSyncPeriodUseCase.setContactsSyncPeriod(
                    ContactsSyncPeriod.values()[index]
            );
            // Returning true lets the ListPreference keep the new value.
            return true;
        });

        final SwitchPreferenceCompat enableEchoLimiter =
                (SwitchPreferenceCompat)findPreference(getString(R.string.key_echo_limiter));

        setupCustomRingtones.setOnPreferenceClickListener(this);

        // The answer arrives through a callback. Until onSuccess runs, both availability flags are
        // false, so an onPreferencesResume that runs first skips the DND refresh and the voicemail
        // reload.
        rtuAccountGateway.getAccount(new RtuAccountGateway.OnReadyListener()
        {
            @Override
            public void onSuccess(RtuAccount account)
            {
                // Call forwarding is clickable only when the account offers it; otherwise the row
                // is removed from the calls group.
                if(account.isCallForwardAvailable())
                    mSettingsCallForwarding.setOnPreferenceClickListener(SettingsPreferencesActivity.this);
                else
                    mSettingsGroupCalls.removePreference(mSettingsCallForwarding);
                mIsDNDStatusAvailable = account.isDnDAvailable();
                if(mIsDNDStatusAvailable)
                {
                    mSettingsDnd.setOnPreferenceChangeListener(SettingsPreferencesActivity.this);
                    mSettingsAlwaysShowNotification.setOnPreferenceChangeListener(
                            SettingsPreferencesActivity.this);
                    // Fills both DND switches from the repository and shows the always-show row
                    // only while DND is on.
                    setNetworkStatusPrefsVisibility();
                }
                else
                {
                    // The always-show row goes with the DND switch, since both belong to the DND
                    // feature.
                    mSettingsGroupCalls.removePreference(mSettingsDnd);
                    mSettingsGroupCalls.removePreference(mSettingsAlwaysShowNotification);
                }

                mIsVoicemailBoxAccessAvailable = account.isVoicemailBoxAccessAvailable();
                if(mIsVoicemailBoxAccessAvailable)
                {
                    // The switch is filled from the repository only when the account has voicemail
                    // box access; otherwise the row is removed.
                    mSettingsEnableVoicemailStatus.setChecked(settingsRepository.getUnheardVoicemailStatusEnabled());
                    mSettingsEnableVoicemailStatus.setOnPreferenceChangeListener(
                            SettingsPreferencesActivity.this);
                }
                else
                    mSettingsGroupNotifications.removePreference(mSettingsEnableVoicemailStatus);
            }

            @Override
            public void onError(Exception e)
            {
                // On failure every account-dependent row is removed and both flags cleared, as if
                // the account had none of these features.
                mSettingsGroupCalls.removePreference(mSettingsCallForwarding);
                mSettingsGroupCalls.removePreference(mSettingsDnd);
                mSettingsGroupCalls.removePreference(mSettingsAlwaysShowNotification);
                mSettingsGroupNotifications.removePreference(mSettingsEnableVoicemailStatus);
                mIsDNDStatusAvailable = false;
                mIsVoicemailBoxAccessAvailable = false;
            }
        });

        // Clicks go to onPreferenceClick, which opens AccountPreferencesActivity through
        // launchAccountPrefs.
        account.setOnPreferenceClickListener(this);

        final SwitchPreferenceCompat enableLogging =
                (SwitchPreferenceCompat)findPreference(getString(R.string.key_extended_logging));
        enableLogging.setChecked(settingsRepository.getEnableExtendedLogging());
        enableLogging.setOnPreferenceChangeListener(this);

        final SwitchPreferenceCompat autostart =
                (SwitchPreferenceCompat)findPreference(getString(R.string.key_autostart));
        autostart.setChecked(settingsRepository.getAutostart());
        autostart.setOnPreferenceChangeListener(this);

        enableOngoingStatus.setChecked(settingsRepository.getOngoingStatusEnabled());
        enableOngoingStatus.setOnPreferenceChangeListener(this);

        final ListPreference lpDisplayNameMode =
                (ListPreference)findPreference(getString(R.string.key_display_name_mode));
        lpDisplayNameMode.setOnPreferenceChangeListener(this);
        // The summary shows the label of the current value; onPreferenceChange keeps it updated.
        lpDisplayNameMode.setSummary(lpDisplayNameMode.getEntry());

        enableEchoLimiter.setChecked(settingsRepository.getEchoLimiterEnabled());
        enableEchoLimiter.setOnPreferenceChangeListener(this);
        // The echo limiter switch is filled and hooked up first, then removed from the advanced
        // group when Utils.isHwAecAvailable() is true.
        if(Utils.isHwAecAvailable())
            advancedGroup.removePreference(enableEchoLimiter);

        // The video row is kept only when the call manager reports video support, and only then
        // filled and listened to.
        if(!callManager.isVideoSupported())
            mSettingsGroupCalls.removePreference(enableVideo);
        else
        {
            enableVideo.setChecked(settingsRepository.getEnableVideo());
            enableVideo.setOnPreferenceChangeListener(this);
        }

        // When Utils.hasNougat() is true the ongoing-status row is removed, though it was filled
        // and hooked up above.
        if(Utils.hasNougat())
            mSettingsGroupNotifications.removePreference(enableOngoingStatus);
    }

    /**
     * Paints the content view white. It is posted from onPreferencesResume so it runs once the
     * view is attached.
     */
    private void customizeViews()
    {
        final ViewGroup content = findViewById(android.R.id.content);
        content.setBackgroundColor(Color.WHITE);
        content.getChildAt(0);
    }

    /**
     * Only delegates; results of the screens this activity opens come through the two launchers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Launcher for the account screen; its result is ignored. It is registered as a field
     * initialiser because registerForActivityResult must be called before the activity is started.
     */
    ActivityResultLauncher<Intent> launchAccountPrefs = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {}
    );

    @Override
    protected void onPreferencesResume()
    {
        // post defers customizeViews until the content view has been laid out.
        findViewById(android.R.id.content).post(this::customizeViews);

        if(mIsDNDStatusAvailable)
        {
            // Both switches stay disabled unless the repository reports DND enabled, until
            // onUpdateDndListener enables them after the refresh.
            mSettingsDnd.setEnabled(settingsRepository.isDNDEnabled());
            mSettingsAlwaysShowNotification.setEnabled(settingsRepository.isDNDEnabled());
            updateDndStatusUseCase.updateDNDStatus(onUpdateDndListener);
        }

        // Read again on each resume so the switch matches the repository.
        if(mIsVoicemailBoxAccessAvailable)
            mSettingsEnableVoicemailStatus.setChecked(settingsRepository.getUnheardVoicemailStatusEnabled());

        //Set saved value ContactsSyncPeriod
        mSettingsContactsSyncPeriod.setValueIndex(
                settingsRepository.getContactsSyncPeriod().ordinal());
    }

    /**
     * Does nothing when DND is unavailable. Otherwise it reloads both switches, then adds the
     * always-show row while DND is on and removes it while off: stored DND true adds it to the
     * calls group, false removes it.
     */
    private void setNetworkStatusPrefsVisibility()
    {
        if(mIsDNDStatusAvailable)
        {
            mSettingsAlwaysShowNotification.setChecked(settingsRepository.getAlwaysShowState());
            mSettingsDnd.setChecked(settingsRepository.getDoNotDisturbOption());

            if(mSettingsDnd.isChecked())
            {
                mSettingsGroupCalls.addPreference(mSettingsAlwaysShowNotification);
            }
            else
            {
                mSettingsGroupCalls.removePreference(mSettingsAlwaysShowNotification);
            }
        }
    }

    /**
     * Matches the clicked row by key. It returns false for every key, so the click is never
     * reported as handled.
     */
    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if(preference.getKey().equals(getString(R.string.key_account)))
            launchAccountPrefs.launch(new Intent(this, AccountPreferencesActivity.class));
        else if(preference.getKey().equals(getResources().getString(R.string.key_web)))
            showWebAccountInfo();
        else if(preference.getKey().equals(getResources().getString(R.string.key_call_forwarding_setup)))
            startActivity(new Intent(this, CallForwardingConditionsActivity.class));
        else if(preference.getKey().equals(getString(R.string.key_custom_ringtone)))
            startActivity(new Intent(this, RingtonePreferencesActivity.class));
        return false;
    }

    /**
     * BACK and HOME are consumed here, so they walk up USSD groups instead of leaving the activity
     * directly.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // HOME and BACK both go through the same back handling as the action bar's up button. Other
        // key events are passed on to super.
        if(keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_HOME)
        {
            onBackPressed();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * At the root the activity navigates up to its parent. Inside a USSD group it moves to the
     * parent group and redraws; a null parent makes showPreferencesForCurrentGroup restore the
     * root rows.
     */
    @Override
    public void onBackPressed()
    {
        if(mCurrentUssdMenuGroup == null)
            NavUtils.navigateUpFromSameTask(this);
        else
        {
            mCurrentUssdMenuGroup = mCurrentUssdMenuGroup.getParentGroup();
            showPreferencesForCurrentGroup();
        }
    }

    /**
     * Matches the changed row by key and writes the value to the repository. It returns true to
     * accept the change, except when the DND-in-call branch opens the system access screen.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if(preference.getKey().equals(getString(R.string.key_echo_limiter)))
            settingsRepository.setEchoLimiterEnabled((boolean)newValue);
        else if(preference.getKey().equals(getString(R.string.key_autostart)))
            settingsRepository.setAutostart((boolean)newValue);
        else if(preference.getKey().equals(getString(R.string.key_enable_diagnostic)))
            settingsRepository.setEnableDiagnostic((boolean)newValue);
        else if(preference.getKey().equals(getString(R.string.key_display_name_mode)))
        {
            final ListPreference listPreference = (ListPreference)preference;
            final String value = (String)newValue;
            // The value is set before getEntry is read, so the summary shows the new label rather
            // than the old one.
            listPreference.setValue(value);
            // "0" keeps the default sort; any other value, for example "1", turns alternative
            // contacts sorting on.
            settingsRepository.setUseAlternativeContactsSort(!value.equals("0"));
            listPreference.setSummary(listPreference.getEntry());
        }
        else if(preference.getKey().equals(getString(R.string.key_do_not_disturb_switcher)))
        {
            settingsRepository.setDNDNotificationClosedManually(false);
            // Both switches stay disabled until onEditDndListener re-enables them, so a second
            // change can't start while one is pending.
            mSettingsDnd.setEnabled(false);
            mSettingsAlwaysShowNotification.setEnabled(false);
            // The listener runs before the switch takes the new value, so an unchecked switch
            // means the user is turning DND on: the edit gets true and the missed-calls refresh
            // task is scheduled. Turning it off sends false and cancels that task.
            if(!((SwitchPreferenceCompat)preference).isChecked())
            {
                editDndStatusUseCase.editDNDStatus(true, onEditDndListener);
                mSoftphoneManager.scheduleRefreshMissedCallsTask();
            }
            else
            {
                editDndStatusUseCase.editDNDStatus(false, onEditDndListener);
                mSoftphoneManager.cancelRefreshMissedCallsTask();
            }
        }
        else if(preference.getKey().equals(getString(R.string.key_always_show_notification)))
        {
            settingsRepository.setDNDNotificationClosedManually(false);
            // After storing the new always-show value, EVENT_UPDATE_DND_STATUS is raised with the
            // two extras below for subscribers to read.
            settingsRepository.setAlwaysShowState((boolean)newValue);
            Intent intent = new Intent();
            intent.putExtra("EXTRA_IS_DO_NOT_DISTURB_ENABLED", false);
            intent.putExtra("EXTRA_CHANGE_NOTIFICATION_TYPE", true);
            eventManager.raiseNewEvent(Constants.EVENT_UPDATE_DND_STATUS, intent);
        }
        else if(preference.getKey().equals(getString(R.string.key_enable_ongoing_status)))
        {
            settingsRepository.setOngoingStatusEnabled((boolean)newValue);
            // Ongoing status changed event
            eventManager.raiseNewEvent(Constants.EVENT_FORCE_UPDATE_STATUS);
        }
        else if(preference.getKey().equals(getString(R.string.key_dnd_mode_in_call)))
        {
            // Notification policy access exists only from Android M; below that the value is
            // applied directly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                final NotificationManager mNotificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                // With access granted, the value is stored and passed to the audio controller as
                // chosen.
                if(mNotificationManager.isNotificationPolicyAccessGranted())
                {
                    this.settingsRepository.setSilentModeInCall((Boolean) newValue);
                    audioController.setSilentModeInCall((Boolean) newValue);
                }
                else
                {
                    // Turning on without access opens the system access screen and returns false
                    // so the switch stays off; launchDNDPrefs then sets it from the access the
                    // user actually granted. Turning off without access just stores false.
                    if((Boolean)newValue)
                    {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        launchDNDPrefs.launch(intent);
                        return false;
                    }
                    this.settingsRepository.setSilentModeInCall(false);
                    audioController.setSilentModeInCall(false);
                }
            }
            else
            {
                this.settingsRepository.setSilentModeInCall((Boolean) newValue);
                audioController.setSilentModeInCall((Boolean) newValue);
            }
        }
        else if(preference.getKey().equals(getString(R.string.key_enable_video)))
            settingsRepository.setEnableVideo((boolean)newValue);
        else if(mIsVoicemailBoxAccessAvailable && preference.getKey().equals(getString(R.string.key_voicemail_show_unheard)))
        {
            settingsRepository.setUnheardVoicemailStatusEnabled((boolean) newValue);
            VoicemailWorker.requestVoicemail(
                    this,
                    (boolean)newValue ? "ACTION_VOICEMAIL_FETCH_DATA" :
                            "ACTION_VOICEMAIL_NOTIFY"
            );
        }
        else if(preference.getKey().equals(getString(R.string.key_extended_logging)))
            settingsRepository.setEnableExtendedLogging((boolean)newValue);
        // Returning true lets each preference keep its new value.
        return true;
    }

    @Override
    protected void onStop()
    {
        updateDndStatusUseCase.updateDNDStatus(null);
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Ends the subscription made in onCreate.
        eventManager.unsubscribe(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The action bar's up button shares onBackPressed, so it also steps out of USSD groups
            // one level at a time.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onNewEvent(int event, Intent data)
    {
        // Other events are ignored.
        if(event == Constants.EVENT_FINISH_ALL)
        {
            RtuLog.i("RECEIVE_EVENT", "PreferenceSettingsActivity <- EVENT_FINISH_ALL");
            finish();
        }
    }

    /**
     * Clears the screen, then either restores the root rows or lists the current group's items. A
     * command row dials its value; a group row descends into that group.
     */
    private void showPreferencesForCurrentGroup()
    {
        getPreferenceScreen().removeAll();

        if(mCurrentUssdMenuGroup == null)
        {
            showRootPreferences();
            return;
        }

        // The device language code, such as "en", picks the localised titles for the group and its
        // items.
        final String language = Locale.getDefault().getLanguage();
        final ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setTitle(
                mCurrentUssdMenuGroup.getTitle(language)
        );
        for(final UssdMenuInfo.UssdMenuItem item : mCurrentUssdMenuGroup.getItems())
        {
            if(item.isCommand())
            {
                final Preference preference = new Preference(this);
                preference.setTitle(item.getTitle(language));
                preference.setSummary(item.asCommand().getValue());
                preference.setOnPreferenceClickListener(clickedPreference ->
                {
                    // Uri.encode escapes the command, so "*100#" dials as "tel:*100%23"; "*" is
                    // left as is, while "#" would otherwise end the number.
                    final Intent checkBalanceIntent = new Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:" + Uri.encode(item.asCommand().getValue())));
                    startActivity(checkBalanceIntent);
                    return true;
                });
                getPreferenceScreen().addPreference(preference);
            }
            else
            {
                final Preference preference = new Preference(this);
                preference.setTitle(item.getTitle(language));
                preference.setOnPreferenceClickListener(clickedPreference ->
                {
                    // Descending replaces the current group; onBackPressed climbs back through
                    // getParentGroup.
                    mCurrentUssdMenuGroup = item.asGroup();
                    showPreferencesForCurrentGroup();
                    return true;
                });
                getPreferenceScreen().addPreference(preference);
            }
        }
    }

    /**
     * Re-adds the saved root rows in their original order. It needs mSavedRootPreferences, which
     * onPreferencesCreated fills only when the screen existed.
     */
    private void showRootPreferences()
    {
        final ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setTitle(mSavedRootTitle);
        for(final Preference preference : mSavedRootPreferences)
            getPreferenceScreen().addPreference(preference);
    }

    private void showWebAccountInfo()
    {
        // Passes the built URL to WebAccountInfoActivity in the "WEB_ACCOUNT_URL" extra.
        final String webAccountUrl = webAccountUrlForAccount();
        final Intent intent = new Intent(this, WebAccountInfoActivity.class);
        intent.putExtra("WEB_ACCOUNT_URL", webAccountUrl);
        startActivity(intent);
    }

    /**
     * Builds the web_url string, then the login, "/" and the web access value; login "100" with
     * access "abc" gives web_url + "100/abc". It is empty when there is no local account or it is
     * not logged in.
     */
    private String webAccountUrlForAccount()
    {
        final LocalAccount account = SoftphoneApplication.Companion.getDi()
                .getLocalAccountGateway().getLocalAccount();
        if(account != null && account.isLoggedIn())
            return getString(R.string.web_url)
                + account.getLogin()
                + "/"
                + account.getWebAccess();
        else
            return "";
    }

    /**
     * Shared by both DND listeners' error paths.
     */
    private void showDNDErrorToast()
    {
        Toast.makeText(
                this,
                getString(R.string.do_not_disturb_error),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * The XML resource AppCompatPreferenceActivity inflates for this screen.
     */
    @Override
    @XmlRes
    protected int getPreferenceResource()
    {
        return R.xml.settings_preference;
    }

    /**
     * Launcher for the system notification-policy access screen, opened from the DND-in-call
     * branch of onPreferenceChange. It is also registered during construction.
     */
    ActivityResultLauncher<Intent> launchDNDPrefs = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    // The system screen answers RESULT_CANCELED whatever the user did, so the
                    // access is read again. The stored silent mode, the audio controller and the
                    // silent-mode switch are set to that answer.
                    boolean isNotificationPolicyAccessGranted =
                            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
                                    .isNotificationPolicyAccessGranted();
                    settingsRepository.setSilentModeInCall(isNotificationPolicyAccessGranted);
                    audioController.setSilentModeInCall(isNotificationPolicyAccessGranted);
                    ((SwitchPreferenceCompat)findPreference(getString(R.string.key_dnd_mode_in_call)))
                            .setChecked(isNotificationPolicyAccessGranted);
                }
            });
}
