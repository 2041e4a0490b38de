/*
 * Drives the call-forwarding screens under Robolectric against an RtuServer started for each test,
 * then reads back the rules the server ends up holding. Each test signs in through the settings
 * screen, taps a condition row to build the rules screen, and opens the edit screen for result.
 * The helpers take each started intent from the activity's shadow, build the next activity from
 * it, and hand its result code and intent back with receiveResult. The fields editing and
 * editController carry the last edit screen from openEdit to save and pickContact, so openEdit
 * must run first. With the looper paused, every tap is followed by idling the main looper, and
 * server syncs are awaited by polling for their toast.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.bralelix.rtuclient.model.RtuCallForwardingInfo;
import ru.bralelix.rtuclient.ui.CallForwardingConditionsActivity;
import ru.bralelix.rtuclient.ui.CallForwardingEditActivity;
import ru.bralelix.rtuclient.ui.CallForwardingListActivity;
import ru.bralelix.rtuclient.ui.ContactPickerActivity;
import ru.bralelix.rtuclient.ui.SettingsPreferencesActivity;
import rtustub.RtuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bralelix.rtuclient.SettingsJobsTest.api;
import static ru.bralelix.rtuclient.SettingsJobsTest.assertStarted;
import static ru.bralelix.rtuclient.SettingsJobsTest.pref;
import static ru.bralelix.rtuclient.TestApp.waitFor;

/** Call forwarding from the settings screen against the RTU stand-in: conditions, rules of a condition, the edit screen, the sync. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ForwardingJobsTest {
    /**
     * Replaced in every setUp, so rules changed by one test never reach the next.
     */
    private RtuServer server;

    @Before
    public void setUp() throws Exception {
        server = RtuServer.start(0);
        TestApp.freshWorkManager();
        // Registered before any test adds a contact or opens the contact picker, both of which go
        // through this provider.
        TestApp.registerContactsProvider();
    }

    @After
    public void tearDown() {
        // Pairs with the start in setUp.
        server.stop();
    }

    @Test
    public void theConditionsScreenShowsFourRowsWithTheServersRules() throws Exception {
        // The server's busy rule forwards to 1003, so with this contact stored the busy summary
        // row names the contact instead of the number.
        TestApp.addContact("Carol Clark", "1003", false);
        CallForwardingConditionsActivity conditions = openConditions();
        ListView rows = conditions.findViewById(R.id.callForwardingConditionList);
        // Each row shows its condition's first enabled rule: only "busy" has one (the voicemail rule is off).
        assertEquals(Arrays.asList("Always", "When unanswered", "When unreachable", "When busy", "From Any number to Carol Clark"),
                TestApp.visibleTexts(rows));
        // Row 3 is the busy condition, and the rules screen takes the row's label as its title.
        CallForwardingListActivity busy = openRules(conditions, 3);
        assertEquals("When busy", String.valueOf(busy.getTitle()));
    }

    @Test
    public void theRulesOfAConditionAreAddedReorderedSwitchedAndDeletedOnTheServer() throws Exception {
        CallForwardingListActivity rules = openRules(openConditions(), 3);
        ListView list = rules.findViewById(R.id.drugNDropList);
        // A row's visible texts run handle label, source, target, schedule, so index 2 in the
        // checks below is always the target number; the server starts with one busy rule to 1003.
        assertEquals(Arrays.asList("Move", "Any number", "1003", "Mon, Tue, Wed, Thu, Fri; 9:00 \u2013 18:00"), TestApp.visibleTexts(list));

        // Add a rule to a typed number: it comes on top.
        CallForwardingEditActivity edit = openEdit(rules, () -> rules.findViewById(R.id.add_rule).performClick());
        ((EditText) edit.findViewById(R.id.callForwardingEditToNumber)).setText("2000");
        // Once the result is handed back, the rules screen lists the new rule at row 0, before
        // anything is sent to the server.
        save(rules, edit);
        assertEquals("2000", TestApp.visibleTexts(list.getChildAt(0)).get(2));
        // Drag it below the old one, switch the old one off, OK.
        drag(list, 0, 1);
        // After the drag the old rule is on top again.
        assertEquals("1003", TestApp.visibleTexts(list.getChildAt(0)).get(2));
        // Row 0 now holds the old rule, so this switches 1003 off.
        list.getChildAt(0).findViewById(R.id.callForwardingEnabledCheckBox).performClick();
        // Nothing reaches the server until OK; busyOnServer sorts by descending priority, so "1003
        // off" coming first shows the new order was sent along with the switch.
        tapOk(rules);
        awaitToast(R.string.call_forwarding_sync_success);
        assertEquals(Arrays.asList("1003 off", "2000 on"), busyOnServer());

        // Delete the old one by a long press, OK.
        list.getChildAt(0).findViewById(R.id.callForwardingInfoLayout).performLongClick();
        // Idling lets the long press's menu dialog show before the test reads it.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Cleared so the wait below matches this OK's success toast rather than the one left over
        // from the first OK.
        ShadowToast.reset();
        tapOk(rules);
        awaitToast(R.string.call_forwarding_sync_success);
        assertEquals(Arrays.asList("2000 on"), busyOnServer());
    }

    @Test
    public void theEditScreenTakesContactsVoicemailTimeDaysAndTimerToTheServer() throws Exception {
        TestApp.addContact("Carol Clark", "1003", false);
        // Row 1 is the unanswered condition, the only one with a timer.
        CallForwardingListActivity rules = openRules(openConditions(), 1);
        ListView list = rules.findViewById(R.id.drugNDropList);

        // A new "unanswered" rule: from a contact, to voicemail, 8:30-12:00 on weekdays, after 25 s.
        CallForwardingEditActivity edit = openEdit(rules, () -> rules.findViewById(R.id.add_rule).performClick());
        // A new unanswered rule starts with a 30 s timer.
        assertEquals("30", text(edit, R.id.callForwardingEditTimerEditText));
        pickContact(edit, R.id.callForwardingEditFromNumberContactPicker, "Carol Clark");
        // The field shows the contact's name, while the server later receives the number 1003.
        assertEquals("Carol Clark", text(edit, R.id.callForwardingEditFromNumber));
        edit.findViewById(R.id.voiceMailRadioButton).performClick();
        // Choosing voicemail hides the target-number block.
        assertFalse(edit.findViewById(R.id.callForwardingEditToLayout).isShown());
        edit.findViewById(R.id.callForwardingEditTimeEnabledCheckbox).performClick();
        pickTime(edit, R.id.callForwardingEditFromTime, 8, 30);
        pickTime(edit, R.id.callForwardingEditToTime, 12, 0);
        edit.findViewById(R.id.callForwardingEditDaysEnabledCheckbox).performClick();
        edit.findViewById(R.id.callForwardingEditDaysEditText).performClick();
        // Idling lets the days dialog show before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        days.findViewById(R.id.datePickerCheckBoxSat).performClick();
        days.findViewById(R.id.datePickerCheckBoxSun).performClick();
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With Saturday and Sunday toggled, the field reads the five weekdays.
        assertEquals("Mon, Tue, Wed, Thu, Fri", text(edit, R.id.callForwardingEditDaysEditText));
        ((EditText) edit.findViewById(R.id.callForwardingEditTimerEditText)).setText("25");
        save(rules, edit);

        // The server's voicemail rule (now second) waits 40 s instead of 20.
        CallForwardingEditActivity old = openEdit(rules, () -> list.getChildAt(1).findViewById(R.id.callForwardingInfoLayout).performClick());
        // The new rule took row 0, so the server's voicemail rule is row 1; it waits 20 s.
        assertEquals("20", text(old, R.id.callForwardingEditTimerEditText));
        ((EditText) old.findViewById(R.id.callForwardingEditTimerEditText)).setText("40");
        save(rules, old);
        tapOk(rules);
        awaitToast(R.string.call_forwarding_sync_success);

        // The two unanswered rules are told apart by timer: 25 marks the new one, any other value
        // the edited one.
        RtuCallForwardingInfo created = null, edited = null;
        for (RtuCallForwardingInfo r : onServer()) {
            if (r.getCondition() != RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) continue;
            if (r.getUnansweredTimer() == 25) created = r;
            else edited = r;
        }
        assertEquals(RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING, created.getType());
        assertEquals("1003", created.getFromNumber());
        assertTrue(created.isTimeEnabled());
        assertEquals("8:30", created.getFromTime());
        assertEquals("12:00", created.getToTime());
        assertTrue(created.isDaysEnabled());
        // The mask the server holds for the Mon to Fri selection made above.
        assertEquals(31, created.getCallForwardingDaysBitMask());
        assertEquals(40, edited.getUnansweredTimer());
        // Changing only the timer keeps the edited rule's voicemail type.
        assertEquals(RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING, edited.getType());
    }

    @Test
    public void theEditScreenRefusesWhatItCannotSaveAndSavesTheRest() throws Exception {
        // A new "busy" rule, as the rules screen opens the edit screen.
        CallForwardingEditActivity edit = newRule(3);
        // With no target number the save is refused with a toast and the screen stays open.
        tapSave(edit);
        assertEquals(edit.getString(R.string.call_forwarding_empty_forward_number_error), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.callForwardingEditToNumber)).setText("2000");
        edit.findViewById(R.id.callForwardingEditTimeEnabledCheckbox).performClick();
        pickTime(edit, R.id.callForwardingEditFromTime, 9, 0);
        pickTime(edit, R.id.callForwardingEditToTime, 9, 0);
        tapSave(edit);
        // From and to set to the same 9:00 is refused as an empty interval.
        assertEquals(edit.getString(R.string.call_forwarding_equals_time_interval_error), ShadowToast.getTextOfLatestToast());
        pickTime(edit, R.id.callForwardingEditToTime, 18, 0);
        tapSave(edit);
        // A rule of a condition without a timer is saved.
        assertTrue(edit.isFinishing());
        // newRule has no rules screen behind it, so the result is checked on the edit screen
        // itself.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Reads the manager's local list for condition 3; the rule just saved is at index 0.
        RtuCallForwardingInfo saved = SoftphoneApplication.Companion.getDi().getCallForwardingManager().getListByType(3).get(0);
        assertEquals("2000", saved.getToNumber());
        // With no source picked, the rule is saved with ".*" as its source number.
        assertEquals(".*", saved.getFromNumber());

        // A new "unanswered" rule needs a timer above zero.
        edit = newRule(1);
        ((EditText) edit.findViewById(R.id.callForwardingEditToNumber)).setText("2000");
        // Both zero and an empty field count as no timer and get the same error.
        for (String timer : new String[]{"0", ""}) {
            ((EditText) edit.findViewById(R.id.callForwardingEditTimerEditText)).setText(timer);
            tapSave(edit);
            assertEquals(edit.getString(R.string.call_forwarding_unanswered_timer_error), ShadowToast.getTextOfLatestToast());
        }
        ((EditText) edit.findViewById(R.id.callForwardingEditTimerEditText)).setText("15");
        // Any timer above zero is accepted.
        tapSave(edit);
        assertTrue(edit.isFinishing());

        // A stored rule whose target number is wiped.
        Intent change = new Intent(TestApp.app(), CallForwardingEditActivity.class)
                .putExtra(CallForwardingListActivity.CALL_FORWARDING_REQUEST_CODE_EXTRA, CallForwardingListActivity.EDIT_CALL_FORWARDING_REQUEST_CODE)
                .putExtra(CallForwardingListActivity.CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA, 3)
                .putExtra(CallForwardingListActivity.CALL_FORWARDING_EDIT_ITEM_EXTRA, saved);
        // Built directly with the edit request code and the saved rule, as the rules screen would
        // open an existing rule.
        ActivityController<CallForwardingEditActivity> again = Robolectric.buildActivity(CallForwardingEditActivity.class, change).setup();
        edit = again.get();
        // Resuming again (e.g. screen off and on) leaves the unchanged rule unedited.
        again.pause().resume();
        // The save bar stays hidden because the rule is unchanged after the pause and resume.
        assertEquals(View.GONE, edit.findViewById(R.id.save_layout).getVisibility());
        assertEquals("2000", text(edit, R.id.callForwardingEditToNumber));
        ((EditText) edit.findViewById(R.id.callForwardingEditToNumber)).setText("");
        tapSave(edit);
        // Wiping the target of a stored rule gives a different error from the one for a new rule,
        // and the screen does not close.
        assertEquals(edit.getString(R.string.call_forwarding_forward_field_error), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void cancelBringsBackTheStoredRulesWithTheirTimers() throws Exception {
        CallForwardingListActivity rules = openRules(openConditions(), 1);
        ListView list = rules.findViewById(R.id.drugNDropList);
        SwitchCompat enabled = list.getChildAt(0).findViewById(R.id.callForwardingEnabledCheckBox);
        // The server's unanswered rule starts switched off.
        assertFalse(enabled.isChecked());
        enabled.performClick();
        // The cancel item is found through the window's decor view rather than the activity's
        // content view.
        rules.getWindow().getDecorView().findViewById(R.id.menu_cancel).performClick();
        ShadowLooper.idleMainLooper();

        // Cancel puts back the stored rules, so the switch is off again.
        assertFalse(((SwitchCompat) list.getChildAt(0).findViewById(R.id.callForwardingEnabledCheckBox)).isChecked());
        CallForwardingEditActivity edit = openEdit(rules, () -> list.getChildAt(0).findViewById(R.id.callForwardingInfoLayout).performClick());
        // The stored timer of 20 s is back as well.
        assertEquals("20", text(edit, R.id.callForwardingEditTimerEditText));
        // Cancel sends nothing to the server, so every unanswered rule there stays off.
        for (RtuCallForwardingInfo r : onServer()) if (r.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) assertFalse(r.isEnabled());
    }

    @Test
    public void aSaveTheServerMissedLeavesTheChoiceOfServerOrLocalData() throws Exception {
        CallForwardingConditionsActivity conditions = openConditions();
        // Leaves a busy rule to 2000 saved on the phone but not on the server.
        addBusyRuleWhileTheServerIsDown(conditions, "2000");
        // Back on the conditions screen the app asks which data to keep: the phone's.
        CallForwardingConditionsActivity again = Robolectric.buildActivity(CallForwardingConditionsActivity.class).setup().get();
        // A fresh conditions screen finds the failed sync and asks exactly once.
        AlertDialog ask = onlyShownAlert();
        assertTrue(TestApp.visibleTexts(ask.getWindow().getDecorView()).contains(again.getString(R.string.call_forwarding_need_sync_dialog_message)));
        // The positive button keeps the phone's data and sends it.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.call_forwarding_sync_success);
        // The rule added on the phone lands above the server's 1003 rule.
        assertEquals(Arrays.asList("2000 on", "1003 on"), busyOnServer());

        // Once more, keeping the server's.
        ShadowToast.reset();
        // A second failed save, this time of a rule to 3000.
        addBusyRuleWhileTheServerIsDown(again, "3000");
        CallForwardingConditionsActivity third = Robolectric.buildActivity(CallForwardingConditionsActivity.class).setup().get();
        // The negative button keeps the server's data, so the 3000 rule is dropped.
        onlyShownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitToast(R.string.call_forwarding_sync_success);
        // The server still holds only the two rules from the first round.
        assertEquals(Arrays.asList("2000 on", "1003 on"), busyOnServer());
        // Taking the server's data also clears the pending sync-error mark in the local database.
        assertFalse(SoftphoneApplication.Companion.getDi().getCallForwardingManager().hasSyncErrorsInDb());
        // The busy row (3) of the new screen summarises the server's data, where 2000 is now the
        // first enabled rule.
        assertEquals("From Any number to 2000", TestApp.visibleTexts(((ListView) third.findViewById(R.id.callForwardingConditionList)).getChildAt(3)).get(1));
    }

    /**
     * Adds a rule, then makes the server unavailable for OK so the sync fails with an error toast
     * and the rules screen closes. The server is restored, and shown dialogs are forgotten so
     * onlyShownAlert counts only dialogs opened afterwards.
     */
    private void addBusyRuleWhileTheServerIsDown(CallForwardingConditionsActivity conditions, String number) throws Exception {
        CallForwardingListActivity rules = openRules(conditions, 3);
        CallForwardingEditActivity edit = openEdit(rules, () -> rules.findViewById(R.id.add_rule).performClick());
        ((EditText) edit.findViewById(R.id.callForwardingEditToNumber)).setText(number);
        save(rules, edit);
        server.setUnavailable(true);
        tapOk(rules);
        awaitToast(R.string.call_forwarding_sync_error);
        assertTrue(rules.isFinishing());
        server.setUnavailable(false);
        ShadowDialog.reset();
    }

    /** The one alert on the screen (the app must not ask twice). */
    private static AlertDialog onlyShownAlert() {
        // Idling first lets any pending dialog show.
        ShadowLooper.idleMainLooper();
        List<AlertDialog> shown = new ArrayList<>();
        // getShownDialogs can hold dialogs already closed, so only alerts still showing are
        // counted.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog && d.isShowing()) shown.add((AlertDialog) d);
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /** The edit screen for a new rule of a condition, as the rules screen opens it. */
    private static CallForwardingEditActivity newRule(int condition) {
        // Builds the edit screen without a rules screen behind it, so no result is handed anywhere
        // and callers check isFinishing instead.
        Intent add = new Intent(TestApp.app(), CallForwardingEditActivity.class)
                .putExtra(CallForwardingListActivity.CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA, condition)
                .putExtra(CallForwardingListActivity.CALL_FORWARDING_REQUEST_CODE_EXTRA, CallForwardingListActivity.CREATE_CALL_FORWARDING_REQUEST_CODE);
        return Robolectric.buildActivity(CallForwardingEditActivity.class, add).setup().get();
    }

    private static void tapSave(CallForwardingEditActivity edit) {
        // Unlike save, this does not require the screen to close, so refused saves can be checked.
        edit.findViewById(R.id.btOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a time field and sets the time in the picker it opens. */
    private static void pickTime(CallForwardingEditActivity edit, int field, int hour, int minute) {
        edit.findViewById(field).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The field reads H:mm, e.g. 8 and 30 give "8:30", and 12 and 0 give "12:00".
        assertEquals(hour + ":" + (minute < 10 ? "0" : "") + minute, text(edit, field));
    }

    /** Taps a contact-picker button and picks the contact of this name in the picker it opens. */
    private void pickContact(CallForwardingEditActivity edit, int button, String name) throws Exception {
        edit.findViewById(button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // The edit screen is paused and stopped while the picker is in front, and restarted once
        // it closes; editController must be the controller of this edit screen, which only
        // openEdit sets.
        editController.pause().stop();
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick.intent).setup().get();
        androidx.recyclerview.widget.RecyclerView contacts = picker.findViewById(R.id.list);
        // Gives the picker's list time to load before its rows are searched.
        SettingsJobsTest.idle(2000);
        View row = null;
        for (int i = 0; i < contacts.getChildCount(); i++) if (TestApp.visibleTexts(contacts.getChildAt(i)).contains(name)) row = contacts.getChildAt(i);
        row.performClick();
        assertTrue(picker.isFinishing());
        // The picker's result is handed to the edit screen under the intent it was started with.
        shadowOf(edit).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        editController.restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    /** Signs in, opens Settings, then Call forwarding, and waits for the server's rules. */
    private CallForwardingConditionsActivity openConditions() throws Exception {
        SettingsPreferencesActivity settings = SettingsJobsTest.openSettings(server).get();
        Preference forwarding = pref(settings, R.string.key_call_forwarding_setup);
        // The preference gets its click listener only after the screen has finished opening, so
        // the click waits for it.
        waitFor(() -> forwarding.getOnPreferenceClickListener() != null);
        forwarding.performClick();
        CallForwardingConditionsActivity conditions = Robolectric.buildActivity(CallForwardingConditionsActivity.class,
                assertStarted(CallForwardingConditionsActivity.class)).setup().get();
        // Opening the conditions screen syncs with the server; the toast is then cleared so later
        // waits see only new toasts.
        awaitToast(R.string.call_forwarding_sync_success);
        ShadowToast.reset();
        return conditions;
    }

    /** Taps the row of a condition (0 always .. 3 busy) and opens the rules screen it starts. */
    private static CallForwardingListActivity openRules(CallForwardingConditionsActivity conditions, int row) {
        ListView rows = conditions.findViewById(R.id.callForwardingConditionList);
        // The row's view and position are both passed, as a real tap on that row would.
        rows.performItemClick(rows.getChildAt(row), row, row);
        Intent intent = assertStarted(CallForwardingListActivity.class);
        // The rules screen learns its condition from this position extra.
        assertEquals(row, intent.getIntExtra(CallForwardingConditionsActivity.CALL_FORWARDING_CONDITION_POSITION_EXTRA, -1));
        return Robolectric.buildActivity(CallForwardingListActivity.class, intent).setup().get();
    }

    /**
     * Set by openEdit and read by save and pickContact: the intent the rules screen started for
     * result, and the controller of the edit screen built from it.
     */
    private ShadowActivity.IntentForResult editing;
    private ActivityController<CallForwardingEditActivity> editController;

    /** Opens the edit screen the rules screen starts for result when the user does this. */
    private CallForwardingEditActivity openEdit(CallForwardingListActivity rules, Runnable userAction) {
        userAction.run();
        // Takes the next start-for-result intent the rules screen issued during the user action.
        editing = shadowOf(rules).getNextStartedActivityForResult();
        assertEquals(CallForwardingEditActivity.class.getName(), editing.intent.getComponent().getClassName());
        editController = Robolectric.buildActivity(CallForwardingEditActivity.class, editing.intent).setup();
        return editController.get();
    }

    /** Taps Save on the edit screen and hands its result back to the rules screen. */
    private void save(CallForwardingListActivity rules, CallForwardingEditActivity edit) {
        edit.findViewById(R.id.btOk).performClick();
        assertTrue(edit.isFinishing());
        // The result goes back under the intent the rules screen started, so it can match its
        // request.
        shadowOf(rules).receiveResult(editing.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Drags a row by its handle onto another row, as a finger does. */
    private static void drag(ListView list, int from, int to) {
        View handle = list.getChildAt(from).findViewById(R.id.dragHandler);
        // The handle's bounds are moved into the list's coordinates so the touch lands on the
        // handle.
        Rect h = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        list.offsetDescendantRectToMyCoords(handle, h);
        View target = list.getChildAt(to);
        // The drop point is the vertical centre of the target row.
        float y = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down on the handle, move to the target and up, 100 ms apart, all at the handle's x.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, h.centerX(), h.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, h.centerX(), y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, h.centerX(), y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps OK on the bar the rules screen shows while it has changes. */
    private static void tapOk(CallForwardingListActivity rules) {
        // OK is found through the decor view, like the cancel item.
        rules.getWindow().getDecorView().findViewById(R.id.menu_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The server's busy rules, highest priority first, as "number on|off". */
    private static List<String> busyOnServer() throws Exception {
        List<RtuCallForwardingInfo> busy = new ArrayList<>();
        for (RtuCallForwardingInfo r : onServer()) if (r.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.BUSY) busy.add(r);
        // Descending priority, e.g. priorities 2 and 1 put the rule with 2 first.
        busy.sort((a, b) -> b.getPriority() - a.getPriority());
        List<String> out = new ArrayList<>();
        for (RtuCallForwardingInfo r : busy) out.add(r.getToNumber() + (r.isEnabled() ? " on" : " off"));
        return out;
    }

    private static void awaitToast(int text) throws InterruptedException {
        // Polls until the latest toast shows this text.
        waitFor(() -> TestApp.app().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The server's rules as the app's API layer reads them, in server order. */
    private static List<RtuCallForwardingInfo> onServer() throws Exception {
        // A synchronous call that returns the rules in the server's order.
        return api().getCallForwardingSettings().execute();
    }
}
