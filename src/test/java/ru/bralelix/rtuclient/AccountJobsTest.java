/*
 * Robolectric tests that drive the real screens against a local RtuServer, then check the state
 * held by di() and what the server reports through the app's own API. The main looper is paused,
 * so queued UI work runs only when a test idles it; tapSignIn idles once after its click and later
 * results are polled with TestApp.waitFor. Robolectric records started activities instead of
 * launching them, so awaitStarted collects their intents into the shared started list and open
 * builds the matching activity by hand. Each test gets a fresh server; tearDown stops it and
 * clears the token lifetime property.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.bralelix.rtuclient.core.api.AuthToken;
import ru.bralelix.rtuclient.core.api.RtuApi;
import ru.bralelix.rtuclient.di.Di;
import ru.bralelix.rtuclient.model.MessagingAccount;
import ru.bralelix.rtuclient.model.RtuTerminalInfo;
import ru.bralelix.rtuclient.model.SelectedTerminal;
import ru.bralelix.rtuclient.model.SipAccount;
import ru.bralelix.rtuclient.ui.AccountPreferencesActivity;
import ru.bralelix.rtuclient.ui.AdvancedTerminalsActivity;
import ru.bralelix.rtuclient.ui.ChangePasswordActivity;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import ru.bralelix.rtuclient.ui.ReuseSingleTerminalActivity;
import ru.bralelix.rtuclient.ui.auth.LoginActivity;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static ru.bralelix.rtuclient.TestApp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs from the program's start against the RTU stand-in: sign in, restart, registration events, password, terminals, account screen, logout. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountJobsTest {
    /**
     * Replaced in the restart test, which stops the first server and starts another; tearDown
     * stops whichever one is current.
     */
    private RtuServer server;
    /**
     * Started intents already drained from the shadow application but not yet claimed;
     * awaitStarted keeps unmatched ones here for later calls.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the actual port is read back with getPort wherever an address is
        // needed.
        server = RtuServer.start(0);
        TestApp.registerContactsProvider();
    }

    @After
    public void tearDown() {
        // Cleared so a token lifetime set by one test does not reach the server of the next test.
        System.clearProperty("rtu.accessTokenTtl");
        server.stop();
    }

    @Test
    public void signInRegistersATerminalAndOpensThePhoneScreen() throws Exception {
        Activity screen = TestApp.signInOnLoginScreen("alice", "alice123", server.getPort());
        assertTrue(screen instanceof PhoneActivity);
        assertTrue(di().getGetLocalAccountUseCase().getLocalAccount().isLoggedIn());
        // The stored server is host and port exactly as they were given on the login screen.
        assertEquals("127.0.0.1:" + server.getPort(), di().getGetLocalAccountUseCase().getLocalAccount().getAuthNode().getServer());

        // updateRegistration(true) stores the SIP and IM accounts of the terminal the registration created.
        waitFor(() -> sip() != null && im() != null);
        // The accounts are checked against the selected terminal: the SIP login equals the
        // terminal login and the IM terminal id equals the terminal id parsed as an int.
        SelectedTerminal terminal = di().getSelectedTerminalGateway().getSelectedTerminal();
        assertEquals("1001", sip().getSipId());
        assertEquals(terminal.getLogin(), sip().getSipLogin());
        assertEquals("127.0.0.1", sip().getWebrtcToSipAddr());
        assertEquals(8443, sip().getWebrtcToSipPort());
        assertEquals("alice", im().getUsername());
        assertEquals(Integer.parseInt(terminal.getId()), im().getTerminalId());
        // Reads the terminal list back from the server with the app's token to check that
        // registration recorded this device's id.
        RtuTerminalInfo onServer = api().getUserTerminals().execute().getTerminals().get(terminal.getId());
        assertEquals(di().getUniqueDeviceIdProvider().getUniqueDeviceId(), onServer.getDeviceId());
    }

    @Test
    public void aLoginTypedWithSpacesIsStoredTrimmed() throws Exception {
        // The spaces around the login are typed on purpose; only the trimmed login may be stored.
        assertTrue(TestApp.signInOnLoginScreen("  alice ", "alice123", server.getPort()) instanceof PhoneActivity);
        assertEquals("alice", di().getGetLocalAccountUseCase().getLocalAccount().getLogin());
    }

    @Test
    public void signInRefusalsShowTheTextsOfTheCode() throws Exception {
        TestApp.grantAllPermissions();
        Activity login = TestApp.launch();
        // Empty name and password are refused on the device with a toast, before any request.
        tapSignIn(login, "", "", "127.0.0.1:" + server.getPort());
        assertEquals(text(R.string.user_name_and_password_cant_be_empty), ShadowToast.getTextOfLatestToast());

        tapSignIn(login, "alice", "wrong", "127.0.0.1:" + server.getPort());
        assertTrue(awaitAlert().contains("alice: " + text(R.string.authentication_error)));

        // Port 1 is expected to have no listener, so the alert names the address that was tried.
        tapSignIn(login, "alice", "alice123", "127.0.0.1:1");
        assertTrue(awaitAlert().contains(text(R.string.no_response_from_server) + " 127.0.0.1:1"));

        // erin has no terminal and no free slot.
        tapSignIn(login, "erin", "erin1234", "127.0.0.1:" + server.getPort());
        assertTrue(awaitAlert().contains(String.format(text(R.string.terminals_error), text(R.string.app_name))));
        // None of the refusals above leaves the account signed in.
        assertFalse(di().getGetLocalAccountUseCase().getLocalAccount().isLoggedIn());
    }

    @Test
    public void afterARestartTheAppRegistersAgainWithARefreshedToken() throws Exception {
        // The property is set before the new server starts, so the token issued at sign-in carries
        // this lifetime.
        server.stop();
        System.setProperty("rtu.accessTokenTtl", "2");
        server = RtuServer.start(0);
        TestApp.signInOnLoginScreen("alice", "alice123", server.getPort());
        waitFor(() -> sip() != null);
        // Removing the SIP account makes the later waitFor on sip() prove a new registration
        // rather than the one from sign-in.
        di().getSipAccountRepository().removeAccount();
        AuthToken before = di().getTokenStorage().getToken();
        // The test relies on this 2200 ms wait outlasting the lifetime set above, so the stored
        // token is stale at restart and the last assertion can require a different access token.
        Thread.sleep(2200);

        // A new process: Application.onCreate builds a new container over the stored state.
        Di old = di();
        ((SoftphoneApplication) TestApp.app()).onCreate();
        assertNotEquals(old, di());
        // Drops the activities recorded so far so they do not interfere with the launch below.
        shadowOf(TestApp.app()).clearNextStartedActivities();
        assertTrue(TestApp.launch() instanceof PhoneActivity);
        waitFor(() -> sip() != null);
        assertEquals("1001", sip().getSipId());
        assertNotEquals(before.getAccessToken(), di().getTokenStorage().getToken().getAccessToken());
    }

    @Test
    public void anExpiredPasswordOpensTheChangeScreenAndANewPasswordRegisters() throws Exception {
        Activity change = signInAndAwait("carol", "carol123", ChangePasswordActivity.class);
        assertNull(sip());

        // All refusals are tried on the same screen; awaitAlert closes each alert before the next
        // try. Mismatch and empty fields are caught on the device, while too easy, in use and
        // incorrect current password come from server error codes 3, 4 and 5 mapped by
        // RetrofitCallAdapter.
        changePassword(change, "carol123", "abc", "abd");
        assertTrue(awaitAlert().contains(text(R.string.passwords_do_not_match)));
        changePassword(change, "carol123", "", "");
        assertTrue(awaitAlert().contains(text(R.string.cant_be_empty)));
        changePassword(change, "carol123", "abc", "abc");
        assertTrue(awaitAlert().contains(text(R.string.password_too_easy)));
        changePassword(change, "carol123", "carol123", "carol123");
        assertTrue(awaitAlert().contains(text(R.string.password_is_use)));
        changePassword(change, "carol12", "carol-new-7", "carol-new-7");
        assertTrue(awaitAlert().contains(text(R.string.current_password_is_entered_incorrectly)));

        // Cleared so awaitStarted can only match a PhoneActivity started by the successful change.
        started.clear();
        changePassword(change, "carol123", "carol-new-7", "carol-new-7");
        awaitStarted(PhoneActivity.class);
        assertTrue(change.isFinishing());
        // The stand-in took the new password (no longer expired), so the registration got a terminal.
        waitFor(() -> sip() != null);
        assertEquals("1003", sip().getSipId());
        // Requesting a token with the new password proves the server stored it.
        assertNotNull(api().getAuthToken("carol", "carol-new-7").execute().getAccessToken());
    }

    @Test
    public void onANewDeviceTheSingleTerminalIsReusedWhenNoSlotIsFree() throws Exception {
        assertTrue(TestApp.signInOnLoginScreen("dave", "dave1234", server.getPort()) instanceof PhoneActivity);
        waitFor(() -> sip() != null);
        Map<String, RtuTerminalInfo> onServer = api().getUserTerminals().execute().getTerminals();
        String id = di().getSelectedTerminalGateway().getSelectedTerminal().getId();
        // Exactly one terminal remains and it now carries this device's id, so the existing
        // terminal was taken over instead of a new one being created.
        assertEquals(1, onServer.size());
        assertEquals("Android Old phone", onServer.get(id).getDescription());
        assertEquals(di().getUniqueDeviceIdProvider().getUniqueDeviceId(), onServer.get(id).getDeviceId());
    }

    @Test
    public void aStaleTerminalWithNoFreeSlotAsksToReuseTheSingleTerminal() throws Exception {
        // Left from an earlier session on this device; dave's only terminal is another one and no slot is free.
        TestApp.grantAllPermissions();
        // Saving a selected terminal before sign-in, with an id the test expects the server not to
        // list, leads the app to the reuse screen.
        di().getSelectedTerminalGateway().setSelectedTerminal(new SelectedTerminal("99", "gone", "gone", false, "Gone"));
        signInAndAwait("dave", "dave1234", ReuseSingleTerminalActivity.class);
        AlertDialog question = (AlertDialog) waitForAlert();
        // The question must name the terminal that will be reused; the positive button accepts it.
        assertTrue(TestApp.visibleTexts(question.getWindow().getDecorView()).toString().contains("Android Old phone"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> sip() != null);
        String id = di().getSelectedTerminalGateway().getSelectedTerminal().getId();
        Map<String, RtuTerminalInfo> onServer = api().getUserTerminals().execute().getTerminals();
        // After accepting there is still one terminal, and it is the selected one.
        assertEquals(1, onServer.size());
        assertTrue(onServer.containsKey(id));
        assertEquals(di().getSelectedTerminalGateway().getSelectedTerminal().getLogin(), sip().getSipLogin());
    }

    @Test
    public void withNoFreeSlotTheUserSelectsATerminalToUse() throws Exception {
        // Three more terminals are created through a separate API session so no slot is free at
        // sign-in; the list then holds the four terminals plus one more row.
        RtuApi api = api("alice", "alice123");
        for (String name : new String[]{"Desk A", "Desk B", "Desk C"}) api.createUserTerminal(name, false, "").execute();
        TestApp.grantAllPermissions();
        tapSignIn(TestApp.launch(), "alice", "alice123", "127.0.0.1:" + server.getPort());
        // Kept as a controller so the test can drive this screen's lifecycle after it finishes.
        ActivityController<AdvancedTerminalsActivity> screen = Robolectric.buildActivity(AdvancedTerminalsActivity.class, awaitStarted(AdvancedTerminalsActivity.class)).setup();
        Activity terminals = screen.get();
        ListView list = terminals.findViewById(R.id.lvTerminals);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 4);

        // The row at position 1 is picked and confirmed; that terminal must then be gone from the
        // server while the newly selected one exists.
        String picked = (String) list.getAdapter().getItem(1);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ((AlertDialog) waitForAlert()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(terminals::isFinishing);
        // The system destroys the finished screen, before the list it reloads on its way out comes.
        screen.pause().stop().destroy();
        waitFor(() -> sip() != null);
        Map<String, RtuTerminalInfo> onServer = api().getUserTerminals().execute().getTerminals();
        assertFalse(onServer.containsKey(picked));
        assertTrue(onServer.containsKey(di().getSelectedTerminalGateway().getSelectedTerminal().getId()));
    }

    @Test
    public void theAccountScreenShowsTheAccountAndLeadsToTheTerminalsToRenameThisOne() throws Exception {
        TestApp.signInOnLoginScreen("alice", "alice123", server.getPort());
        waitFor(() -> sip() != null);
        // Built directly instead of from a started intent; its summaries fill in later, so the
        // phone summary is awaited before the others are read.
        AccountPreferencesActivity account = Robolectric.buildActivity(AccountPreferencesActivity.class).setup().get();
        waitFor(() -> "1001".equals(summary(account, R.string.key_user_phone)));
        assertEquals("alice", summary(account, R.string.key_user_name));
        assertEquals("127.0.0.1:" + server.getPort(), summary(account, R.string.key_auth_node));
        assertEquals("*98", summary(account, R.string.key_voicemail_number));
        String own = di().getSelectedTerminalGateway().getSelectedTerminal().getId();
        assertEquals(di().getSelectedTerminalGateway().getSelectedTerminal().getDescription(), summary(account, R.string.key_terminal));

        account.findPreference(text(R.string.key_terminal)).performClick();
        Activity terminals = open(awaitStarted(AdvancedTerminalsActivity.class));
        ListView list = terminals.findViewById(R.id.lvTerminals);
        // The test expects two rows and finds its own terminal by id, since their order is not
        // fixed here.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        int ownRow = own.equals(list.getAdapter().getItem(0)) ? 0 : 1;
        View row = list.getAdapter().getView(ownRow, null, list);
        // The own row must show the ic_terminal_used icon, checked by the resource the drawable
        // was created from.
        assertEquals(R.drawable.ic_terminal_used, shadowOf(((ImageView) row.findViewById(R.id.ivSelectedTerminal)).getDrawable()).getCreatedFromResId());

        list.performItemClick(row, ownRow, ownRow);
        AlertDialog actions = (AlertDialog) waitForAlert();
        // The first entry of the actions list opens the rename dialog, which getLatestDialog then
        // returns.
        actions.getListView().performItemClick(null, 0, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edDescription)).setText("Work phone");
        rename.findViewById(R.id.btOk).performClick();
        // Polls the server until the new description arrives; a failed request counts as not yet.
        waitFor(() -> {
            try {
                return "Work phone".equals(api().getUserTerminals().execute().getTerminals().get(own).getDescription());
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void logoutFromTheAccountScreenWipesTheAccountAndShowsTheLoginScreen() throws Exception {
        TestApp.signInOnLoginScreen("alice", "alice123", server.getPort());
        waitFor(() -> sip() != null && im() != null);
        AccountPreferencesActivity account = Robolectric.buildActivity(AccountPreferencesActivity.class).setup().get();
        account.findPreference(text(R.string.key_exit)).performClick();
        Activity login = open(awaitStarted(LoginActivity.class));
        // Logout must clear the login state, both accounts, the selected terminal and the access
        // token.
        assertFalse(di().getGetLocalAccountUseCase().getLocalAccount().isLoggedIn());
        assertNull(sip());
        assertNull(im());
        assertNull(di().getSelectedTerminalGateway().getSelectedTerminal());
        assertNull(di().getTokenStorage().getToken().getAccessToken());
        assertTrue(account.isFinishing());

        // Another user signs in on it and gets their own account, not the one read before.
        ((EditText) login.findViewById(R.id.etDomain)).setText("127.0.0.1");
        // The login screen must work again after logout, and the second account gets its own SIP
        // id and IM user.
        tapSignIn(login, "bob", "bob12345", "127.0.0.1:" + server.getPort());
        waitFor(() -> sip() != null);
        assertEquals("1002", sip().getSipId());
        assertEquals("bob", im().getUsername());
    }

    // ---------------------------------------------------------------------------------------------

    private static Di di() {
        // Read on every call because the restart test replaces the object that
        // SoftphoneApplication returns.
        return SoftphoneApplication.Companion.getDi();
    }

    private static SipAccount sip() {
        // Null until a registration stores a SIP account, and again after logout.
        return di().getSipAccountRepository().getSipAccount().getValue();
    }

    private static MessagingAccount im() {
        return di().getMessagingAccountRepository().messagingAccount().getValue();
    }

    /** The stand-in seen through the app's API layer with the app's own token. */
    private static RtuApi api() {
        // Whatever API the app holds at the moment, using the token in its storage.
        return di().getApiManager().getApi();
    }

    /**
     * Points the app's API manager at the local server and saves a token for these credentials, so
     * afterwards api() and the app itself act as this user.
     */
    private RtuApi api(String login, String password) throws Exception {
        di().getApiManager().createApi("127.0.0.1:" + server.getPort(), "");
        di().getTokenStorage().saveToken(di().getAuthGateway().getAuthToken(login, password).execute());
        return api();
    }

    private static String text(int id) {
        return TestApp.app().getString(id);
    }

    private static String summary(AccountPreferencesActivity screen, int key) {
        // A missing summary becomes null so assertEquals can compare it with expected strings.
        CharSequence s = screen.findPreference(text(key)).getSummary();
        return s == null ? null : s.toString();
    }

    /**
     * Idling once runs the click's immediate work; replies from the server still need waitFor.
     */
    private static void tapSignIn(Activity login, String user, String password, String server) {
        ((EditText) login.findViewById(R.id.etUserName)).setText(user);
        ((EditText) login.findViewById(R.id.etNewPassword)).setText(password);
        ((EditText) login.findViewById(R.id.etServer)).setText(server);
        login.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void changePassword(Activity screen, String current, String password, String confirmation) {
        ((EditText) screen.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.etConfirmation)).setText(confirmation);
        // No idling here; callers wait through awaitAlert or awaitStarted.
        screen.findViewById(R.id.btnOk).performClick();
    }

    /** The alert shown last (not a progress dialog). */
    private static Dialog shownAlert() {
        // Walks from the newest shown dialog back; ProgressDialog extends AlertDialog, so it is
        // excluded by name, and dismissed dialogs are skipped by isShowing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return d;
        }
        return null;
    }

    private static Dialog waitForAlert() throws InterruptedException {
        // Looks up the alert again after the wait instead of reusing the lambda's result.
        waitFor(() -> shownAlert() != null);
        return shownAlert();
    }

    /** Waits for an alert, returns its texts and closes it. */
    private static String awaitAlert() throws InterruptedException {
        Dialog alert = waitForAlert();
        String texts = TestApp.visibleTexts(alert.getWindow().getDecorView()).toString();
        // Dismissed and idled so the next check on the same screen cannot find this alert again.
        alert.dismiss();
        ShadowLooper.idleMainLooper();
        return texts;
    }

    /** Waits until the app starts an activity of this type and returns its intent. */
    private Intent awaitStarted(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every newly started intent into started, then keeps the last one whose
            // component class matches; non-matching intents stay for later calls.
            for (Intent next; (next = shadowOf(TestApp.app()).getNextStartedActivity()) != null; ) started.add(next);
            for (Intent i : started) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        // Only the returned intent is removed, so repeated calls for the same type need repeated
        // starts.
        started.remove(found[0]);
        return found[0];
    }

    /** Signs in on the login screen and opens the screen of this type when the app starts it. */
    private Activity signInAndAwait(String login, String password, Class<? extends Activity> type) throws Exception {
        TestApp.grantAllPermissions();
        tapSignIn(TestApp.launch(), login, password, "127.0.0.1:" + server.getPort());
        return open(awaitStarted(type));
    }

    private static Activity open(Intent intent) throws Exception {
        // The intent must name a component; it is passed to the activity so its extras reach
        // onCreate.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
