/*
 * Exercises the app's RTU API layer end to end against an RtuServer started on a free port for
 * each test. Every test signs in through the application's Di graph: the API manager is built for
 * the server address, a token pair is fetched and saved, and the returned RtuApi is used for the
 * remaining calls. Assertions check the mapped model objects and that writes show up in later
 * reads. They also check that refusals and lost connections surface as the project's own exception
 * types. With the paused looper, asynchronous callbacks run only when a test idles the main
 * looper.
 */
package ru.bralelix.rtuclient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.bralelix.rtuclient.core.api.AuthToken;
import ru.bralelix.rtuclient.core.api.RtuApi;
import ru.bralelix.rtuclient.core.api.RtuApiCall;
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiCommandException;
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiConnectionException;
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiNetworkException;
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiPasswordExpiredException;
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiPasswordInUseException;
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiPasswordTooEasyException;
import ru.bralelix.rtuclient.di.Di;
import ru.bralelix.rtuclient.model.DoNotDisturbSettings;
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo;
import ru.bralelix.rtuclient.model.RtuContact;
import ru.bralelix.rtuclient.model.RtuServerMissedCall;
import ru.bralelix.rtuclient.model.RtuSystemInfo;
import ru.bralelix.rtuclient.model.RtuTerminalInfo;
import ru.bralelix.rtuclient.model.RtuTerminals;
import ru.bralelix.rtuclient.model.RtuUserInfo;
import ru.bralelix.rtuclient.model.RtuVoicemailMessageInfo;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The app's RTU API layer as ApiManager builds it (Retrofit, interceptors, call adapter, mappers) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ApiLayerTest {
    /**
     * Replaced in setUp for each test and, in the refresh test, by a restarted instance; signIn
     * reads its port back to form the address.
     */
    private RtuServer server;
    /**
     * Application-wide dependency graph; its token storage is where signIn saves the token and
     * where the refresh test reads the current access token back.
     */
    private Di di;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so runs never depend on a fixed one.
        server = RtuServer.start(0);
        di = SoftphoneApplication.Companion.getDi();
    }

    @After
    public void tearDown() {
        // Cleared after every test so the one-second token lifetime set by the refresh test does
        // not carry into the next test's server.
        System.clearProperty("rtu.accessTokenTtl");
        server.stop();
    }

    /**
     * Points the API manager at this server with an empty second argument and exchanges the
     * credentials for a token pair, asserting both halves exist. It saves the pair to token
     * storage and returns the manager's API, so authenticated calls made afterwards go through it.
     */
    private RtuApi signIn(String login, String password) throws Exception {
        di.getApiManager().createApi("127.0.0.1:" + server.getPort(), "");
        AuthToken token = di.getAuthGateway().getAuthToken(login, password).execute();
        assertNotNull(token.getAccessToken());
        assertNotNull(token.getRefreshToken());
        di.getTokenStorage().saveToken(token);
        return di.getApiManager().getApi();
    }

    @Test
    public void userSystemInfoAndTerminals() throws Exception {
        RtuApi api = signIn("alice", "alice123");
        RtuUserInfo user = api.getUserInfo().execute();
        assertEquals("1001", user.getId());
        assertEquals("alice", user.getPServedUser());
        assertEquals(12, user.getServices().size());

        RtuSystemInfo system = api.getSystemInfo().execute();
        // Only the first five characters are compared, so anything the version's toString appends
        // after 5.2.1 is ignored.
        assertEquals("5.2.1", system.getRtuVersion().toString().substring(0, 5));
        assertEquals("127.0.0.1", system.getImServer().getServer());
        assertEquals(5222, system.getImServer().getPort());
        assertEquals("wss:127.0.0.1:8443", system.getWssProxy().toString());

        // The desk phone (a SIP terminal) is not listed; the iPhone is.
        RtuTerminals terminals = api.getUserTerminals().execute();
        // The available count and the listed terminals differ: 3 free slots are expected while the
        // map holds one entry, the iOS terminal keyed by id 18.
        assertEquals(3, terminals.getAvailableTerminalsCount());
        assertEquals(1, terminals.getTerminals().size());
        RtuTerminalInfo ios = terminals.getTerminals().get("18");
        assertEquals(RtuTerminalInfo.ClientType.IOS, ios.getClientType());
        assertEquals("7a6b5c", ios.getDeviceId());
        assertTrue(ios.isVideoEnabled());

        // Creating a terminal takes a slot (3 to 2), and deleting it brings the count back to 3,
        // which the final assertion checks.
        String id = api.createUserTerminal("Pixel", false, "").execute();
        // The description Pixel 2@42 is expected to map to device id 42, the part after the @
        // sign.
        assertTrue(api.editUserTerminal(id, "Pixel 2@42", false, "").execute());
        terminals = api.getUserTerminals().execute();
        assertEquals(2, terminals.getAvailableTerminalsCount());
        assertEquals("42", terminals.getTerminals().get(id).getDeviceId());
        assertTrue(api.deleteUserTerminal(id).execute());
        assertEquals(3, api.getUserTerminals().execute().getAvailableTerminalsCount());
    }

    @Test
    public void contactsAndVCards() throws Exception {
        RtuApi api = signIn("alice", "alice123");
        List<RtuContact> contacts = api.getContactsV2(0).execute();
        RtuContact bob = RtuContact.Companion.findContactByGuid(contacts, "contact-bob");
        assertEquals("Bob Brown", bob.getName());
        assertTrue(bob.isFavorite());
        // vCards travel Base64-encoded.
        String vcard = new String(java.util.Base64.getMimeDecoder().decode(api.getVCard("contact-bob").execute()), "UTF-8");
        // The decoded card is passed as the message, so a failure prints what actually arrived.
        assertTrue(vcard, vcard.contains("FN:Bob Brown"));

        // Nulls are given for the fields this call leaves unset; the returned guid drives the
        // edit, group, lookup and delete calls below.
        String guid = api.createContact(null, null, "Dan Doe", "1009", "dan@example.test", null).execute();
        assertTrue(api.editContact(guid, "Dan D", null, null, null).execute());
        // Membership in the Favorite group is what the later isFavorite check on the reloaded
        // contact reads back.
        assertTrue(api.addContactToGroup(guid, "Favorite").execute());
        RtuContact dan = RtuContact.Companion.findContactByGuid(api.getContactsV2(0).execute(), guid);
        assertEquals("Dan D", dan.getName());
        assertEquals("1009", dan.getNumber());
        assertTrue(dan.isFavorite());
        assertTrue(api.deleteContact(null, guid).execute());
        // findContactByGuid yields null when no contact has the guid, so a fresh list without Dan
        // shows the delete took effect.
        assertEquals(null, RtuContact.Companion.findContactByGuid(api.getContactsV2(0).execute(), guid));
    }

    @Test
    public void forwardingDndMissedCallsVoicemailAndImLogin() throws Exception {
        RtuApi api = signIn("alice", "alice123");
        List<RtuCallForwardingInfo> rules = api.getCallForwardingSettings().execute();
        RtuCallForwardingInfo busy = null;
        // The rule is picked by guid rather than position, so response order is irrelevant; if
        // absent, busy stays null and the next line throws.
        for (RtuCallForwardingInfo r : rules) if ("fwd-alice-busy".equals(r.getGuid())) busy = r;
        assertEquals("1003", busy.getToNumber());
        assertEquals(RtuCallForwardingInfo.CallForwardingCondition.BUSY, busy.getCondition());
        assertEquals("9:00", busy.getFromTime());

        DoNotDisturbSettings dnd = api.getDoNotDisturbSettings().execute();
        assertTrue(dnd.isAvailable());
        assertFalse(dnd.isEnabled());
        // Editing needs the settings guid, so a read comes first and a second read confirms the
        // enabled flag.
        assertTrue(api.editDoNotDisturbSettings(true, dnd.getGuid()).execute());
        assertTrue(api.getDoNotDisturbSettings().execute().isEnabled());

        List<RtuServerMissedCall> missed = api.getServerMissedCalls().execute();
        assertEquals(2, missed.size());
        List<String> guids = new ArrayList<>();
        // Only the first missed call's guid is sent, so one of the two entries is expected to
        // remain.
        guids.add(missed.get(0).getGuid());
        assertTrue(api.deleteServerMissedCalls(guids).execute());
        assertEquals(1, api.getServerMissedCalls().execute().size());

        List<RtuVoicemailMessageInfo> voicemail = api.getVoicemailMessages().execute();
        assertEquals(2, voicemail.size());
        int unread = 0;
        for (RtuVoicemailMessageInfo v : voicemail) if (v.isUnread()) unread++;
        assertEquals(1, unread);

        assertEquals("<sip:1002@127.0.0.1>", api.getIMLoginForNumber("1002").execute());
        // An unknown number yields an empty string instead of an error.
        assertEquals("", api.getIMLoginForNumber("5555").execute());
    }

    @Test
    public void aRefusedAccessTokenIsRefreshedOnceAndTheRequestRepeated() throws Exception {
        // The server is restarted with the property set beforehand, so the new instance starts
        // with a one-second access token lifetime.
        server.stop();
        System.setProperty("rtu.accessTokenTtl", "1");
        server = RtuServer.start(0);
        RtuApi api = signIn("alice", "alice123");
        AuthToken first = di.getTokenStorage().getToken();
        // Sleeping 1.2 s outlasts the 1 s lifetime, so the next call meets a refused token;
        // success plus a changed stored access token shows it was refreshed and repeated.
        Thread.sleep(1200);
        assertEquals("1001", api.getUserInfo().execute().getId());
        assertNotEquals(first.getAccessToken(), di.getTokenStorage().getToken().getAccessToken());

        // A refresh token the server does not know: the refusal reaches the caller as HTTP 401.
        Thread.sleep(1200);
        // The stale access token is paired with a refresh token the server never issued, so the
        // refresh attempt itself is refused.
        di.getTokenStorage().saveToken(new AuthToken(first.getAccessToken(), "unknown"));
        try {
            api.getUserInfo().execute();
            fail();
        } catch (RtuApiConnectionException e) {
            assertEquals(401, e.getErrorCode());
        }
    }

    @Test
    public void errorPathsBecomeTheProjectsExceptions() throws Exception {
        di.getApiManager().createApi("127.0.0.1:" + server.getPort(), "");
        // No token is stored yet; a wrong password fails on the token request itself, seen as
        // RtuApiConnectionException carrying 401.
        assertEquals(401, ((RtuApiConnectionException) failure(di.getAuthGateway().getAuthToken("alice", "wrong"))).getErrorCode());

        // carol's password is expected to be expired: ordinary calls fail as expired, and a new
        // password that is too easy or equal to the old one maps to the other two password
        // exceptions.
        RtuApi api = signIn("carol", "carol123");
        assertTrue(failure(api.getUserTerminals()) instanceof RtuApiPasswordExpiredException);
        assertTrue(failure(api.getUserInfoWithNewPassword("carol123", "abc")) instanceof RtuApiPasswordTooEasyException);
        assertTrue(failure(api.getUserInfoWithNewPassword("carol123", "carol123")) instanceof RtuApiPasswordInUseException);

        api = signIn("alice", "alice123");
        RtuApiCommandException command = (RtuApiCommandException) failure(api.getVCard("no-such-guid"));
        // The server's command error number is carried through unchanged in getCode.
        assertEquals(12, command.getCode());
        // With the server stopped there is no HTTP answer at all, so the failure is a network
        // exception rather than a connection error with a code.
        server.stop();
        assertTrue(failure(api.getUserInfo()) instanceof RtuApiNetworkException);

        // enqueue reports the same failure, on the main thread.
        AtomicReference<Throwable> error = new AtomicReference<>();
        api.getUserInfo().enqueue(new RtuApiCall.OnResultListener<RtuUserInfo>() {
            @Override public void onSuccess(RtuUserInfo result) { }
            @Override public void onError(Throwable t) { error.set(t); }
        });
        // onError only runs when idleMainLooper drains the paused main queue; this polls up to 100
        // rounds of 100 ms, about 10 s, before the assertion judges the result.
        for (int i = 0; i < 100 && error.get() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(error.get() instanceof RtuApiNetworkException);
    }

    /**
     * Runs the call synchronously and returns whatever it throws; a call that succeeds throws
     * AssertionError and so fails the test.
     */
    private static Throwable failure(RtuApiCall<?> call) {
        try {
            call.execute();
        } catch (Throwable t) {
            return t;
        }
        throw new AssertionError("no error");
    }
}
