/*
 * Robolectric tests of the dialer tab: typing and cursor editing, long-press actions, contact
 * search while typing, clipboard paste, the voicemail key and a hidden code that toggles tracing.
 * openDialer must run first in each test, because it stores the dialer fragment's view in the
 * dialer field. press, number and awaitContacts all work on that view. Each helper that waits
 * polls the paused main looper in rounds with a sleep, up to a fixed count.
 */
package ru.bralelix.rtuclient;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.ui.DialerFragment;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import ru.bralelix.rtuclient.ui.call.CallActivity;
import ru.bralelix.rtuclient.ui.call.widget.DialpadButton;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dialer tab (DialerFragment) of the phone screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhoneDialerTest {
    private RtuServer rtu;
    /**
     * The dialer fragment's root view, set by openDialer.
     */
    private View dialer;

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

    /** Signs in, empties the call log and opens the phone screen, which then starts on the dialer. */
    private PhoneActivity openDialer() throws Exception {
        TestApp.signIn(rtu);
        // Clears the call log so that pressing call with an empty field can only pick up the
        // missed call the test adds itself.
        SoftphoneApplication.Companion.getDi().getHistoryRepository().clearCallLog();
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // Gives the screen four seconds of main-looper time to finish starting up before its
        // fragments are read.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        for (Fragment f : phone.getSupportFragmentManager().getFragments())
            if (f instanceof DialerFragment) dialer = f.getView();
        return phone;
    }

    /**
     * Clicks every key in order and then idles once, so work posted by all the clicks runs after
     * the last click.
     */
    private void press(int... keys) {
        for (int key : keys) dialer.findViewById(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String number() {
        return ((EditText) dialer.findViewById(R.id.edNumber)).getText().toString();
    }

    /**
     * Polls up to 100 times 100 ms for a focused call and returns null if none appears.
     */
    private RtuClientCall awaitCall() throws Exception {
        CallManager calls = SoftphoneApplication.Companion.getDi().getCallManager();
        for (int i = 0; i < 100 && calls.getFocusedCall() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return calls.getFocusedCall();
    }

    /**
     * Waits up to 100 times 50 ms for the list's visibility to match shown. The extra idle
     * afterwards lets the adapter apply its update.
     */
    private RecyclerView awaitContacts(boolean shown) throws Exception {
        RecyclerView list = dialer.findViewById(R.id.contacts);
        for (int i = 0; i < 100 && (list.getVisibility() == View.VISIBLE) != shown; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return list;
    }

    @Test
    public void typingEditingAndDiallingHandsTheNumberToTheCallManager() throws Exception {
        openDialer();
        // A missed call from 1002 becomes the newest call-log entry.
        PhoneScreenTest.missedCall("call-90", "1002");

        // With an empty field, pressing call fills in that last number instead of dialling.
        press(R.id.btCallAudio);
        assertEquals("1002", number());
        dialer.findViewById(R.id.btDel).performLongClick();
        assertEquals("", number());

        // Long-pressing zero gives "+". The keys then build "+7", "+72", "+72*" and "+72*#", and
        // the two deletes leave "+72".
        dialer.findViewById(R.id.zero).performLongClick();
        press(R.id.seven, R.id.two, R.id.star, R.id.pound, R.id.btDel, R.id.btDel);
        assertEquals("+72", number());
        EditText field = dialer.findViewById(R.id.edNumber);
        // With the cursor after "+", delete removes the character before the cursor, giving "72".
        // Typing 1 at position 0 then gives "172".
        field.setSelection(1);
        press(R.id.btDel, R.id.one);
        assertEquals("172", number());
        // Selecting "72" and deleting leaves "1"; typing 0, 0 and 3 then gives "1003".
        field.setSelection(1, 3);
        press(R.id.btDel, R.id.zero, R.id.zero, R.id.three);
        assertEquals("1003", number());

        // Dialling hands 1003 to the call manager, opens CallActivity and empties the field.
        press(R.id.btCallAudio);
        RtuClientCall call = awaitCall();
        assertEquals("1003", call.getRemoteNumber());
        assertEquals(CallActivity.class.getName(), shadowOf(TestApp.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", number());
    }

    @Test
    public void typingSearchesContactsAndOffersToAddAnUnknownNumber() throws Exception {
        TestApp.addContact("Dora Diaz", "5550123", false);
        // The second number is stored with formatting. Its digits are 55501299, so typing 55501
        // matches both contacts.
        TestApp.addContact("Eve Evans", "(555) 012-99", false);
        openDialer();
        press(R.id.five, R.id.five, R.id.five, R.id.zero, R.id.one);
        RecyclerView list = awaitContacts(true);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Dora Diaz 5550123", "Eve Evans (555) 012-99"), rows(list));
        assertEquals(View.GONE, dialer.findViewById(R.id.llAddToContacts).getVisibility());

        // At 555019 neither 5550123 nor 55501299 matches. The list hides and the add-to-contacts
        // row appears, whose insert intent carries 555019.
        press(R.id.nine);
        awaitContacts(false);
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.llAddToContacts).getVisibility());
        press(R.id.llAddToContacts);
        Intent insert = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("555019", insert.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));

        // Delete, 2, 9, 9 turns 555019 into 55501299, which matches only the formatted contact.
        // Tapping that row puts the contact's stored form into the field.
        press(R.id.btDel, R.id.two, R.id.nine, R.id.nine);
        list = awaitContacts(true);
        assertEquals(Arrays.asList("Eve Evans (555) 012-99"), rows(list));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("(555) 012-99", number());
    }

    @Test
    public void pasteTakesTheDialableCharactersOfTheClipboard() throws Exception {
        openDialer();
        ClipboardManager clipboard = (ClipboardManager) TestApp.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has spaces, parentheses and dashes around the digits.
        clipboard.setPrimaryClip(ClipData.newPlainText("number", " +7 (495) 123-45-67 "));
        dialer.findViewById(R.id.edNumber).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long-press menu offers the dialable form first (only "+" and digits are kept), then
        // the plain Paste entry. Item 0 puts that form into the field.
        assertEquals(Arrays.asList("+74951234567", "Paste"), TestApp.visibleTexts(menu.getWindow().getDecorView()));
        shadowOf(menu.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("+74951234567", number());
    }

    @Test
    public void voicemailKeyCallsTheAccountsVoicemailAndTheHiddenCodeTogglesTracing() throws Exception {
        openDialer();
        DialpadButton one = dialer.findViewById(R.id.one);
        // Long-pressing the 1 key dials *98.
        one.performLongClick();
        RtuClientCall call = awaitCall();
        assertEquals("*98", call.getRemoteNumber());

        EditText field = dialer.findViewById(R.id.edNumber);
        // Places the cursor at the end of the 11-character text so that 7 and # are appended.
        // Completing the code empties the field, toggles tracing and shows an alert.
        field.setText("*#362253564");
        field.setSelection(11);
        press(R.id.seven, R.id.pound);
        assertEquals("", number());
        assertTrue(RtuLog.traceEnabled());
        assertEquals(Arrays.asList("Trace enabled!"), alertTexts());
        // Entering the same code again switches tracing back off.
        field.setText("*#362253564");
        field.setSelection(11);
        press(R.id.seven, R.id.pound);
        assertFalse(RtuLog.traceEnabled());
        assertEquals(Arrays.asList("Trace disabled!"), alertTexts());
    }

    private static List<String> rows(RecyclerView list) {
        android.database.Cursor cursor = ((ru.bralelix.rtuclient.ui.adapters.ContactsAdapter) list.getAdapter()).getCursor();
        List<String> rows = new java.util.ArrayList<>();
        // Column 2 of the cursor is the name and column 3 the stored number, joined with one
        // space.
        for (int i = 0; cursor.moveToPosition(i); i++) rows.add(cursor.getString(2) + " " + cursor.getString(3));
        return rows;
    }

    private static List<String> alertTexts() {
        List<String> texts = TestApp.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Drops the dialog's OK button label, matched without regard to case, so only the message
        // text is left.
        texts.removeIf(t -> t.equalsIgnoreCase("OK"));
        return texts;
    }
}
