/*
 * Tests that a call starts from each entry point outside the dialer: a contacts-app data row
 * viewed through CallActionsHandler, the same row through VideoCallActionHandler (which forwards
 * to it), the call button of a contact's number in contact details, the chat screen's call button,
 * and a swipe button on a history entry. Each test signs in against a fresh RtuServer and triggers
 * one entry point. It then waits in placedAndEnded until the call manager's focused call has the
 * expected remote number, and declines that call before the next entry point is tried.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;

import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.integration.CallActionsHandler;
import ru.bralelix.rtuclient.integration.VideoCallActionHandler;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.RtuClientContact;
import ru.bralelix.rtuclient.ui.ChatActivity;
import ru.bralelix.rtuclient.ui.ContactDetailActivity;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bralelix.rtuclient.CallSupport.*;
import static ru.bralelix.rtuclient.TestApp.waitFor;

/** Calls started from outside the dialer: the contacts app's data rows, contact details and chat. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CallEntryPointsTest {
    /**
     * Started for each test in setUp and stopped in tearDown, so no server state carries over
     * between tests.
     */
    private RtuServer rtu;
    /**
     * The phone screen returned by signing in; the history test switches it to its history tab.
     */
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

    /** Waits for the call to number to be placed, then hangs it up from the app. */
    private static void placedAndEnded(String number) throws Exception {
        // Checking the remote number, not just that a focused call exists, ties the wait to the
        // call this entry point placed rather than to one left from an earlier step.
        waitFor("call to " + number, () -> di().getCallManager().getFocusedCall() != null
                && di().getCallManager().getFocusedCall().getRemoteNumber().equals(number));
        RtuClientCall call = di().getCallManager().getFocusedCall();
        // Declining ends the call from the app's side, and pass(0) then runs the main-looper tasks
        // that posted, without moving the clock.
        call.decline();
        pass(0);
        // Clears the activities the call started, so the next getNextStartedActivity call sees
        // only what follows, such as the video handler's forwarded intent.
        shadowOf(TestApp.app()).clearNextStartedActivities();
    }

    @Test
    public void theContactsAppsCallAndVideoRowsDialTheContact() throws Exception {
        TestApp.addContact("Erin Row", "5557001", false);
        Uri row;
        // Finds the Data row id of the number just added; the handler gets that row's URI with the
        // call MIME type, as the contacts app passes it.
        try (Cursor c = TestApp.app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID},
                ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[]{"5557001"}, null)) {
            assertTrue(c.moveToFirst());
            row = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, c.getLong(0));
        }
        // The call row's MIME type is read from the app's resources, so the test follows whatever
        // value the app declares.
        String callType = TestApp.app().getString(R.string.mime_type_call_action);
        Activity handler = Robolectric.buildActivity(CallActionsHandler.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(row, callType)).setup().get();
        // The handler finishes itself during setup; the call it placed is checked next.
        assertTrue(handler.isFinishing());
        placedAndEnded("5557001");

        // the call row offers the video handler beside the call handler, under a label of its own
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(row, callType);
        android.content.pm.ActivityInfo video = null;
        // Resolves the intent the way a chooser would and keeps the video handler's entry if it is
        // among the offered activities.
        for (android.content.pm.ResolveInfo offered : TestApp.app().getPackageManager().queryIntentActivities(view, 0))
            if (offered.activityInfo.name.equals(VideoCallActionHandler.class.getName())) video = offered.activityInfo;
        assertTrue("the video handler is offered", video != null && video.exported);
        // Its label differs from the call handler's, so the contacts app can show the two side by
        // side.
        assertEquals("Video", video.loadLabel(TestApp.app().getPackageManager()).toString());
        // The video handler does not dial itself: it starts CallActionsHandler with the same MIME
        // type. Robolectric only records that start, so the test starts the forwarded intent by
        // hand.
        Robolectric.buildActivity(VideoCallActionHandler.class, view.setClassName(video.packageName, video.name)).setup();
        Intent forwarded = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(CallActionsHandler.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(callType, forwarded.getType());
        Robolectric.buildActivity(CallActionsHandler.class, forwarded).setup();
        placedAndEnded("5557001");
    }

    @Test
    public void contactDetailsChatAndHistoryPlaceCalls() throws Exception {
        Uri contact = AndroidContactOperations.createContact(TestApp.app(), new RtuClientContact("Fay", "Field", "5557002", null, "",
                "", "", new ArrayList<>(Arrays.asList("5557003"))), false);
        // The details screen is opened with the URI that createContact returned; its numbers
        // appear later, hence the wait.
        Activity details = Robolectric.buildActivity(ContactDetailActivity.class, new Intent().setData(contact)).setup().get();
        waitFor("numbers listed", () -> texts(details).contains("5557003"));
        // 5557003 is the contact's extra number, not its main one, so the row found is the second
        // number's row.
        View row = findRow(details.getWindow().getDecorView(), "5557003");
        row.findViewById(R.id.contact_details_call).performClick();
        placedAndEnded("5557003");

        Activity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(TestApp.app(), ChatActivity.class).putExtra("EXTRA_PHONE", "5557004")).setup().get();
        click(chat, R.id.ib_call_from_chat);
        placedAndEnded("5557004");

        // History: the user swipes the call's entry to its call button and lets go
        phone.findViewById(R.id.bot_nav_history).performClick();
        androidx.recyclerview.widget.RecyclerView history = phone.findViewById(R.id.rvHistory);
        // waitTicking moves the looper clock along with real time until the 5557004 entry from the
        // chat call is laid out.
        waitTicking("the call listed", () -> history.getChildCount() > 0 && texts(phone).toString().contains("5557004"));
        ru.bralelix.rtuclient.ui.adapters.swipe.SwipeViewHolder holder = null;
        // Scans the laid-out children for the entry showing 5557004; if several match, the last
        // one is used.
        for (int i = 0; i < history.getChildCount(); i++) {
            View item = history.getChildAt(i);
            if (TestApp.visibleTexts(item).toString().contains("5557004"))
                holder = (ru.bralelix.rtuclient.ui.adapters.swipe.SwipeViewHolder) history.getChildViewHolder(item);
        }
        // Activating the first swipe button and then calling checkAction reproduces a swipe
        // released over that button, which places the call.
        holder.getSwipeButtons()[0].setActivated(true);
        holder.getSwipeButtons()[0].checkAction();
        placedAndEnded("5557004");
    }

    /** The list row that shows number and has a call button. */
    private static View findRow(View view, String number) {
        // Depth-first search for a TextView whose text equals number exactly; from that match it
        // walks up the parents until one contains the call button, and that ancestor is the row.
        if (view instanceof android.widget.TextView && number.equals(String.valueOf(((android.widget.TextView) view).getText()))) {
            View v = view;
            while (v.findViewById(R.id.contact_details_call) == null) v = (View) v.getParent();
            return v;
        }
        // Groups recurse into their children in order and return the first row found; null means
        // no view shows the number.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRow(group.getChildAt(i), number);
                if (found != null) return found;
            }
        }
        return null;
    }
}
