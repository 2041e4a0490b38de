/*
 * Checks the app's push handling and two background workers against an RtuServer, with a user
 * signed in through NotifyPushTest's helpers. Pushes go in through TestApp.sendPush and results
 * are read from the notification manager; workers are requested and the paused main looper is
 * idled so their work finishes before the asserts. Notifications are cancelled between steps so
 * that a later check sees only what that step posted.
 */
package ru.bralelix.rtuclient;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.impl.WorkManagerImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import ru.bralelix.rtuclient.core.VoicemailWorker;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.bralelix.rtuclient.NotifyPushTest.di;
import static ru.bralelix.rtuclient.NotifyPushTest.im;
import static ru.bralelix.rtuclient.NotifyPushTest.notifications;
import static ru.bralelix.rtuclient.NotifyPushTest.signIn;
import static ru.bralelix.rtuclient.NotifyPushTest.text;

/** The push parser's branches and the workers' server and local modes. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotifyBranchesTest {
    private RtuServer server;

    @Before
    public void setUp() throws Exception {
        server = RtuServer.start(0);
        TestApp.freshWorkManager();
        signIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the WorkManager delegate so no instance carries into the next test.
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Removes a posted notification so the next check sees only newly posted ones.
     */
    private static void cancel(int id) {
        ((NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    @Test
    public void malformedAndUnknownPushesAreDroppedWithoutHarm() throws Exception {
        // An unknown type, an IM without text, a login without a host, a non-numeric id and an
        // empty hide are each dropped without a notification.
        TestApp.sendPush("SOMETHING_NEW", im("1", "1002", "x"));
        TestApp.sendPush("IM", new JSONObject().put("eventId", "2").put("imLogin", "sip:1002@127.0.0.1")); // no text
        TestApp.sendPush("IM", im("3", "1002", "no host").put("imLogin", "1002"));
        TestApp.sendPush("IM", im("not-a-number", "1002", "bad id"));
        TestApp.sendPush("IM_HIDE", new JSONObject());
        assertEquals(0, notifications().size());

        // A well-formed IM still goes through and shows under id 4009.
        TestApp.sendPush("IM", im("4", "1002", "fine"));
        assertEquals("fine", text(notifications().getNotification(4009)));
    }

    @Test
    public void missedCallsServerModeSurvivesAnUnreachableServerAndLocalModeShowsTheStoredCalls() throws Exception {
        // The server mode fetches the missed calls and stores them, here two.
        MissedCallsNotificationWorker.requestMissedCalls(TestApp.app(), false);
        ShadowLooper.idleMainLooper();
        assertEquals(2, di().getHistoryRepository().getMissedEventsCount());
        cancel(4007);

        // With the server stopped the same request posts nothing and keeps the stored count.
        server.stop();
        MissedCallsNotificationWorker.requestMissedCalls(TestApp.app(), false);
        ShadowLooper.idleMainLooper();
        assertNull(notifications().getNotification(4007));
        assertEquals(2, di().getHistoryRepository().getMissedEventsCount());

        // The local mode shows the stored calls, with the count appended in brackets.
        MissedCallsNotificationWorker.requestMissedCalls(TestApp.app(), true);
        ShadowLooper.idleMainLooper();
        assertEquals(TestApp.app().getString(R.string.missed_event) + " (2)", text(notifications().getNotification(4007)));
    }

    @Test
    public void voicemailFetchNotifiesOnlyOnChangesAndNotifyWithTheSettingOffClearsIt() throws Exception {
        di().getSettingsRepository().setUnheardVoicemailStatusEnabled(true);
        // The first fetch finds unheard voicemail and notifies.
        VoicemailWorker.requestVoicemail(TestApp.app(), "ACTION_VOICEMAIL_FETCH_DATA");
        ShadowLooper.idleMainLooper();
        assertEquals(TestApp.app().getString(R.string.unheard_voicemail), text(notifications().getNotification(4008)));
        cancel(4008);

        // An unchanged list posts nothing.
        VoicemailWorker.requestVoicemail(TestApp.app(), "ACTION_VOICEMAIL_FETCH_DATA"); // same list
        ShadowLooper.idleMainLooper();
        assertNull(notifications().getNotification(4008));

        // The notify action shows the notification without any change in the list.
        VoicemailWorker.requestVoicemail(TestApp.app(), "ACTION_VOICEMAIL_NOTIFY");
        ShadowLooper.idleMainLooper();
        assertEquals(TestApp.app().getString(R.string.unheard_voicemail), text(notifications().getNotification(4008)));
        di().getSettingsRepository().setUnheardVoicemailStatusEnabled(false);
        // With the setting off, the notify action clears the notification, and the unread count is
        // zero.
        VoicemailWorker.requestVoicemail(TestApp.app(), "ACTION_VOICEMAIL_NOTIFY");
        ShadowLooper.idleMainLooper();
        assertNull(notifications().getNotification(4008));
        assertEquals(0, di().getHistoryRepository().getUnreadVoicemailMessagesCount());
    }
}
