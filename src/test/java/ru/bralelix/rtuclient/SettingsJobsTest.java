/*
 * Tests the settings screen reached through a real sign-in and the phone screen's "Other" menu,
 * with an RtuServer started for each test. Several tests change the server directly through the
 * app's own RtuApi, acting as another client, and remove services from the test account. They then
 * wait until the screen reflects those changes. waitFor polls for results that arrive
 * asynchronously, and idle waits a fixed time where nothing observable changes. Values are checked
 * in SettingsRepository, the audio controller, the account's sync settings and on a fresh screen
 * after the old one is destroyed. A small ContentProvider serves the audio library for the
 * ringtone test.
 */
package ru.bralelix.rtuclient;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.function.BooleanSupplier;

import ru.bralelix.rtuclient.common.CryptoSha;
import ru.bralelix.rtuclient.core.api.RtuApi;
import ru.bralelix.rtuclient.di.Di;
import ru.bralelix.rtuclient.model.DoNotDisturbSettings;
import ru.bralelix.rtuclient.sync.ContactsSyncPeriod;
import ru.bralelix.rtuclient.ui.AccountPreferencesActivity;
import ru.bralelix.rtuclient.ui.CallForwardingConditionsActivity;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import ru.bralelix.rtuclient.ui.RingtonePreferencesActivity;
import ru.bralelix.rtuclient.ui.SettingsPreferencesActivity;
import ru.bralelix.rtuclient.ui.WebAccountInfoActivity;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static ru.bralelix.rtuclient.TestApp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, its DND switch, the ringtone screen and the web cabinet, from the program's start against the RTU stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsJobsTest {
    private RtuServer server;

    @Before
    public void setUp() throws Exception {
        server = RtuServer.start(0);
        TestApp.freshWorkManager();
        TestApp.registerContactsProvider();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void settingsLeadToTheAccountForwardingAndRingtoneScreens() throws Exception {
        SettingsPreferencesActivity settings = openSettings().get();
        Preference forwarding = pref(settings, R.string.key_call_forwarding_setup);
        // The forwarding listener is attached only after the screen has read the account's
        // services, so clicks before that would do nothing.
        waitFor(() -> forwarding.getOnPreferenceClickListener() != null);
        assertNotNull(pref(settings, R.string.key_do_not_disturb_switcher));
        assertNotNull(pref(settings, R.string.key_voicemail_show_unheard));

        // Each entry starts its screen; assertStarted checks the started activities in order.
        pref(settings, R.string.key_account).performClick();
        assertStarted(AccountPreferencesActivity.class);
        forwarding.performClick();
        assertStarted(CallForwardingConditionsActivity.class);
        pref(settings, R.string.key_custom_ringtone).performClick();
        assertStarted(RingtonePreferencesActivity.class);
    }

    @Test
    public void withoutTheServicesTheForwardingDndAndVoicemailEntriesAreRemoved() throws Exception {
        // Removes the three services from the test account before sign-in, so the screen learns of
        // their absence from the server.
        for (String service : new String[]{"Forward", "DoNotDisturb", "VoiceMailBoxAccess"}) server.removeService("alice", service);
        SettingsPreferencesActivity settings = openSettings().get();
        // Waits for the forwarding entry to vanish; the other checks assume the same read removed
        // the DND, always-show and voicemail entries too.
        waitFor(() -> pref(settings, R.string.key_call_forwarding_setup) == null);
        assertNull(pref(settings, R.string.key_do_not_disturb_switcher));
        assertNull(pref(settings, R.string.key_always_show_notification));
        assertNull(pref(settings, R.string.key_voicemail_show_unheard));
        assertNotNull(pref(settings, R.string.key_account));
    }

    @Test
    public void theDndSwitchEditsTheServersRuleAndFollowsItOnReturn() throws Exception {
        ActivityController<SettingsPreferencesActivity> screen = openSettings();
        SettingsPreferencesActivity settings = screen.get();
        SwitchPreferenceCompat dnd = (SwitchPreferenceCompat) pref(settings, R.string.key_do_not_disturb_switcher);
        // The switch is usable only once its listener is set and it has been enabled after the
        // server's DND state is read.
        waitFor(() -> dnd.getOnPreferenceChangeListener() != null && dnd.isEnabled());
        assertFalse(dnd.isChecked());
        // The always-show entry exists only while DND is on.
        assertNull(pref(settings, R.string.key_always_show_notification));

        // The server fails the edit: an error toast, and the switch is usable again, still off.
        server.setUnavailable(true);
        dnd.performClick();
        String error = settings.getString(R.string.do_not_disturb_error);
        // Waits until the latest toast shows the DND error text.
        waitFor(() -> error.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(dnd.isEnabled());
        assertFalse(dnd.isChecked());
        server.setUnavailable(false);

        dnd.performClick();
        // The switch is disabled while the edit runs; being enabled again marks the end of the
        // request.
        waitFor(() -> dnd.isEnabled());
        assertTrue(dndOnServer().isEnabled());
        assertTrue(dnd.isChecked());
        SwitchPreferenceCompat alwaysShow = (SwitchPreferenceCompat) pref(settings, R.string.key_always_show_notification);
        assertTrue(alwaysShow.isChecked());
        alwaysShow.performClick();
        // The always-show option starts checked when DND turns on, and one click stores false.
        assertFalse(di().getSettingsRepository().getAlwaysShowState());

        // Another client turns DND off on the server; back on the screen the switch follows.
        assertTrue(api().editDoNotDisturbSettings(false, dndOnServer().getGuid()).execute());
        // Running through stop and restart makes the screen read the server's DND rule again on
        // return.
        screen.pause().stop().restart().start().resume();
        waitFor(() -> !dnd.isChecked() && dnd.isEnabled());
        assertNull(pref(settings, R.string.key_always_show_notification));
        assertFalse(di().getSettingsRepository().getDoNotDisturbOption());
    }

    @Test
    public void dndFromBootReadsTheServersRuleWhenAutostartIsOn() throws Exception {
        SettingsPreferencesActivity settings = openSettings().get();
        SwitchPreferenceCompat autostart = (SwitchPreferenceCompat) pref(settings, R.string.key_autostart);
        // Autostart is on by default, which the boot checks below depend on.
        assertTrue(autostart.isChecked());
        waitFor(() -> pref(settings, R.string.key_do_not_disturb_switcher).isEnabled());
        // Turns DND on at the server only, so the local option stays false until something reads
        // the rule.
        assertTrue(api().editDoNotDisturbSettings(true, dndOnServer().getGuid()).execute());

        // Autostart off: the boot does nothing.
        autostart.performClick();
        assertFalse(di().getSettingsRepository().getAutostart());
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Nothing observable changes when the boot is ignored, so the test waits a fixed second
        // before checking.
        idle(1000);
        assertFalse(di().getSettingsRepository().getDoNotDisturbOption());

        // Autostart on: the boot reads the server's rule; DND on is stored as on, offered as usable.
        autostart.performClick();
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> di().getSettingsRepository().getDoNotDisturbOption());
        assertTrue(di().getSettingsRepository().isDNDEnabled());
        // A new screen shows the stored DND state as checked and offers the always-show entry.
        SettingsPreferencesActivity again = Robolectric.buildActivity(SettingsPreferencesActivity.class).setup().get();
        SwitchPreferenceCompat dnd = (SwitchPreferenceCompat) pref(again, R.string.key_do_not_disturb_switcher);
        waitFor(() -> dnd.getOnPreferenceChangeListener() != null);
        assertTrue(dnd.isChecked());
        assertNotNull(pref(again, R.string.key_always_show_notification));
    }

    @Test
    public void silentModeInCallAsksForDndAccessAndIsOnOnceGranted() throws Exception {
        SettingsPreferencesActivity settings = openSettings().get();
        SwitchPreferenceCompat silent = (SwitchPreferenceCompat) pref(settings, R.string.key_dnd_mode_in_call);
        SwitchPreferenceCompat dnd = (SwitchPreferenceCompat) pref(settings, R.string.key_do_not_disturb_switcher);
        waitFor(() -> dnd.getOnPreferenceChangeListener() != null);
        NotificationManager notifications = settings.getSystemService(NotificationManager.class);
        // Without notification-policy access, enabling silent mode must first send the user to the
        // system access screen.
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);

        silent.performClick();
        assertFalse(silent.isChecked());
        Intent access = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, access.getAction());
        // The user grants the access there and comes back (the system screen answers "cancelled").
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // The result code is ignored; the screen checks whether access was actually granted and
        // then turns the option on.
        shadowOf(settings).receiveResult(access, Activity.RESULT_CANCELED, null);
        assertTrue(silent.isChecked());
        assertTrue(di().getSettingsRepository().getSilentModeInCall());
        assertTrue(di().getAudioController().getSilentModeInCall());
        // Silent mode in calls is separate from the server DND switch, which stays off.
        assertFalse(dnd.isChecked());

        silent.performClick();
        // Turning it off clears the option in both the repository and the audio controller.
        assertFalse(di().getSettingsRepository().getSilentModeInCall());
        assertFalse(di().getAudioController().getSilentModeInCall());
    }

    @Test
    public void eachSettingIsStoredWhereItsReaderLooksAndShownAgain() throws Exception {
        ActivityController<SettingsPreferencesActivity> screen = openSettings();
        SettingsPreferencesActivity settings = screen.get();
        Preference unheard = pref(settings, R.string.key_voicemail_show_unheard);
        waitFor(() -> unheard.getOnPreferenceChangeListener() != null);
        // Hidden on this device: the ongoing status (Android 7+) and the echo limiter where the hardware cancels echo.
        assertNull(pref(settings, R.string.key_enable_ongoing_status));
        // The echo limiter entry is hidden exactly when the device offers a hardware
        // AcousticEchoCanceler.
        assertEquals(android.media.audiofx.AcousticEchoCanceler.isAvailable(), pref(settings, R.string.key_echo_limiter) == null);
        boolean video = pref(settings, R.string.key_enable_video) != null;
        assertEquals(di().getCallManager().isVideoSupported(), video);

        int[] switches = {R.string.key_echo_limiter, R.string.key_extended_logging, R.string.key_voicemail_show_unheard, R.string.key_enable_video};
        // Clicks each shown switch once, flipping it from its default.
        for (int key : switches) if (pref(settings, key) != null) pref(settings, key).performClick();
        choose(settings, R.string.key_display_name_mode, settings.getString(R.string.settings_display_name_last_first));
        choose(settings, R.string.key_contacts_sync, settings.getString(R.string.contacts_sync_once_a_week));

        ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository stored = di().getSettingsRepository();
        // The echo limiter defaults to true, so a hidden entry leaves true and a clicked one
        // stores false.
        assertEquals(pref(settings, R.string.key_echo_limiter) == null, stored.getEchoLimiterEnabled());
        assertTrue(stored.getEnableExtendedLogging());
        assertTrue(stored.getUnheardVoicemailStatusEnabled());
        // Choosing last-first display order is stored as the alternative contacts sort.
        assertTrue(stored.getUseAlternativeContactsSort());
        if (video) assertFalse(di().getCallManager().videoAvailable());
        Account account = AccountManager.get(settings).getAccountsByType(settings.getString(R.string.account_type))[0];
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        // Once a week is 7 × 24 × 3600 = 604800 seconds for the account's periodic contacts sync.
        assertEquals(7 * 24 * 3600, ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).get(0).period);
        assertEquals(ContactsSyncPeriod.ONCE_A_WEEK, stored.getContactsSyncPeriod());

        screen.pause().stop().destroy();
        // A new screen must read everything back from storage, since the old one has been
        // destroyed.
        SettingsPreferencesActivity again = Robolectric.buildActivity(SettingsPreferencesActivity.class).setup().get();
        Preference unheardAgain = pref(again, R.string.key_voicemail_show_unheard);
        waitFor(() -> unheardAgain.getOnPreferenceChangeListener() != null);
        for (int key : switches) {
            // Extended logging and unheard voicemail were off and are now on; echo limiter and
            // video were on and are now off.
            if (pref(again, key) != null) assertEquals(key == R.string.key_extended_logging || key == R.string.key_voicemail_show_unheard,
                    ((SwitchPreferenceCompat) pref(again, key)).isChecked());
        }
        assertEquals(settings.getString(R.string.settings_display_name_last_first), String.valueOf(pref(again, R.string.key_display_name_mode).getSummary()));
        assertEquals(settings.getString(R.string.contacts_sync_once_a_week), String.valueOf(((androidx.preference.ListPreference) pref(again, R.string.key_contacts_sync)).getEntry()));
    }

    @Test
    public void aPickedRingtoneIsStoredShownByTitleAndRemoved() throws Exception {
        // Every media source reports a 500 ms duration with no preparation delay, so preparing a
        // ringtone does not fail.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Registers AudioMedia under the media authority, which is where the ringtone title is
        // looked up.
        Robolectric.setupContentProvider(AudioMedia.class, MediaStore.AUTHORITY);
        SettingsPreferencesActivity settings = openSettings().get();
        pref(settings, R.string.key_custom_ringtone).performClick();
        RingtonePreferencesActivity ringtone = Robolectric.buildActivity(RingtonePreferencesActivity.class,
                assertStarted(RingtonePreferencesActivity.class)).setup().get();
        Preference set = ringtone.findPreference(ringtone.getString(R.string.key_custom_ringtone_set));
        // The remove entry appears only while a custom ringtone is set.
        assertNull(ringtone.findPreference(ringtone.getString(R.string.key_custom_ringtone_remove)));

        set.performClick();
        Intent pick = shadowOf(ringtone).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri song = Uri.parse("content://media/external/audio/media/7");
        shadowOf(ringtone).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
        assertEquals(song, di().getSettingsRepository().getGeneralRingtone());
        assertEquals(ringtone.getString(R.string.custom_ringtone_change), String.valueOf(set.getTitle()));
        // The summary is the title the media provider returns for the picked item.
        assertEquals("Morning bells", String.valueOf(set.getSummary()));

        ringtone.findPreference(ringtone.getString(R.string.key_custom_ringtone_remove)).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(di().getSettingsRepository().getGeneralRingtone());
        assertEquals("", String.valueOf(set.getSummary()));
        assertNull(ringtone.findPreference(ringtone.getString(R.string.key_custom_ringtone_remove)));
    }

    @Test
    public void theWebCabinetOpensTheUrlOfTheAccount() throws Exception {
        SettingsPreferencesActivity settings = openSettings().get();
        pref(settings, R.string.key_web).performClick();
        Intent intent = assertStarted(WebAccountInfoActivity.class);
        WebAccountInfoActivity web = Robolectric.buildActivity(WebAccountInfoActivity.class, intent).setup().get();
        // The URL ends with the SHA-256 of login, password and a fixed salt string joined in that
        // order.
        String hash = CryptoSha.sha256("alice" + "alice123" + "SUNSIM_SALT_PLACEHOLDER");
        assertEquals(settings.getString(R.string.web_url) + "alice/" + hash,
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The phone's audio library as the media provider shows it: one song, "Morning bells". */
    public static class AudioMedia extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = projection != null ? projection : new String[]{"_id", "title"};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = columns[i].equals("_id") ? (Object) 7 : columns[i].equals("title") ? "Morning bells" : null;
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            if ("7".equals(uri.getLastPathSegment())) cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Reads the current DND rule at the server synchronously through the app's API client.
     */
    private static DoNotDisturbSettings dndOnServer() throws Exception {
        return api().getDoNotDisturbSettings().execute();
    }

    /** Opens a list setting and taps the entry with this text, as a user does. */
    private static void choose(SettingsPreferencesActivity screen, int key, String entry) {
        pref(screen, key).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /**
     * Waits in 100 ms steps, idling the looper each time, so idle(1000) runs 10 passes.
     */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private static Di di() {
        return SoftphoneApplication.Companion.getDi();
    }

    /**
     * Lets a test change the server directly, as another client would.
     */
    static RtuApi api() {
        return di().getApiManager().getApi();
    }

    /**
     * Returns null for an entry the screen has removed, which the service tests rely on.
     */
    static Preference pref(SettingsPreferencesActivity screen, int key) {
        return screen.findPreference(screen.getString(key));
    }

    private ActivityController<SettingsPreferencesActivity> openSettings() throws Exception {
        return openSettings(server);
    }

    /** Signs in as alice and opens Settings from the phone screen's "Other" menu. */
    static ActivityController<SettingsPreferencesActivity> openSettings(RtuServer server) throws Exception {
        Activity phone = TestApp.signInOnLoginScreen("alice", "alice123", server.getPort());
        assertTrue(String.valueOf(phone), phone instanceof PhoneActivity);
        // Settings read the SIP account, so the test waits until it is loaded.
        waitFor(() -> di().getSipAccountRepository().getSipAccount().getValue() != null);
        // Cleared so the next started activity is the one the Settings menu item starts.
        shadowOf(TestApp.app()).clearNextStartedActivities();
        phone.findViewById(R.id.bot_nav_other).performClick();
        PopupMenu other = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(other).getOnMenuItemClickListener().onMenuItemClick(other.getMenu().findItem(R.id.menu_settings));
        Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(SettingsPreferencesActivity.class.getName(), next.getComponent().getClassName());
        // Not yet known to be offered: the DND switch stays disabled until the screen has read the server's DND state.
        di().getSettingsRepository().setDNDEnabled(false);
        // The screen is built from the very intent the menu started.
        return Robolectric.buildActivity(SettingsPreferencesActivity.class, next).setup();
    }

    /**
     * Idles first so pending starts are recorded. It then fails on no start or a wrong class, and
     * returns the intent so a caller can build that activity from it.
     */
    static Intent assertStarted(Class<? extends Activity> type) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }
}
