/*
 * Drives the controls of a connected call by clicking them on CallActivity and checks the effects
 * on the app's call object, the audio manager and what SipServer recorded for the dialled number.
 * setUp starts an RtuServer from a patched copy of the seed that adds a second terminal for alice,
 * then signs in. Each test dials a number, waits in talk until the call reaches its audio or video
 * state, then clicks controls. SipServer answers by number with call state, last SDP, received
 * DTMF digits and transfer target; most of these are polled with waitFor because they arrive
 * asynchronously.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.ui.call.CallActivity;
import rtustub.RtuServer;
import stubs.sip.SipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.bralelix.rtuclient.CallSupport.*;
import static ru.bralelix.rtuclient.TestApp.waitFor;

/** The controls of a connected call, used on the call screen; the SIP stand-in is the other party. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CallControlsTest {
    private RtuServer rtu;
    private Activity phone;

    @Before
    public void setUp() throws Exception {
        // alice also has a sleeping app on her tablet: a terminal the call can move to
        java.nio.file.Path seed = java.nio.file.Files.createTempFile("seed", ".xml");
        // Inserts a terminal with id 19 directly before terminal 18 in a temporary copy of the
        // seed; $1 re-emits the matched opening of terminal 18 so that element stays intact.
        java.nio.file.Files.writeString(seed, java.nio.file.Files.readString(java.nio.file.Paths.get("stubs/rtu-server/seed.xml"))
                .replaceFirst("(<terminal id=\"18\")", "<terminal id=\"19\" login=\"alice-tab\" password=\"tab19pw\" client-type=\"Android\" kind=\"LatentRTUClient\" description=\"Tablet@9f8e7d\"><audio>opus</audio></terminal>$1"));
        // Port 0 picks a free port; the patched seed, the keystore and its password are passed
        // together.
        rtu = RtuServer.start(0, seed, java.nio.file.Paths.get("stubs/rtu-server/keystore.jks"), "changeit");
        phone = signIn(rtu);
    }

    @After
    public void tearDown() {
        rtu.stop();
    }

    /**
     * Opens the call screen and waits for Video when the call was dialled with video and Audio
     * otherwise, then calls pass(0) before handing the screen to the test.
     */
    private CallActivity talk(RtuClientCall call) throws Exception {
        CallActivity screen = openCallScreen();
        waitState(call, call.isVideoEnabled() ? RtuClientCall.State.Video : RtuClientCall.State.Audio);
        pass(0);
        return screen;
    }

    @Test
    public void holdResumeMuteSpeakerAndKeypad() throws Exception {
        RtuClientCall call = dial(phone, "5554001", false);
        CallActivity screen = talk(call);
        AudioManager audio = (AudioManager) TestApp.app().getSystemService(Context.AUDIO_SERVICE);

        click(screen, R.id.ibPause);
        assertEquals(RtuClientCall.State.Paused, call.getState());
        // The app's state changes to Paused at once, but the SIP side sees the hold only after
        // signalling, hence the wait; the held offer is expected to carry a=inactive.
        waitFor("held", () -> SipServer.state("5554001").equals("held"));
        assertTrue(SipServer.sdp("5554001").contains("a=inactive"));
        click(screen, R.id.ibPause);
        waitFor("resumed", () -> SipServer.state("5554001").equals("resumed"));
        String resumed = SipServer.sdp("5554001");
        // The resumed offer must carry sendrecv and no inactive attribute left from the hold; the
        // SDP is the assertion message.
        assertTrue(resumed, resumed.contains("a=sendrecv") && !resumed.contains("a=inactive"));
        waitState(call, RtuClientCall.State.Audio);

        click(screen, R.id.ibMute);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(texts(screen).contains("Unmute"));
        click(screen, R.id.ibSpeaker);
        assertTrue(audio.isSpeakerphoneOn());

        click(screen, R.id.ibDtmf);
        click(screen, R.id.one);
        click(screen, R.id.two);
        click(screen, R.id.pound);
        // Digits echo on screen as typed and must reach the other party as DTMF in the same order.
        assertTrue(texts(screen).contains("12#"));
        waitFor("tones heard", () -> SipServer.dtmf("5554001").equals("12#"));
    }

    @Test
    public void blindTransferAndConferenceWithAPickedContact() throws Exception {
        TestApp.addContact("Carol Target", "5554999", false);
        RtuClientCall call = dial(phone, "5554002", false);
        CallActivity screen = talk(call);

        click(screen, R.id.ibAdd);
        waitFor("picker lists the contact", () -> texts(screen).contains("Carol Target"));
        clickText(screen, "Carol Target");
        click(screen, R.id.apply_transfer);
        assertEquals(RtuClientCall.State.Paused, call.getState());
        // Picking a contact from the add button holds the call and sends *# then the number then
        // #, here *#5554999#.
        waitFor("conference code heard", () -> SipServer.dtmf("5554002").equals("*#5554999#"));

        click(screen, R.id.transfer_call);
        clickText(screen, "Carol Target");
        click(screen, R.id.apply_transfer);
        // A blind transfer ends the app's side of the call, and the SIP side records the contact's
        // number as the target.
        waitFor("transferred", () -> call.getState() == RtuClientCall.State.End);
        assertEquals("5554999", SipServer.transferredTo("5554002"));
    }

    @Test
    @Config(qualifiers = "w400dp-h720dp")
    public void transferToTheUsersOtherTerminal() throws Exception {
        RtuClientCall call = dial(phone, "5554003", false);
        CallActivity screen = talk(call);
        // The to-terminal button is shown only once the user's terminals are loaded, so its
        // visibility is polled.
        waitFor("terminals loaded", () -> screen.findViewById(R.id.ibTransferToTerminal).isShown());
        assertTrue(TestApp.visibleTexts(screen.findViewById(R.id.ibTransferToTerminal)).contains("To terminal"));
        assertLaidOutApart(screen);
        click(screen, R.id.ibTransferToTerminal);
        String sipId = di().getSipAccountRepository().getSipAccount().getValue().getSipId();
        // Expected code: *# then the user's SIP id, then * and 19, the tablet terminal added in
        // setUp, then #.
        waitFor("the whole code heard", () -> SipServer.dtmf("5554003").equals("*#" + sipId + "*19#"));
        waitTicking("the app leaves the call", () -> call.getState() == RtuClientCall.State.End);
        // After sending the code the app ends its side, and SipServer records the call with that
        // number as ended.
        assertEquals("ended", SipServer.state("5554003"));
    }

    @Test
    @Config(qualifiers = "w400dp-h720dp")
    public void localVideoOffAndOnAndCameraSwitch() throws Exception {
        RtuClientCall call = dial(phone, "5554004", true);
        CallActivity screen = talk(call);
        assertLaidOutApart(screen);
        // A video dial starts with the local stream on; each ibVideo click toggles it.
        assertTrue(call.isVideoStreamEnabled());
        click(screen, R.id.ibVideo);
        assertFalse(call.isVideoStreamEnabled());
        click(screen, R.id.ibVideo);
        assertTrue(call.isVideoStreamEnabled());
        click(screen, R.id.ivSwitchCamera);
    }
}
