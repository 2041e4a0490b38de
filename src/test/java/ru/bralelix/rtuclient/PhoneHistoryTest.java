/*
 * Drives the history tab of the phone screen under Robolectric with a paused main looper, against
 * an RtuServer started before each test and stopped after it. openHistory seeds three entries: a
 * missed call, an incoming chat, and an outgoing message overlaid by a draft. It then opens
 * PhoneActivity, picks out the HistoryFragment's list and waits until the adapter holds three
 * rows. The tests read rows as joined visible texts, tap rows and toolbar actions, and check the
 * started intents and the history repository. Because the looper is paused, each step that posts
 * work is followed by idling the main looper before anything is asserted.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.bralelix.rtu.im.db.IMProviderHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.data.repositories.history.HistoryRepository;
import ru.bralelix.rtuclient.ui.ChatActivity;
import ru.bralelix.rtuclient.ui.ContactPickerActivity;
import ru.bralelix.rtuclient.ui.HistoryFragment;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import ru.bralelix.rtuclient.ui.call.CallActivity;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history tab (HistoryFragment): calls, chats and drafts; select and delete; new chat; swipe to call. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhoneHistoryTest {
    private RtuServer rtu;
    private PhoneActivity phone;
    /**
     * The HistoryFragment's rvHistory list, found by openHistory or by the unread-tab test;
     * awaitRows and rows read it, so one of those must run first.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        rtu = RtuServer.start(0);
        // Both run before any test signs in, since every test calls TestApp.signIn only after
        // setUp.
        TestApp.freshWorkManager();
        TestApp.registerContactsProvider();
    }

    @After
    public void tearDown() {
        rtu.stop();
    }

    /** A missed call from 5550101, a chat with 5550102 and a draft to 5550103 (whose last event is a message). */
    private void openHistory() throws Exception {
        // Added before sign-in so the chat row for 5550102 shows the contact's name, while the
        // other two rows show bare numbers.
        TestApp.addContact("Dora Diaz", "5550102", false);
        TestApp.signIn(rtu);
        HistoryRepository history = SoftphoneApplication.Companion.getDi().getHistoryRepository();
        // Clears the log first, so the only call left in it is the missed call seeded on the next
        // line.
        history.clearCallLog();
        PhoneScreenTest.missedCall("call-91", "5550101");
        // Times are one and two minutes back, so the chat row reads "1 minute ago" and the freshly
        // seeded missed call reads "0 minutes ago".
        message("5550102", "see you at five", 1, System.currentTimeMillis() - 60_000);
        message("5550103", "hi", 0, System.currentTimeMillis() - 120_000);
        // Saved after the outgoing "hi" to the same number, so that row shows "Draft: unsent
        // words" instead of the message text.
        history.saveDraftByNumber("unsent words", "5550103");
        phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // Whichever attached fragment is a HistoryFragment supplies the list. awaitRows then needs
        // that fragment's view to exist, which setup() ensures.
        for (Fragment f : phone.getSupportFragmentManager().getFragments())
            if (f instanceof HistoryFragment) list = f.getView().findViewById(R.id.rvHistory);
        awaitRows(3);
    }

    /**
     * Stores the incoming flag as is_new too, so an incoming message (1) is unread and an outgoing
     * one (0) is read. The "(1)" in the chat row comes from this.
     */
    private static void message(String from, String text, int incoming, long time) {
        ContentValues values = new ContentValues();
        values.put("remote_id", from);
        values.put("message_text", text);
        values.put("event_time", time);
        values.put("incoming", incoming);
        values.put("is_new", incoming);
        IMProviderHelper.insertMessage(TestApp.app(), values);
    }

    private void awaitRows(int count) throws Exception {
        // Polls up to 100 times with 50 ms sleeps, about 5 s, letting background loads post their
        // results. If the count is never reached, the final assert reports the actual count.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(count, list.getAdapter().getItemCount());
    }

    /**
     * Each row is its visible texts joined by "|". Only laid-out children are read, so child i
     * matches adapter position i only while every row fits on screen.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = TestApp.visibleTexts(list.getChildAt(i));
            rows.add(String.join("|", texts));
        }
        return rows;
    }

    /** Taps the toolbar action with this title, as a user does. */
    private void tapToolbar(String title) {
        ShadowLooper.idleMainLooper();
        List<View> found = new ArrayList<>();
        // The double cast only changes the static type, because found is already an ArrayList,
        // which findViewsWithText requires.
        phone.findViewById(R.id.toolbar).findViewsWithText((ArrayList<View>) (List<?>) found, title, View.FIND_VIEWS_WITH_TEXT);
        // Hidden matches are dropped, so the assert demands exactly one shown action with this
        // title; its message lists the toolbar's current texts.
        found.removeIf(v -> !v.isShown());
        assertEquals(title + " in " + toolbar(), 1, found.size());
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private List<String> toolbar() {
        // Idles first so a pending menu rebuild, for example after entering select mode, is
        // applied before the texts are read.
        ShadowLooper.idleMainLooper();
        return TestApp.visibleTexts(phone.findViewById(R.id.toolbar));
    }

    @Test
    public void historyMergesCallsChatsAndDraftsAndOpensTheChat() throws Exception {
        openHistory();
        assertEquals(Arrays.asList("5550101|(1)|0 minutes ago", "Dora Diaz|(1)|see you at five|1 minute ago",
                "5550103|Draft: unsent words"), rows());
        // Position 1 is the chat row. Tapping it opens ChatActivity with the number and the
        // resolved contact name as extras.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent chat = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("5550102", chat.getStringExtra("EXTRA_PHONE"));
        assertEquals("Dora Diaz", chat.getStringExtra("EXTRA_NAME"));
    }

    @Test
    public void aSingleUnreadMessageMarksTheHistoryTab() throws Exception {
        // Skips openHistory, so no contact, call or draft exists; the single incoming message is
        // the only history entry.
        TestApp.signIn(rtu);
        SoftphoneApplication.Companion.getDi().getHistoryRepository().clearCallLog();
        message("5550102", "are you there", 1, System.currentTimeMillis());
        phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        for (Fragment f : phone.getSupportFragmentManager().getFragments())
            if (f instanceof HistoryFragment) list = f.getView().findViewById(R.id.rvHistory);
        BottomNavigationView tabs = phone.findViewById(R.id.bottom_navigation);
        // Selecting the tab before awaiting makes sure the list has been shown and loaded. The one
        // unread message alone must switch the tab icon.
        tabs.setSelectedItemId(R.id.bot_nav_history);
        awaitRows(1);
        android.view.MenuItem tab = tabs.getMenu().findItem(R.id.bot_nav_history);
        // Compares the resource entry name of the drawable the icon was created from, rather than
        // the drawable itself.
        assertEquals("ic_tab_recent_notification", phone.getResources().getResourceEntryName(shadowOf(tab.getIcon()).getCreatedFromResId()));
    }

    @Test
    public void selectModeDeletesTheSelectedEntriesAndBackLeavesIt() throws Exception {
        openHistory();
        assertEquals(Arrays.asList("History", "Select", "New chat"), toolbar());
        tapToolbar("Select");
        assertEquals(Arrays.asList("History", "Cancel"), toolbar());
        // In select mode Back only leaves that mode; the activity keeps running and the normal
        // actions return.
        phone.onBackPressed();
        assertFalse(phone.isFinishing());
        assertEquals(Arrays.asList("History", "Select", "New chat"), toolbar());
        tapToolbar("Select");
        // Selects position 0 (the missed call) and position 2 (the draft row). Once anything is
        // selected, Delete joins Cancel.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Arrays.asList("History", "Delete", "Cancel"), toolbar());
        tapToolbar("Delete");
        awaitRows(1);
        assertEquals(Arrays.asList("Dora Diaz|(1)|see you at five|1 minute ago"), rows());
        assertEquals(Arrays.asList("History", "Select", "New chat"), toolbar());
        // Deleting removes the entries at their source: the call log is empty and the draft for
        // 5550103 reads back as "".
        assertTrue(SoftphoneApplication.Companion.getDi().getHistoryRepository().getCallsLog().isEmpty());
        assertEquals("", SoftphoneApplication.Companion.getDi().getHistoryRepository().getDraftByNumber("5550103"));
    }

    @Test
    public void newChatGoesThroughTheContactPicker() throws Exception {
        openHistory();
        tapToolbar("New chat");
        // The picker is started for a result. Feeding back 5550102 makes the phone screen open the
        // chat for it with the contact's name.
        Intent picker = shadowOf(phone).getNextStartedActivityForResult().intent;
        assertEquals(ContactPickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(phone).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("CONTACT_NUMBER_EXTRA", "5550102"));
        ShadowLooper.idleMainLooper();
        Intent chat = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("5550102", chat.getStringExtra("EXTRA_PHONE"));
        assertEquals("Dora Diaz", chat.getStringExtra("EXTRA_NAME"));
    }

    @Test
    public void swipeButtonsCallTheEntrysNumber() throws Exception {
        openHistory();
        // Cleared so the asserts below see only activities started by the swipe.
        shadowOf(TestApp.app()).clearNextStartedActivities();
        // Row 0 is the missed call from 5550101, so a call to that number is expected.
        TestApp.swipeRowLeft(list, 0, 0);
        CallManager calls = SoftphoneApplication.Companion.getDi().getCallManager();
        // Polls up to 100 times, 100 ms apart, until the call manager has a focused call.
        for (int i = 0; i < 100 && calls.getFocusedCall() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals("5550101", calls.getFocusedCall().getRemoteNumber());
        assertEquals(CallActivity.class.getName(), shadowOf(TestApp.app()).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity, the call screen, is started by the swipe.
        assertEquals(null, shadowOf(TestApp.app()).getNextStartedActivity());
    }
}
