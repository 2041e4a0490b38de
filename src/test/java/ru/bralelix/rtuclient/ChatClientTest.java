/*
 * Runs the app's IM client against a local RtuServer on a free port and checks what it records:
 * every online/offline change the client reports is appended to a list, and the stored message
 * rows show the client's state. Helpers such as stored, waitFor and im come from ChatJobsTest.
 * Each test signs in, waits for the first true in the list, and then drives the client through
 * going offline, a refused send, or a history request. setUp starts the server, resets
 * WorkManager, registers the contacts provider, stops any earlier IM client and only then attaches
 * the listener.
 */
package ru.bralelix.rtuclient;

import org.bralelix.rtu.im.core.Contact;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.bralelix.rtuclient.ChatJobsTest.BOB;
import static ru.bralelix.rtuclient.ChatJobsTest.im;
import static ru.bralelix.rtuclient.ChatJobsTest.stored;
import static ru.bralelix.rtuclient.ChatJobsTest.waitFor;

/** The IM client's state machine (MessagingClient behind the app's MessagingServiceClient) against the librtuim stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatClientTest {
    private RtuServer rtu;
    /**
     * Filled by the online listener in call order, so tests can check which way the connection
     * went and in what sequence; tests clear it to watch only later changes.
     */
    private final List<Boolean> online = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        rtu = RtuServer.start(0);
        TestApp.freshWorkManager();
        TestApp.registerContactsProvider();
        TestApp.stopEarlierImClient();
        // Attached here so every change from sign-in onward is recorded.
        im().setOnlineListener(online::add);
    }

    @After
    public void tearDown() {
        // The client is stopped before the server so the next test starts without a client left
        // running.
        TestApp.stopEarlierImClient();
        rtu.stop();
    }

    @Test
    public void signingInLogsInAndAMessageWrittenOfflineGoesOutAfterReconnecting() throws Exception {
        TestApp.signIn(rtu);
        waitFor("online", () -> online.contains(true));

        // Polling stops and queued work runs, then half a second passes, so the message below is
        // written while the client is offline.
        im().stopPolling();
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        String text = "While away " + System.nanoTime();
        im().sendMessage(new Contact(BOB), text);
        // Ten rounds of idling the looper and sleeping 100 ms give about a second for any send
        // attempt to settle before the check.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // The only row is outgoing (0), has no server event id (false) and is still new (1), so it
        // was stored but not sent.
        assertEquals(java.util.Collections.singletonList(text + "|0|false|1"), stored(BOB));

        online.clear();
        im().startPolling();
        // After polling restarts, the message goes out and the peer's echo comes back as incoming,
        // with an event id, still new.
        waitFor("online again and the message answered", () -> online.contains(true) && stored(BOB).contains("Echo: " + text + "|1|true|1"));
        // The row written offline now has an event id and is no longer new.
        assertTrue(stored(BOB).contains(text + "|0|true|0"));
    }

    @Test
    public void aRefusedTransactionDropsTheConnectionWhichIsMadeAgain() throws Exception {
        TestApp.signIn(rtu);
        waitFor("online", () -> online.contains(true));
        online.clear();
        im().sendMessage(new Contact("nobody"), "to nobody");
        // Passes once some false is recorded and a true comes after the first false, meaning the
        // connection dropped and came back.
        waitFor("offline then online", () -> online.indexOf(false) >= 0 && online.lastIndexOf(true) > online.indexOf(false));
        // The first change after the clear is the drop, not a reconnect.
        assertEquals(Boolean.FALSE, online.get(0));
    }

    @Test
    public void aHistoryRequestReplaysTheStoredRecordsAndReportsTheDownload() throws Exception {
        TestApp.signIn(rtu);
        waitFor("online", () -> online.contains(true));
        String text = "Kept by the server " + System.nanoTime();
        ChatJobsTest.exchange(text);
        // Both the sent text and its echo are deleted locally, so only the server still holds
        // them.
        ChatJobsTest.forgetLocally(text, "Echo: " + text);
        assertFalse(stored(BOB).contains(text + "|0|true|0"));

        AtomicInteger downloaded = new AtomicInteger();
        im().setHistoryDownloadedListener(downloaded::incrementAndGet);
        // A window of 60 s either side of now covers the exchange just made.
        long now = System.currentTimeMillis();
        im().loadHistory(new Contact(BOB), new Date(now - 60_000), new Date(now + 60_000));
        waitFor("the replay", () -> downloaded.get() > 0);
        assertTrue(stored(BOB).toString(), stored(BOB).contains(text + "|0|true|0"));
        assertTrue(stored(BOB).toString(), stored(BOB).contains("Echo: " + text + "|1|true|1"));

        ChatJobsTest.forgetLocally(text, "Echo: " + text);
        // A window from two hours to one hour ago holds none of this test's messages, yet the
        // listener must still fire and nothing comes back.
        im().loadHistory(new Contact(BOB), new Date(now - 7_200_000), new Date(now - 3_600_000));
        // The counter is read before waiting so this second replay is not confused with the first.
        int before = downloaded.get();
        waitFor("the empty replay", () -> downloaded.get() > before);
        assertFalse(stored(BOB).toString(), stored(BOB).stream().anyMatch(r -> r.contains(text)));
    }
}
