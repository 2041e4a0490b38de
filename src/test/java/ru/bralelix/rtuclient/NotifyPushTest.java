/*
 * Robolectric tests that deliver push messages through TestApp.sendPush and check the resulting
 * notifications, calls and call history. The push types covered are IM, IM_HIDE, INCOMING_CALL,
 * INCOMING_CALL_HIDE and INCOMING_CALL_MISSED. The class also holds the static helpers that
 * NotifyJobsTest imports: di, signIn, notifications, title, text and im. Setup and teardown are
 * the same as there: a stub server on a free port and a fresh WorkManager per test, both released
 * afterwards.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import ru.bralelix.rtuclient.business.account.SignInUseCase;
import ru.bralelix.rtuclient.di.Di;
import ru.bralelix.rtuclient.model.AuthNode;
import rtustub.RtuServer;
import stubs.sip.SipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bralelix.rtuclient.TestApp.waitFor;

/** Pushes delivered to the declared messaging service, as the push server does. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotifyPushTest {
    /**
     * Stub server for one test, started in setUp and stopped in tearDown.
     */
    private RtuServer server;

    @Before
    public void setUp() throws Exception {
        server = RtuServer.start(0);
        TestApp.freshWorkManager();
    }

    @After
    public void tearDown() {
        server.stop();
        WorkManagerImpl.setDelegate(null);
    }

    // --- helpers shared by the Notify tests

    static Di di() {
        // Every helper and test reaches app services through this container, taken from the Kotlin
        // companion of SoftphoneApplication.
        return SoftphoneApplication.Companion.getDi();
    }

    /**
     * Signs alice in as the login screen does (account saved, SignInUseCase, logged-in flag, then
     * the registration update the phone screen's start makes), without opening screens.
     */
    static void signIn(RtuServer rtu) throws Exception {
        // Every media source reports a 500 ms duration with no preparation delay, so sounds the
        // app plays can be prepared by the shadow media player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Clears state the SIP stub kept from earlier tests.
        SipServer.reset();
        TestApp.grantAllPermissions();
        // Points at the loopback address and the port of this test's stub server.
        AuthNode node = new AuthNode("127.0.0.1:" + rtu.getPort(), "", true);
        // One flag per asynchronous step, set by that step's callback and awaited in order. It is
        // an array so the lambdas can write to it.
        boolean[] done = new boolean[3];
        di().getCreateLocalAccountUseCase().createAccount("alice", node, () -> {
            done[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        waitFor("local account", () -> done[0]);
        di().getSignInUseCase().signIn("alice", "alice123", node, new SignInUseCase.SignInListener() {
            @Override public void onSuccess() { done[1] = true; }
            @Override public void onNeedToSelectTerminal() { }
            @Override public void onAuthError() { }
            @Override public void onPasswordExpired() { }
            @Override public void onNetworkError(int errorCode) { }
            @Override public void onUnknownError() { }
            @Override public void onTerminalsUnavailable() { }
        });
        waitFor("sign-in", () -> done[1]);
        di().getEditLocalAccountUseCase().editAccount(
                di().getGetLocalAccountUseCase().getLocalAccount().copy("alice", node, true, ""), ok -> {
                    done[2] = true;
                    return kotlin.Unit.INSTANCE;
                });
        waitFor("logged-in flag", () -> done[2]);
        di().getUpdateRegistrationUseCase().updateRegistration(true);
        // Registration is done once the SIP account LiveData holds a value.
        waitFor("SIP account", () -> di().getSipAccountRepository().getSipAccount().getValue() != null);
    }


    /**
     * A shadow over the system NotificationManager; getNotification returns null for an id with
     * nothing posted.
     */
    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static String title(Notification n) {
        // String.valueOf turns a missing extra into the string "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static JSONObject im(String eventId, String number, String text) throws Exception {
        return new JSONObject().put("eventId", eventId).put("imLogin", "sip:" + number + "@127.0.0.1")
                .put("loc-args", new JSONArray().put(text));
    }

    // --- jobs

    @Test
    public void imPushShowsOneNotificationPerSenderGroupsSendersHidesAndClearsWhenHistoryOpens() throws Exception {
        // Registers the contacts provider before sign-in.
        TestApp.registerContactsProvider();
        signIn(server);

        TestApp.sendPush("IM", im("42", "1002", "Hello"));
        Notification n = notifications().getNotification(4009);
        // With one sender, the title is that sender's number and the text is the message.
        assertEquals("1002", title(n));
        assertEquals("Hello", text(n));

        TestApp.sendPush("IM", im("43", "1003", "Hi there"));
        n = notifications().getNotification(4009);
        // A second sender turns it into a summary: the title carries the count 2 and the text
        // lists both numbers, in either order.
        assertEquals(TestApp.app().getString(R.string.total_messages, 2), title(n));
        assertTrue(text(n), text(n).equals("1002, 1003") || text(n).equals("1003, 1002"));

        // Hiding event 43 removes the second sender, so the notification goes back to the
        // single-sender form for 1002.
        TestApp.sendPush("IM_HIDE", new JSONObject().put("eventId", "43"));
        n = notifications().getNotification(4009);
        assertEquals("1002", title(n));

        // Tapping it opens the history of that sender, which clears the IM notification.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent carries the sender's number in EXTRA_PHONE.
        assertEquals("1002", tap.getStringExtra("EXTRA_PHONE"));
        // The activity class is taken from the intent's component and built with the tap intent
        // itself, so it sees the same extras.
        Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup();
        ShadowLooper.idleMainLooper();
        assertNull(notifications().getNotification(4009));
    }

    @Test
    public void incomingCallPushBringsTheCallAndHideCallPushDropsAPendingOne() throws Exception {
        signIn(server);
        // The SIP stub is given the call before the push names that call_id.
        SipServer.placeCall("push-call-1", "1002", "Bob Brown", false);
        TestApp.sendPush("INCOMING_CALL", new JSONObject().put("call_id", "push-call-1").put("to", "1002"));
        // The notification is found by its call category rather than by a fixed id.
        waitFor("incoming-call notification", () -> incomingCallNotification() != null);
        assertEquals(TestApp.app().getString(R.string.incoming_call), title(incomingCallNotification()));

        // A call announced by push whose INVITE has not come yet is dropped by the hide push.
        SipServer.hangUp("1002");
        // The first call must be over before the second push arrives.
        waitFor("call ended", () -> di().getCallManager().getFocusedCall() == null);
        TestApp.sendPush("INCOMING_CALL", new JSONObject().put("call_id", "push-call-2").put("to", "1003"));
        // No SIP call is placed for push-call-2, so it stays in CallManager's started-incoming
        // list until the hide push with the same call_id removes it.
        assertEquals(1, pendingIncomingCalls().size());
        TestApp.sendPush("INCOMING_CALL_HIDE", new JSONObject().put("call_id", "push-call-2"));
        assertEquals(0, pendingIncomingCalls().size());
    }

    /**
     * Returns the first posted notification in the call category, or null if there is none.
     */
    private static Notification incomingCallNotification() {
        for (Notification n : notifications().getAllNotifications())
            if (Notification.CATEGORY_CALL.equals(n.category)) return n;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> pendingIncomingCalls() throws Exception {
        java.lang.reflect.Field f = ru.bralelix.rtuclient.core.CallManager.class.getDeclaredField("startedIncomingCalls");
        f.setAccessible(true);
        return (List<Object>) f.get(di().getCallManager());
    }

    @Test
    public void missedCallPushFetchesTheServersMissedCallsIntoTheCallLogAndNotification() throws Exception {
        signIn(server);
        // One missed-call push makes the app fetch every missed call the server holds. Two are
        // expected here, in the notification text and in the history count.
        TestApp.sendPush("INCOMING_CALL_MISSED", new JSONObject().put("call_id", "call-0002"));
        waitFor("missed-call notification", () -> notifications().getNotification(4007) != null);
        assertEquals(TestApp.app().getString(R.string.missed_event) + " (2)", text(notifications().getNotification(4007)));
        assertEquals(2, di().getHistoryRepository().getMissedEventsCount());
        // Saved in the call log, then deleted on the server.
        assertTrue(di().getMissedCallsGateway().getServerMissedCalls().execute().isEmpty());
    }
}
