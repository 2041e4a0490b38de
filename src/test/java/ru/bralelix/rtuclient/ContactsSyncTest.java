package ru.bralelix.rtuclient;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.provider.ContactsContract.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rtustub.RtuServer;
import ru.bralelix.rtuclient.core.SoftphoneEventListener;
import ru.bralelix.rtuclient.core.api.ApiManager;
import ru.bralelix.rtuclient.core.api.RtuApi;
import ru.bralelix.rtuclient.di.Di;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.AuthNode;
import ru.bralelix.rtuclient.model.RtuClientContact;
import ru.bralelix.rtuclient.sync.RtuClientContactsSyncAdapterService;
import ru.bralelix.rtuclient.ui.InsertNewContactActivity;
import ru.bralelix.rtuclient.ui.widgets.NumbersEditorLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The contacts sync adapter as the system runs it, against the RTU server stand-in and the contacts provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContactsSyncTest {

    private RtuServer server;

    @Before
    public void setUp() throws Exception {
        server = RtuServer.start(0);
        TestApp.grantAllPermissions();
        TestApp.registerContactsProvider();
        signIn(server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aContactMadeOnThePhoneReachesTheServerAndServerContactsReachThePhone() throws Exception {
        server.putContact("alice", "contact-dan", "Dan Dorn", "1005",
                "BEGIN:VCARD\nVERSION:3.0\nN:Dorn;Dan;;;\nORG:Acme\nTEL:1005\nTEL;TYPE=VOICE:555\nEND:VCARD");
        TestApp.addContact("Zed Phone", "1777", false); // a contact of the phone's own address book
        // made on the phone, in the new-contact screen
        Activity editor = Robolectric.buildActivity(InsertNewContactActivity.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        ((EditText) editor.findViewById(R.id.edFirstName)).setText("Eve");
        ((EditText) editor.findViewById(R.id.edLastName)).setText("Evans");
        ((NumbersEditorLayout) editor.findViewById(R.id.neNumbers)).setMainNumber("1006");
        ((NumbersEditorLayout) editor.findViewById(R.id.neNumbers)).setAdditionalNumber(new ArrayList<>(Arrays.asList("777")));
        editor.findViewById(R.id.bt_save).performClick();

        List<Intent> events = sync();

        Map<String, String[]> onServer = server.contacts("alice");
        String[] eve = byName(onServer, "Eve Evans");
        assertNotNull(onServer.keySet().toString(), eve);
        assertEquals("1006", eve[1]);
        assertTrue(eve[3], eve[3].contains("N:Evans;Eve") && eve[3].contains("777"));
        assertTrue(local().toString(), local().containsAll(Arrays.asList(
                "Eve Evans 1006", "Dan Dorn 1005", "Bob Brown 1002", "Carol Clark 1003", "Pizza Place +7 495 000-00-00")));
        assertEquals("Acme", loaded("contact-dan").company);
        assertEquals(Arrays.asList("555"), loaded("contact-dan").additionalNumbers);
        // The phone's contact now carries the server's guid, so the next sync keeps it on both sides.
        sync();
        assertNotNull(byName(server.contacts("alice"), "Eve Evans"));
        assertTrue(local().contains("Eve Evans 1006"));
        // The address book's own contact gets a mirror in the app's account with call and message
        // actions, once, and stays off the server.
        String call = TestApp.app().getString(R.string.mime_type_call_action);
        String message = TestApp.app().getString(R.string.mime_type_message_action);
        assertEquals(1, count(Data.MIMETYPE + " = ? AND " + Data.DATA1 + " = ?", call, "1777"));
        assertEquals(1, count(Data.MIMETYPE + " = ? AND " + Data.DATA1 + " = ?", message, "1777"));
        assertEquals(null, byName(server.contacts("alice"), "Zed Phone"));
        // A server contact gets call and message action rows, its extra number a message row of its own;
        // progress events go start, (i/n), finish.
        assertEquals(3, count(Data.MIMETYPE + " IN (?, ?) AND " + Data.RAW_CONTACT_ID + " = ?", call, message,
                loaded("contact-dan").rawId));
        assertEquals("sync_started", events.get(0).getStringExtra("EXTRA_CONTACT_SYNC"));
        assertEquals(" (1/5)", events.get(1).getStringExtra("progress_info"));
        assertEquals("sync_finished", events.get(events.size() - 1).getStringExtra("EXTRA_CONTACT_SYNC"));
    }

    @Test
    public void localEditsStarsAndDeletesReachTheServer() throws Exception {
        sync();
        RtuClientContact carol = loaded("contact-carol");
        carol.number = "1013";
        carol.additionalNumbers = new ArrayList<>(Arrays.asList("888"));
        carol.mark = 1002; // as the editor saves an edit
        AndroidContactOperations.updateContact(TestApp.app(), carol);
        starOnPhone(loaded("contact-pizza"), true);
        starOnPhone(loaded("contact-bob"), false);
        sync();

        Map<String, String[]> onServer = server.contacts("alice");
        assertEquals("1013", onServer.get("contact-carol")[1]);
        assertTrue(onServer.get("contact-carol")[3], onServer.get("contact-carol")[3].contains("888"));
        assertEquals("1013", loaded("contact-carol").number);
        assertEquals(Arrays.asList("888"), loaded("contact-carol").additionalNumbers);
        assertEquals("Personal,Favorite", onServer.get("contact-pizza")[2]);
        assertEquals("Pizza Place", onServer.get("contact-pizza")[0]); // (it has no vCard to carry the name)
        assertEquals("Personal", onServer.get("contact-bob")[2]);
        assertTrue(loaded("contact-pizza").isFavorite);

        AndroidContactOperations.markToDeleteContact(TestApp.app(), loaded("contact-carol").rawId);
        sync();
        // The server keeps a contact taken out of all its groups out of every list.
        assertEquals("", server.contacts("alice").get("contact-carol")[2]);
        assertFalse(local().toString(), local().contains("Carol Clark 1013"));
        assertEquals(null, loaded("contact-carol"));
    }

    @Test
    public void aLocalEditTheServerFailsToTakeIsSentAgainByTheNextSync() throws Exception {
        sync();
        RtuClientContact carol = loaded("contact-carol");
        carol.number = "1013";
        carol.mark = 1002; // as the editor saves an edit
        AndroidContactOperations.updateContact(TestApp.app(), carol);
        // the server goes down just as the edit is sent
        ApiManager apis = SoftphoneApplication.Companion.getDi().getApiManager();
        RtuApi api = apis.getApi();
        apis.setApi((RtuApi) Proxy.newProxyInstance(RtuApi.class.getClassLoader(), new Class<?>[]{RtuApi.class}, (p, m, a) -> {
            if (m.getName().equals("editContact")) server.setUnavailable(true);
            try {
                return m.invoke(api, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
        sync();
        assertEquals(1002, loaded("contact-carol").mark);

        server.setUnavailable(false);
        apis.setApi(api);
        sync();
        assertEquals("1013", server.contacts("alice").get("contact-carol")[1]);
    }

    @Test
    public void serverChangesReachThePhone() throws Exception {
        sync();
        assertTrue(loaded("contact-bob").isFavorite); // in the server's Favorite group
        assertFalse(loaded("contact-carol").isFavorite);
        Thread.sleep(5); // the server's change time must be later than the one the phone keeps
        server.putContact("alice", "contact-carol", "Carol Cole", "1033",
                "BEGIN:VCARD\nVERSION:3.0\nN:Cole;Carol;;;\nTEL:1033\nEND:VCARD");
        server.removeContact("alice", "contact-pizza");
        sync();

        assertTrue(local().toString(), local().contains("Carol Cole 1033"));
        assertFalse(local().toString(), local().contains("Carol Clark 1003"));
        assertEquals(null, loaded("contact-pizza"));
    }

    // --- helpers

    /** Stars or un-stars a contact as the details screen does. */
    static void starOnPhone(RtuClientContact contact, boolean starred) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        TestApp.app().getContentResolver().update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.contactId),
                values, null, null);
        AndroidContactOperations.markToEditContact(TestApp.app(), Long.parseLong(contact.rawId));
    }

    /** Sets up the account and the API as the app does after a successful sign-in. */
    static void signIn(int port) throws Exception {
        Di di = SoftphoneApplication.Companion.getDi();
        AuthNode node = new AuthNode("127.0.0.1:" + port, "", true);
        di.getLocalAccountGateway().createLocalAccount("alice", node);
        di.getEditLocalAccountUseCase().editAccount(
                di.getGetLocalAccountUseCase().getLocalAccount().copy("alice", node, true, ""), ok -> kotlin.Unit.INSTANCE);
        ShadowLooper.idleMainLooper();
        di.getApiManager().createApi(node.getServer(), node.getDomain());
        di.getTokenStorage().saveToken(di.getAuthGateway().getAuthToken("alice", "alice123").execute());
    }

    static Account account() {
        return AccountManager.get(TestApp.app()).getAccountsByType(TestApp.app().getString(R.string.account_type))[0];
    }

    /** Binds the sync adapter service and runs one sync as the system's sync manager does; returns the 3083 events. */
    static List<Intent> sync() throws Exception {
        List<Intent> events = new ArrayList<>();
        SoftphoneEventListener listener = (id, intent) -> {
            if (id == 3083) events.add(intent);
        };
        SoftphoneApplication.Companion.getDi().getEventManager().subscribe(listener);
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field adapter = RtuClientContactsSyncAdapterService.class.getDeclaredField("mSyncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null); // one adapter per process; each test has a fresh application
        Robolectric.setupService(RtuClientContactsSyncAdapterService.class).onBind(new Intent("android.content.SyncAdapter"));
        AbstractThreadedSyncAdapter syncAdapter = (AbstractThreadedSyncAdapter) adapter.get(null);
        // The system calls onPerformSync on a worker thread of its own.
        ContentProviderClient client = TestApp.app().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
        Thread worker = new Thread(() -> syncAdapter.onPerformSync(account(), new Bundle(), ContactsContract.AUTHORITY,
                client, new SyncResult()));
        worker.start();
        for (int i = 0; i < 600 && worker.isAlive(); i++) {
            ShadowLooper.idleMainLooper();
            worker.join(100);
        }
        client.close();
        assertFalse("sync did not finish", worker.isAlive());
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SoftphoneApplication.Companion.getDi().getEventManager().unsubscribe(listener);
        ShadowLooper.idleMainLooper();
        return events;
    }

    /** Creates a contact the way the new-contact screen saves it. */
    static Uri createOnPhone(String first, String last, String number, String... extra) {
        return AndroidContactOperations.createContact(TestApp.app(), new RtuClientContact(first, last, number, null, "", "",
                "", new ArrayList<>(Arrays.asList(extra))), false);
    }

    /** "First Last mainNumber" of each of the account's raw contacts not deleted. */
    static List<String> local() {
        List<String> out = new ArrayList<>();
        for (RtuClientContact c : AndroidContactOperations.getAllRtuClientContacts(TestApp.app(), account())) {
            if (!c.isDeleted) out.add(c.firstName + " " + c.lastName + " " + c.number);
        }
        return out;
    }

    /** The local contact with this server guid, with guid, mark and starred read back. */
    static RtuClientContact loaded(String guid) {
        for (RtuClientContact c : AndroidContactOperations.getAllRtuClientContacts(TestApp.app(), account())) {
            if (guid.equals(c.guid)) return c;
        }
        return null;
    }

    static String[] byName(Map<String, String[]> contacts, String name) {
        for (String[] c : contacts.values()) {
            if (c[0].equals(name)) return c;
        }
        return null;
    }

    static int count(String selection, String... args) {
        try (Cursor c = TestApp.app().getContentResolver().query(Data.CONTENT_URI, null, selection, args, null)) {
            return c.getCount();
        }
    }
}
