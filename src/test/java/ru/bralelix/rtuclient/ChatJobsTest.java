/*
 * Runs the chat features end to end: each test signs in to a fresh local RtuServer, opens
 * ChatActivity for a number through EXTRA_PHONE, uses the screen as a user would, and checks both
 * the rendered list rows and the IM store read through IMProviderHelper. Long work happens on
 * background threads and the main looper is paused, so every check goes through waitFor, which
 * runs queued main-thread tasks and polls a condition. The static helpers (waitFor, rows, stored,
 * im, exchange, forgetLocally) are also used by ChatClientTest. setUp and tearDown stop any
 * earlier IM client so tests do not share a connection.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.bralelix.rtu.im.core.Contact;
import org.bralelix.rtu.im.db.IMProviderHelper;
import org.bralelix.rtu.im.messaging.MessagingServiceClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.bralelix.rtuclient.ui.ChatActivity;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bralelix.rtuclient.TestApp.signIn;

/** The chat jobs, from the program's start, through the IM core stand-in (librtuim loopback peer). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatJobsTest {
    /**
     * The IM login stored in remote_id for phone number 1002; CAROL is the same for 1003. Tests
     * open chats by the bare number and read the store by these logins.
     */
    static final String BOB = "<sip:1002@127.0.0.1>";
    static final String CAROL = "<sip:1003@127.0.0.1>";
    private RtuServer rtu;

    @Before
    public void setUp() throws Exception {
        rtu = RtuServer.start(0);
        TestApp.freshWorkManager();
        TestApp.registerContactsProvider();
        TestApp.stopEarlierImClient();
    }

    @After
    public void tearDown() {
        TestApp.stopEarlierImClient();
        rtu.stop();
    }

    // --- helpers shared by the chat tests

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        // Up to 400 rounds: each runs main-looper tasks due within 50 ms of looper time, checks
        // the condition, then sleeps 50 ms of real time so background threads can progress. That
        // is about 20 s of sleeping before an AssertionError names what never happened.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static ActivityController<ChatActivity> openChat(String number) {
        // setup() takes the activity through create, start and resume, so the screen is live when
        // returned.
        Intent intent = new Intent(TestApp.app(), ChatActivity.class).putExtra("EXTRA_PHONE", number);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    /** The texts of the conversation rows, as the list shows them. */
    static List<String> rows(Activity chat) {
        ListView list = chat.findViewById(R.id.lvMessages);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView inflates a fresh row for each position, so the text
            // reflects current adapter data. A row without tvMessage adds "", which keeps list
            // indexes equal to adapter positions.
            View row = list.getAdapter().getView(i, null, list);
            TextView message = row.findViewById(R.id.tvMessage);
            texts.add(message == null ? "" : String.valueOf(message.getText()));
        }
        return texts;
    }

    /** Stored IM rows of a login: "text|incoming|event_id!=0|is_new". */
    static List<String> stored(String login) {
        List<String> out = new ArrayList<>();
        // The projection order fixes the indexes 0 to 3 used below; only non-deleted rows of this
        // login are read, oldest first.
        try (Cursor c = IMProviderHelper.queryMessages(TestApp.app(), new String[]{"message_text", "incoming", "event_id", "is_new"},
                "remote_id=? AND deleted=0", new String[]{login}, "event_time ASC")) {
            while (c.moveToNext()) out.add(c.getString(0) + "|" + c.getInt(1) + "|" + (c.getLong(2) != 0) + "|" + c.getInt(3));
        }
        return out;
    }

    static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
    }

    static MessagingServiceClient im() {
        return ((SoftphoneApplication) TestApp.app()).getMessagingClient();
    }

    /** Drops the local rows of these texts, as on a phone that never received them. */
    static void forgetLocally(String... texts) {
        // Each text deletes every stored row with exactly that text, whatever login it belongs to.
        for (String text : texts) IMProviderHelper.deleteMessages(TestApp.app(), "message_text=?", new String[]{text});
    }

    static String status(Activity chat) {
        return String.valueOf(((TextView) chat.findViewById(R.id.tvContactStatus)).getText());
    }

    /** The peer shows online once the chat knows its IM login. */
    static boolean online(Activity chat) {
        // Any other status, such as typing or empty, counts as not online.
        return status(chat).equals(TestApp.app().getString(R.string.chat_message_activity_online));
    }

    /** Long-presses the conversation row showing this text: the selection bar opens with it checked. */
    static void select(Activity chat, String text) {
        ListView list = chat.findViewById(R.id.lvMessages);
        // The index in rows equals the adapter position, because rows keeps one entry per
        // position.
        int position = rows(chat).indexOf(text);
        assertTrue(text + " in " + rows(chat), position >= 0);
        View row = list.getAdapter().getView(position, null, list);
        // The long-click listener is called directly, with the position also passed as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        ShadowLooper.idleMainLooper();
    }

    static void confirm() {
        // The most recently shown dialog is confirmed, and queued tasks then run so its effect
        // takes place.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sends a text to bob through the app's IM client and waits for the peer's answer. */
    static void exchange(String text) throws Exception {
        im().sendMessage(new Contact(BOB), text);
        // The echo is accepted as new or already read, because an open chat may mark it read on
        // arrival.
        waitFor("the answer to " + text, () -> stored(BOB).contains("Echo: " + text + "|1|true|1") || stored(BOB).contains("Echo: " + text + "|1|true|0"));
    }

    // --- jobs

    @Test
    public void aTypedMessageIsSentConfirmedAnsweredShownAndSurvivesReopening() throws Exception {
        signIn(rtu);
        ActivityController<ChatActivity> controller = openChat("1002");
        ChatActivity chat = controller.get();
        String text = "Hello " + System.nanoTime();
        // Typing starts only once the peer shows online, so the send goes over a live connection.
        waitFor("bob online", () -> online(chat));
        type(chat, text);
        chat.findViewById(R.id.btnSend).performClick();

        waitFor("the peer's answer", () -> rows(chat).contains("Echo: " + text));
        // With the chat open, both the sent text and the echo are stored with event ids and as
        // read.
        assertTrue(stored(BOB).toString(), stored(BOB).contains(text + "|0|true|0"));
        assertTrue(stored(BOB).toString(), stored(BOB).contains("Echo: " + text + "|1|true|0"));
        // A successful send clears the input field.
        assertEquals("", ((EditText) chat.findViewById(R.id.etMessage)).getText().toString());

        // After the first screen is destroyed, a new one must rebuild the conversation from the
        // store.
        controller.pause().stop().destroy();
        ChatActivity again = openChat("1002").get();
        waitFor("the conversation again", () -> rows(again).contains(text) && rows(again).contains("Echo: " + text));
    }

    @Test
    public void aChatOpensFromHistoryAndFromAPushWithTheMessagesAndCallsOfTheContactsNumbers() throws Exception {
        PhoneActivity phone = signIn(rtu);
        TestApp.addContact("Bob Brown", "1002", false);
        // A missed call from 1002 gives the history list a call row next to the messages.
        PhoneScreenTest.missedCall("call-chat-1", "1002");
        String text = "From history " + System.nanoTime();
        exchange(text);

        ((BottomNavigationView) phone.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bot_nav_history);
        RecyclerView history = phone.findViewById(R.id.rvHistory);
        waitFor("bob in the history list", () -> bobRow(history) != null);
        // the chat is bob's: no row shows the conversation without his name or number
        for (int i = 0; i < history.getChildCount(); i++) {
            String row = TestApp.visibleTexts(history.getChildAt(i)).toString();
            assertTrue(row, !row.contains(text) || row.contains("Bob Brown") || row.contains("1002"));
        }
        // Earlier starts are cleared so the next started activity is the one the click opened.
        shadowOf(TestApp.app()).clearNextStartedActivities();
        bobRow(history).performClick();
        Intent open = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // The opened chat mixes messages and the missed-call row for the same number.
        waitFor("messages and the call", () -> rows(chat).contains(text) && rows(chat).contains("Echo: " + text)
                && rows(chat).stream().anyMatch(r -> r.contains(TestApp.app().getString(R.string.message_missing_call))));
        ListView numbers = chat.findViewById(R.id.lvNumbers);
        // The first entry of the number list reads "1002 (" plus the mobile label plus ")".
        assertEquals("1002 (" + TestApp.app().getString(R.string.message_mobile) + ")", numbers.getAdapter().getItem(0));

        // An IM push carrying an event id, the peer's login without angle brackets and the message
        // text in loc-args.
        TestApp.sendPush("IM", new JSONObject().put("eventId", "4711").put("imLogin", "sip:1002@127.0.0.1")
                .put("loc-args", new JSONArray().put("ping")));
        // The push's notification is followed: its content intent is built into an activity, and
        // TestApp.follow gives the screen that results, which must be the chat.
        Notification n = ((NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0].getNotification();
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Activity screen = TestApp.follow(Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get());
        assertTrue(String.valueOf(screen), screen instanceof ChatActivity);
        waitFor("the conversation from the push", () -> rows(screen).contains("Echo: " + text));
    }

    @Test
    public void theDraftIsKeptPerNumberAndTypingAndPresenceAreShown() throws Exception {
        signIn(rtu);
        ActivityController<ChatActivity> bob = openChat("1002");
        waitFor("bob online", () -> online(bob.get()));
        type(bob.get(), "half a thought");
        // The peer's typing status appears after local typing and then falls back to online.
        waitFor("bob typing back", () -> status(bob.get()).equals(TestApp.app().getString(R.string.chat_message_activity_typing)));
        waitFor("typing over", () -> online(bob.get()));
        bob.pause().stop().destroy();
        // A reopened 1002 chat gets its unsent draft back, while 1003 starts empty, so drafts are
        // kept per number.
        assertEquals("half a thought", ((EditText) openChat("1002").get().findViewById(R.id.etMessage)).getText().toString());
        assertEquals("", ((EditText) openChat("1003").get().findViewById(R.id.etMessage)).getText().toString());

        ActivityController<ChatActivity> again = openChat("1002");
        ChatActivity chat = again.get();
        waitFor("bob online", () -> online(chat));
        type(chat, "whole thought " + System.nanoTime());
        chat.findViewById(R.id.btnSend).performClick();
        again.pause();
        // After a send, pausing leaves an empty draft under "history_draft" plus the number in the
        // default preferences file.
        assertEquals("", TestApp.app().getSharedPreferences(TestApp.app().getPackageName() + "_preferences", 0).getString("history_draft1002", ""));
    }

    @Test
    public void historyLoadsInFullOnOpeningOlderOnPullAndAfterADownloadedHistory() throws Exception {
        signIn(rtu);
        String older = "older " + System.nanoTime(), newer = "newer " + System.nanoTime();
        exchange(older);
        // More than a second passes between the two exchanges, so their stored times differ.
        Thread.sleep(1100);
        exchange(newer);
        // The newer exchange exists only on the server, so only the full load on opening can bring
        // it back.
        forgetLocally(newer, "Echo: " + newer);

        // EXTRA_HISTORY asks the chat to load the full history when it opens.
        Intent intent = new Intent(TestApp.app(), ChatActivity.class).putExtra("EXTRA_PHONE", "1002").putExtra("EXTRA_HISTORY", true);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        waitFor("the newer messages from the full load", () -> rows(chat).contains(newer) && rows(chat).contains("Echo: " + newer));

        // The phone keeps only the newest exchange with bob; the server has the older ones.
        IMProviderHelper.deleteMessages(TestApp.app(), "remote_id=? AND message_text NOT IN (?,?)", new String[]{BOB, newer, "Echo: " + newer});
        assertFalse(stored(BOB).contains(older + "|0|true|0"));
        SwipeRefreshLayout swipe = chat.findViewById(R.id.swipe_refresh);
        // The private refresh listener is read through reflection and called, as a pull-down
        // gesture would do.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor("the older messages from the pull", () -> rows(chat).contains(older) && rows(chat).contains("Echo: " + older));
        // The spinner must stop once the pull's load ends.
        waitFor("the spinner gone", () -> !swipe.isRefreshing());
    }

    @Test
    public void selectedMessagesAreCopiedAndForwardedToAPickedContactsImLogin() throws Exception {
        signIn(rtu);
        TestApp.addContact("Carol Clark", "1003", false);
        String text = "Forward me " + System.nanoTime();
        ChatActivity chat = openChat("1002").get();
        waitFor("bob online", () -> online(chat));
        type(chat, text);
        chat.findViewById(R.id.btnSend).performClick();
        waitFor("the answer", () -> rows(chat).contains("Echo: " + text));

        select(chat, text);
        chat.findViewById(R.id.edit_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) TestApp.app().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copy is "[" plus some text plus "] ", the copy label, a space and the message, with
        // possible trailing whitespace.
        assertTrue(copied, copied.matches("\\[.*\\] " + TestApp.app().getString(R.string.message_copy_me) + " " + text + "\\s*"));

        // Queued work from the copy runs before the row is selected again.
        ShadowLooper.idleMainLooper();
        select(chat, text);
        chat.findViewById(R.id.edit_forward).performClick();
        // Four seconds of looper time let the contact picker fill its list.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        RecyclerView contacts = chat.findViewById(R.id.list_container).findViewById(R.id.list);
        waitFor("carol to pick", () -> carolRow(contacts) != null);
        carolRow(contacts).performClick();
        chat.findViewById(R.id.apply_transfer).performClick();
        // The forwarded text is stored for CAROL as an outgoing row with an event id, so it went
        // out to that login.
        waitFor("the forwarded text at carol's", () -> stored(CAROL).stream().anyMatch(r -> r.contains(text) && r.contains("|0|true|")));
    }

    @Test
    public void anUnsentMessageIsResentAndSelectedMessagesAreDeleted() throws Exception {
        signIn(rtu);
        String unsent = "Unsent " + System.nanoTime(), other = "Other unsent " + System.nanoTime();
        // One outgoing row with event_id 0 is inserted for each of two logins, as messages never
        // sent.
        for (String[] row : new String[][]{{BOB, unsent}, {CAROL, other}}) {
            ContentValues v = new ContentValues();
            v.put("event_id", 0);
            v.put("transaction_id", 0);
            v.put("remote_id", row[0]);
            v.put("remote_id_type", 0);
            v.put("event_time", System.currentTimeMillis());
            v.put("is_new", 1);
            v.put("incoming", 0);
            v.put("message_text", row[1]);
            v.put("deleted", 0);
            IMProviderHelper.insertMessage(TestApp.app(), v);
        }
        ChatActivity chat = openChat("1002").get();
        waitFor("the unsent row and bob online", () -> rows(chat).contains(unsent)
                && online(chat));
        select(chat, unsent);
        // Resend is enabled only with an unsent row selected.
        assertTrue(chat.findViewById(R.id.edit_resend_button).isEnabled());
        chat.findViewById(R.id.edit_resend).performClick();
        waitFor("the resent message answered", () -> stored(BOB).contains("Echo: " + unsent + "|1|true|0"));
        // Resending updates the existing row instead of adding a copy: exactly one row starts with
        // the text.
        assertEquals(1, stored(BOB).stream().filter(r -> r.startsWith(unsent + "|")).count());
        assertTrue(stored(BOB).contains(unsent + "|0|true|0"));
        // The other login's unsent row is untouched, still without an event id and still new.
        assertEquals(java.util.Collections.singletonList(other + "|0|false|1"), stored(CAROL).stream().filter(r -> r.startsWith(other)).collect(java.util.stream.Collectors.toList()));

        ShadowLooper.idleMainLooper();
        select(chat, "Echo: " + unsent);
        chat.findViewById(R.id.edit_delete).performClick();
        confirm();
        waitFor("the answer deleted", () -> !rows(chat).contains("Echo: " + unsent));
        // Deleting the selected echo leaves the sent message in the store.
        assertTrue(stored(BOB).contains(unsent + "|0|true|0"));
    }

    @Test
    public void theWholeLogIsClearedAndAnUnknownNumberCanBeAddedAsAContact() throws Exception {
        signIn(rtu);
        PhoneScreenTest.missedCall("call-chat-2", "1002");
        String text = "Clear me " + System.nanoTime();
        exchange(text);
        ActivityController<ChatActivity> controller = openChat("1002");
        ChatActivity chat = controller.get();
        waitFor("the conversation", () -> rows(chat).contains("Echo: " + text));
        // History replays the chat asked for on opening land first (a replay after the clear would bring rows back).
        for (int i = 0; i < 20; i++, Thread.sleep(100)) ShadowLooper.idleMainLooper();
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.item_remove_log));
        confirm();
        assertTrue(chat.isFinishing());
        // Clearing removes every stored message for the login, then closes the screen.
        assertTrue(stored(BOB).isEmpty());
        // Call-log removal for 1002 happens after the dialog closes, so the test waits for it.
        waitFor("the calls removed", () -> SoftphoneApplication.Companion.getDi().getHistoryRepository().getCallsLog().stream()
                .noneMatch(l -> "1002".equals(l.getRemoteNormalizedNumber())));

        // 5550123 is no contact, so the menu must offer to add it.
        ActivityController<ChatActivity> stranger = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("EXTRA_PHONE", "5550123")).setup();
        ShadowLooper.idleMainLooper();
        android.view.Menu menu = shadowOf(stranger.get()).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.item_add_contact));
        shadowOf(TestApp.app()).clearNextStartedActivities();
        stranger.get().onOptionsItemSelected(menu.findItem(R.id.item_add_contact));
        Intent add = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals("ru.bralelix.rtuclient.ui.InsertNewContactActivity", add.getComponent().getClassName());
        // The new-contact screen gets the number in the "phone" extra.
        assertEquals("5550123", add.getStringExtra("phone"));
    }

    @Test
    public void aReceivedPictureShowsItsPreviewAndIsDownloadedOnTap() throws Exception {
        signIn(rtu);
        // A 300x200 solid-colour JPEG at quality 90 is written to the cache directory for sending.
        java.io.File picture = new java.io.File(TestApp.app().getCacheDir(), "sent.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ChatActivity chat = openChat("1002").get();
        waitFor("bob online", () -> online(chat));
        // The test then waits for the loopback peer to send the picture back as an incoming row
        // with a preview.
        im().sendFile(new Contact(BOB), picture.getAbsolutePath());

        ListView list = chat.findViewById(R.id.lvMessages);
        waitFor("the received picture", () -> incomingPicture(list) >= 0);
        int position = incomingPicture(list);
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivImage).getVisibility());
        // The adapter item is the cursor placed on that row, so its columns can be read directly.
        Cursor cursor = (Cursor) list.getAdapter().getItem(position);
        long eventId = cursor.getLong(cursor.getColumnIndex("event_id"));
        int size = cursor.getInt(cursor.getColumnIndex("size"));
        assertTrue(size > 0);

        list.performItemClick(row, position, position);
        // The tap saves the file under RTUClient as the event id plus ".jpg" on external storage.
        java.io.File downloaded = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "RTUClient/" + eventId + ".jpg");
        // Done when the file length equals the stored size and the row's completed column reads 2.
        waitFor("the download", () -> downloaded.length() == size && completed(eventId) == 2);

        // a picture whose file is missing leaves messaging working
        im().sendFile(new Contact(BOB), new java.io.File(TestApp.app().getCacheDir(), "gone.jpg").getAbsolutePath());
        exchange("After a missing picture " + System.nanoTime());
    }

    /**
     * Only attached children are searched; the first whose visible texts hold the contact's name
     * or number is returned, else null.
     */
    private static View bobRow(RecyclerView history) {
        for (int i = 0; i < history.getChildCount(); i++) {
            String texts = TestApp.visibleTexts(history.getChildAt(i)).toString();
            if (texts.contains("Bob Brown") || texts.contains("1002")) return history.getChildAt(i);
        }
        return null;
    }

    private static View carolRow(RecyclerView contacts) {
        for (int i = 0; i < contacts.getChildCount(); i++) {
            if (TestApp.visibleTexts(contacts.getChildAt(i)).toString().contains("Carol")) return contacts.getChildAt(i);
        }
        return null;
    }

    /**
     * Returns the first position holding an incoming, confirmed row of event_type 1 that has a
     * preview blob, or -1 if there is none.
     */
    private static int incomingPicture(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Cursor) {
                Cursor c = (Cursor) item;
                if (c.getInt(c.getColumnIndex("event_type")) == 1 && c.getInt(c.getColumnIndex("incoming")) == 1
                        && c.getLong(c.getColumnIndex("event_id")) != 0 && c.getBlob(c.getColumnIndex("preview")) != null) return i;
            }
        }
        return -1;
    }

    /**
     * Returns the completed value of the first row with this event id, or -1 if no such row
     * exists.
     */
    private static int completed(long eventId) {
        try (Cursor c = IMProviderHelper.queryMessages(TestApp.app(), new String[]{"completed"}, "event_id=?",
                new String[]{String.valueOf(eventId)}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
