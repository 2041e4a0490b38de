/*
 * Robolectric tests that start notifications and periodic work through the same entry points the
 * app uses: a re-created Application, an activity resume, settings switches, system broadcasts and
 * a sync adapter run on its own thread. Each test gets a stub server and a fresh WorkManager in
 * setUp, then signs in with the helper imported from NotifyPushTest. The main looper is paused, so
 * background results are awaited with TestApp.waitFor and posted tasks are run with ShadowLooper.
 * Notifications are read by id through the shared ShadowNotificationManager helpers. Periodic work
 * is checked by reading the stored interval of its unique work.
 */
package ru.bralelix.rtuclient;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.core.SoftphoneManager;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.sync.RtuClientContactsSyncAdapterService;
import ru.bralelix.rtuclient.ui.AboutActivity;
import ru.bralelix.rtuclient.ui.SettingsPreferencesActivity;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bralelix.rtuclient.NotifyPushTest.di;
import static ru.bralelix.rtuclient.NotifyPushTest.notifications;
import static ru.bralelix.rtuclient.NotifyPushTest.signIn;
import static ru.bralelix.rtuclient.NotifyPushTest.text;
import static ru.bralelix.rtuclient.NotifyPushTest.title;
import static ru.bralelix.rtuclient.TestApp.waitFor;

/** Notifications and background work, each started the way the program starts it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotifyJobsTest {
    /**
     * Stub server for one test, started in setUp and stopped in tearDown.
     */
    private RtuServer server;

    @Before
    public void setUp() throws Exception {
        // Started with port 0; the port actually in use is read back through getPort when signing
        // in.
        server = RtuServer.start(0);
        TestApp.freshWorkManager();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the WorkManagerImpl singleton so the next test's freshWorkManager call installs
        // its own instance instead of reusing this one.
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Returns the repeat interval of a unique periodic work in minutes. It first requires exactly
     * one entry under that name in an unfinished state, then reads the stored WorkSpec. TimeUnit
     * truncates, so 900000 ms gives 15 and 90000 ms gives 1.
     */
    private static long periodMinutes(String uniqueWork) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(TestApp.app()).getWorkInfosForUniqueWork(uniqueWork).get();
        assertEquals(1, infos.size());
        assertFalse(infos.get(0).getState().isFinished());
        // The interval comes from the WorkSpec row in WorkManager's own database, looked up by the
        // work's UUID as a string.
        WorkSpec spec = WorkManagerImpl.getInstance(TestApp.app()).getWorkDatabase().workSpecDao()
                .getWorkSpec(infos.get(0).getId().toString());
        return TimeUnit.MILLISECONDS.toMinutes(spec.intervalDuration);
    }

    /**
     * Walks the view tree depth first, parent before children, and appends the text of every
     * TextView to out. Views that are neither TextView nor ViewGroup add nothing. It returns out
     * so the call can be used inline.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void aProcessStartedWithALoggedInAccountShowsPushNotifications() throws Exception {
        signIn(server);
        // A new process over the stored account: the Application is created again.
        ((SoftphoneApplication) TestApp.app()).onCreate();
        // Runs the tasks onCreate posted to the paused main looper before the push arrives.
        ShadowLooper.idleMainLooper();

        // The notification is asserted right after sendPush with no wait, so the IM notification
        // must already be posted when sendPush returns.
        TestApp.sendPush("IM", NotifyPushTest.im("7", "1002", "After restart"));
        assertEquals("After restart", text(notifications().getNotification(4009)));
    }

    @Test
    public void missedCallsAreFetchedOnResumeListedInTheNotificationClearedByItsClearActionAndRefreshedPeriodically() throws Exception {
        signIn(server);
        Robolectric.buildActivity(AboutActivity.class).setup(); // every activity resume asks the server
        // Polls until the fetched missed calls produce the notification. The " (2)" suffix in the
        // text matches the two numbers found in the expanded rows and the two entries in the
        // history list.
        waitFor("missed-call notification", () -> notifications().getNotification(4007) != null);
        Notification n = notifications().getNotification(4007);
        assertEquals(TestApp.app().getString(R.string.missed_event) + " (2)", text(n));
        // bigContentView is a RemoteViews; applying it against a throwaway FrameLayout inflates
        // real views so that texts can collect the row labels.
        ViewGroup parent = new FrameLayout(TestApp.app());
        List<String> rows = texts(n.bigContentView.apply(TestApp.app(), parent), new ArrayList<>());
        assertTrue(rows.toString(), rows.contains("1002") && rows.contains("1003"));
        assertEquals(2, di().getHistoryRepository().getMissedEventsList().size());

        // Sending the delete intent plays the user clearing the notification. Idling the looper
        // lets the app handle it, after which the notification is gone and the missed count is 0.
        n.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(notifications().getNotification(4007));
        assertEquals(0, di().getHistoryRepository().getMissedEventsCount());

        // Scheduling registers the unique periodic work. periodMinutes has just shown there is
        // exactly one entry, so after cancelling, get(0) is that same entry in the CANCELLED
        // state.
        di().getSoftphoneManager().scheduleRefreshMissedCallsTask();
        assertEquals(Constants.MISSED_CALLS_UPDATE_IN_MINUTES, periodMinutes(SoftphoneManager.WORK_REFRESH_MISSED_CALLS));
        di().getSoftphoneManager().cancelRefreshMissedCallsTask();
        assertTrue(WorkManager.getInstance(TestApp.app()).getWorkInfosForUniqueWork(SoftphoneManager.WORK_REFRESH_MISSED_CALLS)
                .get().get(0).getState() == WorkInfo.State.CANCELLED);
    }

    @Test
    public void unheardVoicemailNotificationFromTheSettingsSwitchCallsTheVoicemailBoxAndRefreshesPeriodically() throws Exception {
        signIn(server);
        SettingsPreferencesActivity settings = Robolectric.buildActivity(SettingsPreferencesActivity.class).setup().get();
        Preference unheard = settings.findPreference(settings.getString(R.string.key_voicemail_show_unheard));
        // The screen attaches its change listener asynchronously, so the switch is only flipped
        // once the listener is there.
        waitFor("voicemail switch", () -> unheard.getOnPreferenceChangeListener() != null);
        // Calls the activity's change handler directly with true, as toggling the switch on would.
        settings.onPreferenceChange(unheard, true);
        waitFor("voicemail notification", () -> notifications().getNotification(4008) != null);
        Notification n = notifications().getNotification(4008);
        assertEquals(TestApp.app().getString(R.string.unheard_voicemail), text(n));

        // Tapping the notification places a call. The test then polls until the focused call's
        // remote number is the voicemail box number.
        n.contentIntent.send();
        waitFor("call to the voicemail box", () -> {
            RtuClientCall call = di().getCallManager().getFocusedCall();
            return call != null && "*98".equals(call.getRemoteNumber());
        });

        // Same schedule-then-cancel check as for missed calls, against the voicemail interval
        // constant and work name.
        di().getSoftphoneManager().scheduleRefreshVoicemailTask();
        assertEquals(Constants.VOICEMAIL_UPDATE_IN_MINUTES, periodMinutes(SoftphoneManager.WORK_REFRESH_VOICEMAIL));
        di().getSoftphoneManager().cancelRefreshVoicemailTask();
        assertTrue(WorkManager.getInstance(TestApp.app()).getWorkInfosForUniqueWork(SoftphoneManager.WORK_REFRESH_VOICEMAIL)
                .get().get(0).getState() == WorkInfo.State.CANCELLED);
    }

    @Test
    public void dndNotificationFollowsTheSettingsAndStaysAwayOnceSwipedAndTheStatusNotificationFollowsTheNetwork() throws Exception {
        signIn(server);
        // Not yet known to be offered: the switch stays disabled until the screen has read the server's DND state.
        di().getSettingsRepository().setDNDEnabled(false);
        SettingsPreferencesActivity settings = Robolectric.buildActivity(SettingsPreferencesActivity.class).setup().get();
        Preference dnd = settings.findPreference(settings.getString(R.string.key_do_not_disturb_switcher));
        // Both conditions are needed: the listener must be attached, and the switch enabled only
        // after the server's DND state has been read.
        waitFor("DND switch", () -> dnd.getOnPreferenceChangeListener() != null && dnd.isEnabled());

        // Turning DND on posts notification 4005, whose title is checked against the
        // do_not_disturb string.
        settings.onPreferenceChange(dnd, true);
        waitFor("DND notification", () -> notifications().getNotification(4005) != null);
        Preference alwaysShow = settings.findPreference(settings.getString(R.string.key_always_show_notification));
        assertEquals(TestApp.app().getString(R.string.do_not_disturb), title(notifications().getNotification(4005)));

        // "Always show" off: a dismissible notification; once swiped it is not posted again.
        settings.onPreferenceChange(alwaysShow, false);
        // Lets the app rebuild the notification as dismissible before it is captured for its
        // delete intent.
        ShadowLooper.idleMainLooper();
        Notification n = notifications().getNotification(4005);
        ((android.app.NotificationManager) TestApp.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancel(4005);
        n.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        // Holds the callback result so the lambda passed to waitFor can read it once the use case
        // reports success.
        java.util.concurrent.atomic.AtomicBoolean read = new java.util.concurrent.atomic.AtomicBoolean();
        // Forces a new read of the server's DND state, the path that could post the notification
        // again.
        di().getUpdateDndStatusUseCase().updateDNDStatus(new ru.bralelix.rtuclient.business.dnd.UpdateDndStatusUseCase.OnReadyListener() {
            @Override public void onSuccess() { read.set(true); }
            @Override public void onError() { }
        });
        // Waits until the read has succeeded and the app has recorded the manual close.
        waitFor("DND state read", () -> read.get() && di().getSettingsRepository().isDNDNotificationClosedManually());
        // Advances main-looper time by a second so delayed posts would run before absence is
        // asserted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(notifications().getNotification(4005));

        // DND off: gone, and switching "always show" does not bring it back.
        waitFor("DND switch on", () -> dnd.isEnabled() && ((androidx.preference.SwitchPreferenceCompat) dnd).isChecked());
        // Switching DND off must remove the notification, and setting "always show" back on
        // afterwards must not repost it.
        settings.onPreferenceChange(dnd, false);
        waitFor("DND off", () -> !di().getSettingsRepository().getDoNotDisturbOption());
        ShadowLooper.idleMainLooper();
        settings.onPreferenceChange(alwaysShow, true);
        ShadowLooper.idleMainLooper();
        assertNull(notifications().getNotification(4005));

        // The status notification follows the network: shown offline, gone online.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) TestApp.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so the online state can be restored later.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network reads as offline. The CONNECTIVITY_ACTION broadcast makes the app
        // re-check connectivity and update status notification 4002.
        shadowOf(cm).setActiveNetworkInfo(null);
        TestApp.app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(TestApp.app().getString(R.string.offline), text(notifications().getNotification(4002)));
        shadowOf(cm).setActiveNetworkInfo(online);
        TestApp.app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertNull(notifications().getNotification(4002));
    }

    @Test
    public void bootStartsAutostartWhichReadsTheDndStateAndSchedulesTheMissedCallsRefresh() throws Exception {
        signIn(server);
        // Clearing the flag first means it can only become true again when the state is read after
        // boot, which the waitFor relies on.
        di().getSettingsRepository().setDNDEnabled(false);
        // The boot broadcast goes through the app's registered receiver, as the system would
        // deliver it.
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The server's DND state is read (DND offered, off), so the missed-calls refresh is scheduled.
        waitFor("DND state read", () -> di().getSettingsRepository().isDNDEnabled());
        assertEquals(Constants.MISSED_CALLS_UPDATE_IN_MINUTES, periodMinutes(SoftphoneManager.WORK_REFRESH_MISSED_CALLS));
    }

    @Test
    public void contactSyncShowsItsProgressAndRemovesItWhenDone() throws Exception {
        TestApp.registerContactsProvider();
        signIn(server);
        // The adapter is held in a static field, reached here by reflection.
        java.lang.reflect.Field field = RtuClientContactsSyncAdapterService.class.getDeclaredField("mSyncAdapter");
        field.setAccessible(true);
        field.set(null, null); // one adapter per process; each test has a fresh application
        // Binding with the sync adapter action creates the adapter and stores it in that field,
        // where it is read back.
        Robolectric.setupService(RtuClientContactsSyncAdapterService.class).onBind(new Intent("android.content.SyncAdapter"));
        AbstractThreadedSyncAdapter adapter = (AbstractThreadedSyncAdapter) field.get(null);
        // The account signIn created; index 0 assumes it exists.
        Account account = AccountManager.get(TestApp.app()).getAccountsByType(TestApp.app().getString(R.string.account_type))[0];
        ContentProviderClient client = TestApp.app().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
        // The system's sync manager runs the sync on a thread of its own.
        Thread sync = new Thread(() -> adapter.onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, client, new SyncResult()));
        // The sync runs on its own thread while this thread drives the main looper below.
        sync.start();
        // Main-thread tasks one at a time, noting each change of the sync notification's text.
        List<String> shown = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Wall-clock limit of 30 s, so the loop ends even if the sync never finishes.
        long end = System.currentTimeMillis() + 30_000;
        // The loop goes on while the sync thread is alive or tasks are still queued. When the
        // looper is idle it sleeps 10 ms to give the sync thread time to post.
        while ((sync.isAlive() || !main.isIdle()) && System.currentTimeMillis() < end) {
            if (main.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            // Runs exactly one task, so every intermediate state of the notification is observed,
            // not just the final one.
            main.runOneTask();
            Notification n = notifications().getNotification(4006);
            String now = n == null ? null : text(n);
            // A text is recorded only when it differs from the last one recorded, and a leading
            // null is skipped. Reading null, L, L, "L (1/3)", null gives [L, "L (1/3)", null].
            if (shown.isEmpty() ? now != null : !java.util.Objects.equals(now, shown.get(shown.size() - 1))) shown.add(now);
        }
        client.close();
        String label = TestApp.app().getString(R.string.contacts_sync);
        // The sync first shows the bare label, then a progress text starting with "(1/", and the
        // last state recorded is null, meaning the notification was removed.
        assertEquals(label, shown.get(0));
        assertTrue(shown.toString(), shown.get(1).startsWith(label + " (1/"));
        assertNull(shown.get(shown.size() - 1));
    }
}
