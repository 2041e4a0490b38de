/*
 * Robolectric tests of the contacts and favorites tabs of the phone screen, and of the contact
 * picker, against a Robolectric contacts provider. setUp seeds it with two contacts, one of them a
 * favorite. Each test signs in through TestApp.signIn and stores the returned PhoneActivity, which
 * tab() searches. names() waits for a list's cursor and reads its display names, and search()
 * types a query and then gives the filter fixed time to apply.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.ui.ContactDetailActivity;
import ru.bralelix.rtuclient.ui.ContactPickerActivity;
import ru.bralelix.rtuclient.ui.ContactsSelectorFragment;
import ru.bralelix.rtuclient.ui.InsertNewContactActivity;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import ru.bralelix.rtuclient.ui.adapters.ContactsAdapter;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts and favorites tabs (ContactsSelectorFragment with ContactsAdapter), and picker mode. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhoneContactsTest {
    private RtuServer rtu;
    /**
     * Set by each test before tab() is called.
     */
    private PhoneActivity phone;

    @Before
    public void setUp() throws Exception {
        rtu = RtuServer.start(0);
        TestApp.freshWorkManager();
        TestApp.registerContactsProvider();
        // The third argument decides the favorites tab: the first contact appears there and the
        // second does not, as the first test checks.
        TestApp.addContact("Dora Diaz", "5550102", true);
        TestApp.addContact("Eve Evans", "5550104", false);
    }

    @After
    public void tearDown() {
        rtu.stop();
    }

    /** The list of the contacts tab (all = true) or the favorites tab. */
    private View tab(boolean all) {
        // The contacts tab fragment has no arguments and the favorites one has some, which is how
        // the two are told apart. An AssertionError is thrown when neither matches.
        for (Fragment f : phone.getSupportFragmentManager().getFragments())
            if (f instanceof ContactsSelectorFragment && (f.getArguments() == null) == all) return f.getView();
        throw new AssertionError("no tab");
    }

    private static List<String> names(View tab) throws Exception {
        RecyclerView list = tab.findViewById(R.id.list);
        // Waits up to 50 rounds of idle plus 50 ms, about 2.5 s, for the adapter's cursor to be
        // loaded.
        for (int i = 0; i < 50 && ((ContactsAdapter) list.getAdapter()).getCursor() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Cursor cursor = ((ContactsAdapter) list.getAdapter()).getCursor();
        List<String> names = new ArrayList<>();
        // Column 2 of the adapter's cursor holds the display name. Rows are read until
        // moveToPosition fails past the end.
        for (int i = 0; cursor.moveToPosition(i); i++) names.add(cursor.getString(2));
        return names;
    }

    private static void search(View tab, String text) throws Exception {
        ((SearchView) tab.findViewById(R.id.search_text)).setQuery(text, false);
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void contactsAndFavoritesTabsListOpenAndAddContacts() throws Exception {
        phone = TestApp.signIn(rtu);
        View all = tab(true), favorites = tab(false);
        List<String> everyone = names(all);
        assertTrue(everyone.toString(), everyone.contains("Dora Diaz") && everyone.contains("Eve Evans"));
        List<String> starred = names(favorites);
        assertTrue(starred.toString(), starred.contains("Dora Diaz") && !starred.contains("Eve Evans"));
        // The favorites tab hides its search field.
        assertFalse(favorites.findViewById(R.id.search_text).isShown());

        RecyclerView list = all.findViewById(R.id.list);
        int eve = everyone.indexOf("Eve Evans");
        ((androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager()).scrollToPosition(eve);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(eve).itemView.performClick();
        Intent details = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries a contact URI; querying its display name confirms which
        // contact was opened.
        Cursor contact = TestApp.app().getContentResolver().query(details.getData(),
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        assertTrue(contact.moveToFirst());
        assertEquals("Eve Evans", contact.getString(0));

        all.findViewById(R.id.add_contact).performClick();
        Intent insert = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(InsertNewContactActivity.class.getName(), insert.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
    }

    @Test
    public void searchFiltersTheListAndShowsTheEmptyViewWhenNothingMatches() throws Exception {
        phone = TestApp.signIn(rtu);
        View all = tab(true);
        search(all, "eve");
        // "eve" matches only one seeded contact.
        assertEquals(List.of("Eve Evans"), names(all));
        assertTrue(all.findViewById(R.id.list).isShown());
        search(all, "zzz");
        // A query with no match gives an empty cursor. The list is then hidden and the empty view
        // shown instead.
        assertEquals(List.of(), names(all));
        assertFalse(all.findViewById(R.id.list).isShown());
        assertTrue(all.findViewById(R.id.empty).isShown());
        search(all, "");
        // Clearing the query brings back at least both seeded contacts.
        assertTrue(names(all).size() >= 2);
        assertTrue(all.findViewById(R.id.list).isShown());
    }

    @Test
    public void swipeButtonCallsTheContactsNumber() throws Exception {
        phone = TestApp.signIn(rtu);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) phone.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.bot_nav_contacts);
        View all = tab(true);
        search(all, "eve");
        // Clears earlier started activities so that only what the swipe triggers remains.
        shadowOf(TestApp.app()).clearNextStartedActivities();
        TestApp.swipeRowLeft(all.findViewById(R.id.list), 0, 0);
        CallManager calls = SoftphoneApplication.Companion.getDi().getCallManager();
        // Polls up to 100 times 100 ms for the swipe's call to become focused.
        for (int i = 0; i < 100 && calls.getFocusedCall() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals("5550104", calls.getFocusedCall().getRemoteNumber());
    }

    @Test
    public void pickerModeReturnsThePickedContactsNumber() throws Exception {
        phone = TestApp.signIn(rtu);
        Activity picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        // Advances main-looper time by a second so the picker's list can start loading.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View list = picker.findViewById(R.id.contactsPickerFragment);
        List<String> names = names(list);
        // The picker hides the add-contact button.
        assertFalse(picker.findViewById(R.id.add_contact).isShown());
        RecyclerView rv = list.findViewById(R.id.list);
        rv.findViewHolderForAdapterPosition(names.indexOf("Dora Diaz")).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Picking a row finishes the picker with RESULT_OK and the contact's number in
        // CONTACT_NUMBER_EXTRA.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("5550102", shadowOf(picker).getResultIntent().getStringExtra("CONTACT_NUMBER_EXTRA"));
    }
}
