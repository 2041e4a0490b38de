/*
 * Tests incoming calls that reach the app through a push. ring sets the call up on SipServer,
 * sends an INCOMING_CALL push with the call id and the called number, then waits until the focused
 * call is this number's incoming call and SipServer reports it ringing. The tests act through the
 * ringing notification's full-screen intent or its Video action, opened as CallActivity. They then
 * check the call state, the fragment shown, the notifications posted, what SipServer saw, the
 * missed-call history, and the Do Not Disturb filter around a held call.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.ui.call.CallActivity;
import ru.bralelix.rtuclient.ui.call.fragment.AudioCallFragment;
import ru.bralelix.rtuclient.ui.call.fragment.EndCallFragment;
import ru.bralelix.rtuclient.ui.call.fragment.IncomingCallFragment;
import ru.bralelix.rtuclient.ui.call.fragment.VideoCallFragment;
import rtustub.RtuServer;
import stubs.sip.SipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bralelix.rtuclient.CallSupport.*;
import static ru.bralelix.rtuclient.TestApp.waitFor;

/** Incoming calls announced by push: the SIP stand-in places the call, the push server delivers its id. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CallIncomingTest {
    /**
     * Started for each test in setUp and stopped in tearDown.
     */
    private RtuServer rtu;
    /**
     * The phone screen after signing in; the hold test dials its first call from it.
     */
    private Activity phone;

    @Before
    public void setUp() throws Exception {
        rtu = RtuServer.start(0);
        phone = signIn(rtu);
    }

    @After
    public void tearDown() {
        rtu.stop();
    }

    /** The caller dials the app: the server sends the push, and the call rings with its notification. */
    private RtuClientCall ring(String pushId, String number, String name, boolean video) throws Exception {
        // The call exists on the SIP side first; the push that follows carries its id and the
        // called number.
        SipServer.placeCall(pushId, number, name, video);
        TestApp.sendPush("INCOMING_CALL", new JSONObject().put("call_id", pushId).put("to", number));
        // Requiring both the number and the Incoming state ends the wait only when the push has
        // led to this call ringing in the app, not on an earlier focused call.
        waitFor("the INVITE after the REFER", () -> di().getCallManager().getFocusedCall() != null
                && di().getCallManager().getFocusedCall().getRemoteNumber().equals(number)
                && di().getCallManager().getFocusedCall().getState().toString().equals("Incoming"));
        // The app's ringing progress must have reached SipServer too, so that a later answer,
        // decline or remote hang-up acts on a ringing call.
        waitFor("progress sent", () -> SipServer.state(number).equals("ringing"));
        return di().getCallManager().getFocusedCall();
    }

    @Test
    public void pushedCallRingsWithNotificationAndIsAnsweredOnTheScreen() throws Exception {
        RtuClientCall call = ring("push-1", "5552002", "Bob Caller", false);
        // The incoming call is announced by a notification titled Incoming call, whose text is the
        // caller's name passed to placeCall.
        Notification n = notification("Incoming call");
        assertNotNull(n);
        assertEquals("Bob Caller", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // open builds CallActivity from the intent saved in the notification's full-screen pending
        // intent, the screen the system would show for it.
        CallActivity screen = open(n.fullScreenIntent);
        assertTrue(shown(screen) instanceof IncomingCallFragment);
        assertTrue(texts(screen).toString(), texts(screen).contains("Incoming call") && texts(screen).contains("Bob Caller"));

        clickText(screen, "Answer");
        // Answering on the screen connects audio, and SipServer records the call as answered.
        waitState(call, RtuClientCall.State.Audio);
        assertEquals("answered", SipServer.state("5552002"));
        assertTrue(shown(screen) instanceof AudioCallFragment);
        // The ringing notification is replaced by the call's own notification, whose text carries
        // the running duration; the clock has to tick to reach 00:01.
        waitTicking("the ringing notification turns into the call's", () -> notifications().contains("RTU Client: Bob Caller (00:01)"));
        assertNull(notification("Incoming call"));

        // A remote hang-up ends the call, and the screen switches to EndCallFragment.
        SipServer.hangUp("5552002");
        waitFor("remote hang-up", () -> call.getState() == RtuClientCall.State.End);
        assertTrue(shown(screen) instanceof EndCallFragment);
    }

    @Test
    public void pushedVideoCallIsAnsweredWithVideoFromTheNotification() throws Exception {
        RtuClientCall call = ring("push-2", "5552003", "", true);
        Notification n = notification("Incoming call");
        // The Video action is the notification's last action; sending it answers the call with
        // video.
        Notification.Action video = n.actions[n.actions.length - 1];
        assertEquals("Video", String.valueOf(video.title));
        CallActivity screen = open(video.actionIntent);
        waitState(call, RtuClientCall.State.Video);
        // The session description SipServer recorded for this call has an m=video line, so video
        // was negotiated.
        assertTrue(SipServer.sdp("5552003").contains("m=video"));
        assertTrue(shown(screen) instanceof VideoCallFragment);
    }

    @Test
    public void declinedCallIsRejectedAndACallerWhoGivesUpLeavesAMissedCall() throws Exception {
        RtuClientCall call = ring("push-3", "5552004", "", false);
        CallActivity screen = open(notification("Incoming call").fullScreenIntent);
        // Declining ends the call at once; SipServer sees a rejection, and a declined call is not
        // listed as missed.
        clickText(screen, "Decline");
        assertEquals(RtuClientCall.State.End, call.getState());
        waitFor("rejected", () -> SipServer.state("5552004").equals("rejected"));
        assertFalse(missedFrom("5552004"));

        RtuClientCall second = ring("push-4", "5552005", "", false);
        // This caller hangs up before any answer, so the ringing notification goes away and a
        // missed call from the number appears in history.
        SipServer.hangUp("5552005");
        waitFor("cancelled", () -> second.getState() == RtuClientCall.State.End);
        assertNull(notification("Incoming call"));
        waitFor("missed call listed", () -> missedFrom("5552005"));
    }

    @Test
    public void aCallArrivingDuringATalkHoldsItWhenAnsweredAndResumesItAfter() throws Exception {
        NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Granting policy access lets the app change the interruption filter; with silent mode in
        // call on, Do Not Disturb is set while calls last.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        di().getAudioController().setSilentModeInCall(true);
        RtuClientCall first = dial(phone, "5552010", false);
        waitState(first, RtuClientCall.State.Audio);
        RtuClientCall second = ring("push-5", "5552011", "", false);
        // A call arriving while another is connected gets its own state, IncomingWithExist.
        assertEquals(RtuClientCall.State.IncomingWithExist, second.getState());
        CallActivity screen = open(notification("Incoming call").fullScreenIntent);
        clickText(screen, "Answer");
        waitState(second, RtuClientCall.State.Audio);
        // Answering the second call holds the first, both in the app (Paused) and on SipServer
        // (held).
        assertEquals(RtuClientCall.State.Paused, first.getState());
        waitFor("first held", () -> SipServer.state("5552010").equals("held"));

        SipServer.hangUp("5552011");
        waitFor("second ended", () -> second.getState() == RtuClientCall.State.End);
        // When the second call ends, the first is resumed without user action, and Do Not Disturb
        // stays on because a call remains.
        waitFor("first resumed", () -> SipServer.state("5552010").equals("resumed"));
        waitState(first, RtuClientCall.State.Audio);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());

        SipServer.hangUp("5552010");
        waitFor("first ended", () -> first.getState() == RtuClientCall.State.End);
        // Only when the last call has ended is the filter back to ALL.
        assertEquals("Do Not Disturb is lifted after the last call",
                NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    }

    /**
     * True if any missed-call entry's caller has a clear user name equal to number.
     */
    private static boolean missedFrom(String number) {
        for (org.bralelix.webrtc.sip.SipCallLog log : di().getHistoryRepository().getMissedEventsList())
            if (log.getFrom().getClearUserName().equals(number)) return true;
        return false;
    }
}
