/*
 * Tests outgoing calls started from the phone screen's dialer, with SipServer as the called party,
 * which can answer, ring, hang up or fail registrations. Each test dials, opens the CallActivity
 * the app started and advances the main looper's clock with pass or waitTicking, so the app's
 * timers run. These timers cover local description gathering, the call duration, the
 * unanswered-call timeout and the delayed close of the end screen. The checks cover call state,
 * the shown fragment and texts, what SipServer saw, the last number in history, and the refusal of
 * a second call while the first is only ringing.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.ui.call.CallActivity;
import ru.bralelix.rtuclient.ui.call.fragment.AudioCallFragment;
import ru.bralelix.rtuclient.ui.call.fragment.EndCallFragment;
import ru.bralelix.rtuclient.ui.call.fragment.OutgoingVideoCallFragment;
import ru.bralelix.rtuclient.ui.call.fragment.VideoCallFragment;
import rtustub.RtuServer;
import stubs.sip.SipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.bralelix.rtuclient.CallSupport.*;
import static ru.bralelix.rtuclient.TestApp.waitFor;

/** Outgoing calls placed from the dialer, against the SIP stand-in as the called party. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CallOutgoingTest {
    /**
     * Started for each test in setUp and stopped in tearDown.
     */
    private RtuServer rtu;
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

    @Test
    public void audioCallFromTheDialerRingsConnectsCountsAndEndsInHistory() throws Exception {
        // With auto answer off, the call keeps ringing until the test answers it.
        SipServer.setAutoAnswer(false);
        ((EditText) phone.findViewById(R.id.edNumber)).setText("5551001");
        click(phone, R.id.btCallAudio);
        // Only presence is checked, so the call screen is opened while still dialing and its
        // Dialing… text can be read.
        waitFor("call started", () -> di().getCallManager().getFocusedCall() != null);
        CallActivity screen = openCallScreen();
        assertTrue(texts(screen).toString(), texts(screen).contains("Dialing…"));

        // the local description is gathered (1 s), then the INVITE goes out
        waitTicking("ringing", () -> SipServer.state("5551001").equals("ringing"));
        RtuClientCall call = di().getCallManager().getFocusedCall();
        waitFor("ringing shown", () -> texts(screen).contains("Ringing…"));

        SipServer.answer("5551001");
        waitFor("answered", () -> call.getState() == RtuClientCall.State.Audio);
        // Runs the tasks posted by the state change, so the fragment swap is done before it is
        // read.
        pass(0);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AudioCallFragment);
        assertTrue(texts(screen).toString(), texts(screen).contains("Active call"));
        // The duration uses wall-clock time, so waitTicking's real sleeps are what let it reach
        // 00:02.
        waitTicking("duration counts", () -> texts(screen).contains("00:02"));

        // the app opened again from the launcher during the call shows the call
        Activity again = TestApp.launch();
        // Launching the app during a call brings up the call screen, showing the number, the state
        // and the decline button.
        assertTrue(String.valueOf(again), again instanceof CallActivity);
        assertTrue(texts(again).toString(), texts(again).containsAll(java.util.Arrays.asList("5551001", "Active call")));
        assertTrue(again.findViewById(R.id.ibDecline).isShown());

        click(screen, R.id.ibDecline);
        // Declining ends the call at once, before the looper runs anything further.
        assertEquals(RtuClientCall.State.End, call.getState());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EndCallFragment);
        waitFor("the other party sees the end", () -> SipServer.state("5551001").equals("ended"));
        // The ended call's number becomes the last number in history.
        assertEquals("5551001", di().getHistoryRepository().getLastNumber());
        // After 2 s of looper time, the end screen is finishing.
        pass(2000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void videoCallFromTheDialerShowsTheCameraThenTheVideoScreen() throws Exception {
        RtuClientCall call = dial(phone, "5551002", true);
        // A video dial starts in OutgoingVideo, with OutgoingVideoCallFragment shown until the
        // call reaches Video.
        assertEquals(RtuClientCall.State.OutgoingVideo, call.getState());
        CallActivity screen = openCallScreen();
        assertTrue(shown(screen) instanceof OutgoingVideoCallFragment);
        waitState(call, RtuClientCall.State.Video);
        assertTrue(SipServer.sdp("5551002").contains("m=video"));
        assertTrue(shown(screen) instanceof VideoCallFragment);
    }

    @Test
    public void aDeclinedCallEndsAndAnUnansweredOneIsGivenUpAfter33Seconds() throws Exception {
        SipServer.setAutoAnswer(false);
        RtuClientCall declined = dial(phone, "5551003", false);
        CallActivity screen = openCallScreen();
        waitTicking("ringing", () -> declined.isRinging());
        // A remote hang-up while ringing is how the callee declines; the call ends and the end
        // screen shows.
        SipServer.hangUp("5551003");
        waitFor("declined", () -> declined.getState() == RtuClientCall.State.End);
        assertTrue(shown(screen) instanceof EndCallFragment);

        RtuClientCall unanswered = dial(phone, "5551004", false);
        waitTicking("ringing", () -> unanswered.isRinging());
        // With no answer, 33 s of looper time make the app give up: the call ends, and SipServer
        // sees it ended.
        pass(33_000);
        assertEquals(RtuClientCall.State.End, unanswered.getState());
        waitFor("the app hung up", () -> SipServer.state("5551004").equals("ended"));
    }

    @Test
    public void aRegistrationErrorRestartsTheSipLibraryAndTheCallGoesThrough() throws Exception {
        // The first two registrations fail with 503, yet the call still connects.
        SipServer.failRegistrations(2, 503);
        RtuClientCall call = dial(phone, "5551005", false);
        waitState(call, RtuClientCall.State.Audio);

        click(openCallScreen(), R.id.ibDecline);
        // Three failures this time, one more than before, and they are enough to end the next
        // call.
        SipServer.failRegistrations(3, 503);
        java.util.List<String> states = new java.util.ArrayList<>();
        // States come from the event manager's new-call-state events, since no call reference is
        // taken for this dial.
        di().getEventManager().subscribe((id, intent) -> {
            if (id == Constants.EVENT_NEW_CALL_STATE) states.add(intent.getStringExtra("EXTRA_CALL_STATE"));
        });
        ((EditText) phone.findViewById(R.id.edNumber)).setText("5551006");
        click(phone, R.id.btCallAudio);
        // three registrations fail, each followed by a restart of the library, and the third ends the call
        waitTicking("the call ended by the registration error " + states, () -> states.contains("End"));
        // An empty state means SipServer never received an INVITE for the number.
        assertEquals("no INVITE was sent", "", SipServer.state("5551006"));
    }

    @Test
    public void aSecondCallIsPlacedOnlyWhileTheFirstIsConnected() throws Exception {
        SipServer.setAutoAnswer(false);
        RtuClientCall first = dial(phone, "5551007", false);
        waitTicking("ringing", () -> first.isRinging());
        ((EditText) phone.findViewById(R.id.edNumber)).setText("5551008");
        click(phone, R.id.btCallAudio);
        // While the first call is only ringing, a second dial is refused with a toast.
        waitFor("refused", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("another call is in progress"));

        SipServer.answer("5551007");
        waitState(first, RtuClientCall.State.Audio);
        SipServer.setAutoAnswer(true);
        // Once the first call is connected, a second one is placed and connected, and the first
        // stays active and connected.
        RtuClientCall second = dial(phone, "5551008", false);
        waitState(second, RtuClientCall.State.Audio);
        assertTrue(first.isActive() && first.isConnected());
    }
}
