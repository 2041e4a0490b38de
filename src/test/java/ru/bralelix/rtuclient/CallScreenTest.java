/*
 * Tests the call screen around a connected call: the foreground service the app starts, an intent
 * for a call that no longer exists, Back, and the network going away and coming back. network
 * replaces the active network info in the ConnectivityManager shadow, sends the connectivity
 * broadcast and runs pass(0) so the app reacts. The tests then advance looper time across the 30 s
 * in which a lost call may recover.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.core.service.CallActivityService;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import ru.bralelix.rtuclient.ui.call.CallActivity;
import rtustub.RtuServer;
import stubs.sip.SipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bralelix.rtuclient.CallSupport.*;
import static ru.bralelix.rtuclient.TestApp.waitFor;

/** The call screen around a connected call: the foreground service, Back, and the network coming and going. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CallScreenTest {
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
    public void aConnectedCallRunsInTheForegroundServiceAndBackShowsThePhoneScreen() throws Exception {
        RtuClientCall call = dial(phone, "5556001", false);
        CallActivity screen = openCallScreen();
        waitState(call, RtuClientCall.State.Audio);
        // The app starts CallActivityService once the call is connected. Robolectric only records
        // that start, so the test builds the service from the recorded intent and runs its start
        // command.
        Intent started = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(CallActivityService.class.getName(), started.getComponent().getClassName());
        CallActivityService service = Robolectric.buildService(CallActivityService.class, started).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertNotNull(ongoing);
        // The foreground notification is an ongoing event, which the user cannot dismiss.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // An intent for a call that is gone (an old notification) leaves the shown call as it is.
        Intent stale = new Intent(screen.getIntent()).putExtra("EXTRA_CALL_UID_TAG", "gone");
        // onNewIntent is protected in Activity, so it is called reflectively with the stale
        // intent.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onNewIntent", ClassParameter.from(Intent.class, stale));
        assertEquals(RtuClientCall.State.Audio, call.getState());
        assertFalse(screen.isFinishing());

        // Back does not end the call: the phone screen is started, and the call stays connected.
        screen.onBackPressed();
        Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(call.isConnected());

        click(screen, R.id.ibDecline);
        // Ending the call stops the service it started.
        assertEquals(CallActivityService.class.getName(), shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
    }

    private static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi info means a network is up; null means none is.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast makes the app look at connectivity again, and pass(0) delivers it on the
        // main looper.
        TestApp.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pass(0);
    }

    @Test
    public void aNetworkLossShowsReconnectingAndTheCallResumesOrEndsAfter30Seconds() throws Exception {
        RtuClientCall call = dial(phone, "5556002", false);
        CallActivity screen = openCallScreen();
        waitState(call, RtuClientCall.State.Audio);

        network(false);
        // Losing the network shows Reconnecting… at once.
        assertTrue(texts(screen).toString(), texts(screen).contains("Reconnecting…"));
        network(true);
        // On the new network, the app holds and then resumes the call on SipServer, and the call
        // goes back to Audio.
        waitTicking("held and resumed on the new network", () -> SipServer.state("5556002").equals("resumed"));
        waitState(call, RtuClientCall.State.Audio);
        assertTrue(texts(screen).toString(), texts(screen).contains("Active call"));
        // 31 s, past the 30 s window, show that the decline scheduled when the network dropped was
        // cancelled by the reconnect.
        pass(31_000);
        assertTrue("the pending decline was dropped", call.isConnected());

        network(false);
        // If the network does not return, 30 s of looper time end the call and leave no active
        // call.
        pass(30_000);
        assertEquals(RtuClientCall.State.End, call.getState());
        assertFalse(di().getCallManager().hasActiveCall());
        waitFor("the other party sees the end", () -> SipServer.state("5556002").equals("ended"));
    }
}
