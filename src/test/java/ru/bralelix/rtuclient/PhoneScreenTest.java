/*
 * Exercises PhoneActivity after sign-in against an RtuServer restarted for each test, with
 * Robolectric's main looper paused. The tests cover the bottom tabs and their pages, the "Other"
 * popup (Settings, About, Exit), and the rules choosing the start tab. They also cover intent
 * extras that open a chat or the history tab, and the history tab icon switching with unread
 * messages and unseen missed calls. missedCall is shared with PhoneHistoryTest for seeding the
 * call log.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.bralelix.rtu.im.db.IMProviderHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.bralelix.rtuclient.data.repositories.history.HistoryRepository;
import ru.bralelix.rtuclient.model.RtuServerMissedCall;
import ru.bralelix.rtuclient.ui.AboutActivity;
import ru.bralelix.rtuclient.ui.ChatActivity;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone screen (PhoneActivity): tabs, toolbar, start tab, "other" menu, About, intents, unread badge. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhoneScreenTest {
    private RtuServer rtu;

    @Before
    public void setUp() throws Exception {
        rtu = RtuServer.start(0);
        TestApp.freshWorkManager();
        TestApp.registerContactsProvider();
    }

    @After
    public void tearDown() {
        rtu.stop();
    }

    /**
     * Collects item titles in menu order, turning null titles into "null" through String.valueOf.
     */
    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles;
    }

    /**
     * Tapping the "Other" tab opens a popup rather than switching pages, so the latest popup
     * Robolectric recorded is returned.
     */
    private static PopupMenu openOtherMenu(PhoneActivity phone) {
        BottomNavigationView nav = phone.findViewById(R.id.bottom_navigation);
        nav.findViewById(R.id.bot_nav_other).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** A missed call as the server reports it, saved into the call log. */
    static void missedCall(String callId, String number) throws Exception {
        HistoryRepository history = SoftphoneApplication.Companion.getDi().getHistoryRepository();
        // Wraps the call in a mutable list with the current time and a "g-" prefixed id, and
        // ignores the completion callback.
        history.saveServerMissedCalls(new ArrayList<>(Collections.singletonList(
                new RtuServerMissedCall(callId, number, System.currentTimeMillis(), "g-" + callId))), (calls, l) -> { });
    }

    @Test
    public void phoneScreenShowsTheTabsToolbarAndOtherMenu() throws Exception {
        PhoneActivity phone = TestApp.signIn(rtu);
        BottomNavigationView nav = phone.findViewById(R.id.bottom_navigation);
        ViewPager2 pager = phone.findViewById(R.id.pager);
        // Tab order matters: pager pages follow it, so Contacts is page 2, Phone page 3 and
        // Favorites page 0.
        assertEquals(Arrays.asList("Favorites", "History", "Contacts", "Phone", "Other"), titles(nav.getMenu()));

        nav.findViewById(R.id.bot_nav_contacts).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(phone.getSupportActionBar().isShowing());
        assertEquals("Contacts", String.valueOf(phone.getSupportActionBar().getTitle()));

        PopupMenu popup = openOtherMenu(phone);
        assertEquals(Arrays.asList("Settings", "About", "Exit"), titles(popup.getMenu()));
        // Opening the popup leaves the selected tab on Contacts.
        assertEquals(R.id.bot_nav_contacts, nav.getSelectedItemId());
        // Exit finishes the activity and stops the softphone service.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_exit));
        assertTrue(phone.isFinishing());
        assertFalse(SoftphoneApplication.Companion.getDi().getSoftphoneManager().isServiceStarted());
    }

    @Test
    public void aboutFromTheOtherMenuShowsTheAppNameAndVersion() throws Exception {
        PhoneActivity phone = TestApp.signIn(rtu);
        PopupMenu popup = openOtherMenu(phone);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_about));
        Activity about = TestApp.follow(phone);
        assertTrue(String.valueOf(about), about instanceof AboutActivity);
        List<String> texts = TestApp.visibleTexts(about.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(about.getString(R.string.app_name)));
        // The About screen shows the app name and the version string among its visible texts.
        assertTrue(texts.toString(), texts.contains("Version 5.48.10"));
    }

    @Test
    public void startTabIsContactsForAnEventThenTheSavedTabThenDialerOnEmptyLogElseHistory() throws Exception {
        TestApp.signIn(rtu);
        // With an empty call log and no saved tab, the screen starts on the dialer page (3) with
        // the action bar hidden.
        SoftphoneApplication.Companion.getDi().getHistoryRepository().clearCallLog();
        PhoneActivity empty = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        assertEquals(R.id.bot_nav_phone, ((BottomNavigationView) empty.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals(3, ((ViewPager2) empty.findViewById(R.id.pager)).getCurrentItem());
        assertFalse(empty.getSupportActionBar().isShowing());

        // One missed call in the log makes a fresh screen start on History (page 1) with the
        // action bar shown.
        missedCall("call-77", "1002");
        PhoneActivity withCalls = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        assertEquals(R.id.bot_nav_history, ((BottomNavigationView) withCalls.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals(1, ((ViewPager2) withCalls.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(withCalls.getSupportActionBar().isShowing());

        // An rtu event extra overrides the log rule and starts on Contacts.
        Intent event = new Intent().putExtra("com.obvovio.rtuclient.rtu_event_action", 1);
        PhoneActivity fromEvent = Robolectric.buildActivity(PhoneActivity.class, event).setup().get();
        assertEquals(R.id.bot_nav_contacts, ((BottomNavigationView) fromEvent.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        // A tab chosen by the user survives recreate: Favorites and page 0 come back instead of
        // the log-based choice.
        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bot_nav_favorites);
        ShadowLooper.idleMainLooper();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.bot_nav_favorites, ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals(0, ((ViewPager2) controller.get().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void intentExtrasOpenTheChatWithTheContactOrTheHistoryTab() throws Exception {
        TestApp.addContact("Dora Diaz", "5550123", false);
        TestApp.signIn(rtu);
        shadowOf(TestApp.app()).clearNextStartedActivities();

        // An EXTRA_PHONE extra makes the phone screen start the chat at once, with the name looked
        // up from contacts.
        Robolectric.buildActivity(PhoneActivity.class, new Intent().putExtra("EXTRA_PHONE", "5550123")).setup();
        Intent chat = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("5550123", chat.getStringExtra("EXTRA_PHONE"));
        assertEquals("Dora Diaz", chat.getStringExtra("EXTRA_NAME"));

        PhoneActivity history = Robolectric.buildActivity(PhoneActivity.class,
                new Intent().putExtra(PhoneActivity.ACTION_OPEN_HISTORY, true)).setup().get();
        assertEquals(R.id.bot_nav_history, ((BottomNavigationView) history.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        // Opening the history tab from an intent also broadcasts ACTION_IM_CANCEL.
        assertTrue(shadowOf(TestApp.app()).getBroadcastIntents().stream().anyMatch(i -> "ACTION_IM_CANCEL".equals(i.getAction())));
    }

    @Test
    public void historyTabBadgeShowsUnreadMessagesAndUnseenMissedCalls() throws Exception {
        TestApp.signIn(rtu);
        SoftphoneApplication.Companion.getDi().getHistoryRepository().clearCallLog();
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        BottomNavigationView nav = phone.findViewById(R.id.bottom_navigation);
        // No unread messages and an empty log leave the plain icon.
        assertEquals(R.drawable.ic_tab_recent, iconOf(nav));

        ContentValues message = new ContentValues();
        message.put("remote_id", "1003");
        message.put("message_text", "hello");
        message.put("event_time", System.currentTimeMillis());
        message.put("is_new", 1);
        message.put("incoming", 1);
        // An incoming unread message switches the icon to the notification variant once the looper
        // has run.
        Uri row = IMProviderHelper.insertMessage(phone, message);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_tab_recent_notification, iconOf(nav));

        ContentValues read = new ContentValues();
        read.put("is_new", 0);
        // A null selection updates every message, so all become read and the icon returns to
        // plain.
        IMProviderHelper.updateMessages(phone, read, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_tab_recent, iconOf(nav));

        missedCall("call-78", "1003");
        // Every message is read again, so the notification icon that stays comes from the unseen
        // missed call alone.
        IMProviderHelper.updateMessages(phone, read, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_tab_recent_notification, iconOf(nav));
    }

    /**
     * Returns the resource id the tab icon was loaded from, so it can be compared with R.drawable
     * ids.
     */
    private static int iconOf(BottomNavigationView nav) {
        Drawable icon = nav.getMenu().findItem(R.id.bot_nav_history).getIcon();
        return shadowOf(icon).getCreatedFromResId();
    }
}
