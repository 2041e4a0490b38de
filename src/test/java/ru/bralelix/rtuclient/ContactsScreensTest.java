/*
 * Robolectric tests that drive the contact screens (details, editor, picker and filter) through
 * their real views, menus, dialogs and activity results, then read the contacts provider back to
 * check what each action stored. Before each test, a local RtuServer starts on a free port,
 * permissions are granted, the contacts provider is registered and the account is signed in
 * through ContactsSyncTest.signIn; the server is stopped after the test. The looper is paused, so
 * nothing posted to the main thread runs until a helper idles it. settle, latestDialog and
 * chooseItem exist for that reason, and settle also sleeps so that background loaders and server
 * requests can finish.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import android.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import rtustub.RtuServer;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.RtuClientContact;
import ru.bralelix.rtuclient.ui.ContactDetailActivity;
import ru.bralelix.rtuclient.ui.ContactPickerActivity;
import ru.bralelix.rtuclient.ui.ContactsFilterActivity;
import ru.bralelix.rtuclient.ui.InsertNewContactActivity;
import ru.bralelix.rtuclient.ui.widgets.NumbersEditorLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact screens (details, editor, picker, filter) as a signed-in user works them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContactsScreensTest {

    /**
     * Each test gets a fresh server. It is created in setUp and stopped in tearDown, so no
     * contacts or state carry over between tests.
     */
    private RtuServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. The real port is read back with getPort for the
        // sign-in.
        server = RtuServer.start(0);
        TestApp.grantAllPermissions();
        TestApp.registerContactsProvider();
        ContactsSyncTest.signIn(server.getPort());
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port and threads before the next test starts another one.
        server.stop();
    }

    @Test
    public void detailsShowTheContactAndRunFavoriteRingtoneEditAndDelete() throws Exception {
        // The constructor takes first name, last name, main number, a null field, an empty field,
        // company, post and the list of extra numbers. The returned URI is what the details screen
        // is opened on.
        Uri uri = AndroidContactOperations.createContact(TestApp.app(), new RtuClientContact("Dan", "Dorn", "1005", null, "",
                "Acme", "Boss", new java.util.ArrayList<>(java.util.Arrays.asList("555"))), false);
        // setup() runs the activity through create, start and resume. The contact is passed only
        // as the intent's data URI.
        AppCompatActivity screen = Robolectric.buildActivity(ContactDetailActivity.class, new Intent().setData(uri)).setup().get();
        // The details are loaded in the background, so nothing is on screen until settle has idled
        // the main looper.
        settle();
        List<String> texts = TestApp.visibleTexts(screen.getWindow().getDecorView());
        // The favorite label in the visible texts shows the contact starts unstarred. The same
        // check flips to the unfavorite label after the first click.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Dan Dorn", "1005", "555", "Acme",
                screen.getString(R.string.menu_favorite_string))));
        assertEquals("Dan Dorn", AndroidContactOperations.findDisplayNameForContactByNumber(screen, "1005"));

        // favorite on, then off: the contact is starred and marked for the server
        screen.findViewById(R.id.favorite_action).performClick();
        settle();
        // STARRED comes back through the cursor as the string "1" or "0".
        assertEquals("1", column(uri, ContactsContract.Contacts.STARRED));
        // 1002 is the same mark ContactsSyncTest sets by hand for an edit made on the phone.
        // onlyContact only works here because this contact is the account's single one.
        assertEquals(1002, onlyContact().mark);
        assertTrue(TestApp.visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.menu_unfavorite_string)));
        screen.findViewById(R.id.favorite_action).performClick();
        settle();
        assertEquals("0", column(uri, ContactsContract.Contacts.STARRED));

        // ringtone: picked from the audio picker, then removed
        shadowOf(screen).clickMenuItem(R.id.menu_change_ringtone);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult hands the result straight to the activity, so the ringtone column can be
        // checked at once, without settling.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        assertEquals("content://media/external/audio/media/7", column(uri, ContactsContract.Contacts.CUSTOM_RINGTONE));
        shadowOf(screen).clickMenuItem(R.id.menu_remove_ringtone);
        // Removing the ringtone leaves the column null rather than empty, which is why assertNull
        // is used.
        assertNull(column(uri, ContactsContract.Contacts.CUSTOM_RINGTONE));

        // edit opens the editor on the contact's phone row
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_edit_contact));
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(InsertNewContactActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is given the contact's data URI. Reading it back must yield the main number
        // 1005, which shows the URI points at this contact.
        assertEquals("1005", AndroidContactOperations.getRtuClientContact(screen, edit.getData()).number);

        // delete marks the contact deleted, asks for a sync, forgets its name and closes the screen
        screen.findViewById(R.id.contact_del_button).performClick();
        // The delete needs no confirmation: the screen is finishing straight after the click.
        assertTrue(screen.isFinishing());
        // Either outcome passes: the raw contact is gone, or it is kept and flagged deleted until
        // a sync.
        assertTrue(onlyContact() == null || onlyContact().isDeleted);
        assertFalse("Dan Dorn".equals(AndroidContactOperations.findDisplayNameForContactByNumber(screen, "1005")));
    }

    @Test
    public void eachNumberOffersCallAndChatAndTheBadgeShowsTheImStatus() throws Exception {
        // 1002 is a number the server knows with an IM login; 555 is not, which decides the two
        // chat icons checked below.
        Uri uri = ContactsSyncTest.createOnPhone("Bob", "Brown", "1002", "555");
        AppCompatActivity screen = Robolectric.buildActivity(ContactDetailActivity.class, new Intent().setData(uri)).setup().get();
        settle();
        // chat icon: 1002 has an IM login on the server, 555 has none
        assertEquals(R.drawable.ic_chat, shadowOf(((android.widget.ImageButton) row(screen, "1002").findViewById(R.id.contact_details_chat))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_chat_paid, shadowOf(((android.widget.ImageButton) row(screen, "555").findViewById(R.id.contact_details_chat))
                .getDrawable()).getCreatedFromResId());
        // The expected video visibility is taken from the call manager itself, so the assertion
        // holds whether or not video is available in the test build.
        assertEquals(SoftphoneApplication.Companion.getDi().getCallManager().videoAvailable() ? View.VISIBLE : View.GONE,
                row(screen, "1002").findViewById(R.id.contact_details_video).getVisibility());

        // presence: the IM service reports Bob online
        View badge = screen.findViewById(R.id.contact_status);
        // The badge is already visible before any presence event arrives.
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The listener is a private field of the messaging client. Reflection is used to call it
        // directly, as if the IM service had reported a status.
        java.lang.reflect.Field field = org.bralelix.rtu.im.messaging.MessagingServiceClient.class.getDeclaredField("mContactStatusListener");
        field.setAccessible(true);
        ((org.bralelix.rtu.im.messaging.MessagingServiceClient.ContactStatusListener) field.get(
                ((SoftphoneApplication) TestApp.app()).getMessagingClient()))
                .onContactStatus(new org.bralelix.rtu.im.core.Contact("<sip:1002@127.0.0.1>"), true, 0);
        // The status names the contact by a SIP address built on 1002. The badge background must
        // now come from the online drawable.
        assertEquals(R.drawable.contact_status_online, shadowOf(badge.getBackground()).getCreatedFromResId());

        // chat opens the conversation with that number
        row(screen, "1002").findViewById(R.id.contact_details_chat).performClick();
        // Chat is started as a plain activity, not for a result, so it is read with
        // getNextStartedActivity.
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ru.bralelix.rtuclient.ui.ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The expected extra is computed with the same parseImNumber the app uses, so the test
        // does not fix the number's final format.
        assertEquals(ru.bralelix.rtuclient.common.Utils.parseImNumber("1002"), chat.getStringExtra("EXTRA_PHONE"));
        assertTrue(screen.isFinishing());

        // call: handed to the call manager (here without a SIP connection, so it says it cannot call)
        screen = Robolectric.buildActivity(ContactDetailActivity.class, new Intent().setData(uri)).setup().get();
        settle();
        row(screen, "1002").findViewById(R.id.contact_details_call).performClick();
        assertTrue(screen.isFinishing());
        // The toast is posted after the click and only appears once the looper has been idled.
        settle();
        assertEquals(screen.getString(R.string.cannot_send_new_call), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEditorCreatesAndEditsAContactWithPhotoAndChecksInput() throws Exception {
        Intent insert = new Intent(Intent.ACTION_INSERT);
        // ACTION_INSERT with no data opens the editor empty, in create mode.
        AppCompatActivity editor = Robolectric.buildActivity(InsertNewContactActivity.class, insert).setup().get();
        NumbersEditorLayout numbers = editor.findViewById(R.id.neNumbers);

        // validation: a number first, then a name or company
        editor.findViewById(R.id.bt_save).performClick();
        // Validation checks the number first: with nothing filled in, only the empty-number error
        // is shown. dialogMessage dismisses the dialog so the next check sees a new one.
        assertEquals(editor.getString(R.string.empty_phone_number_error_string), dialogMessage());
        numbers.setMainNumber("1006");
        editor.findViewById(R.id.bt_save).performClick();
        // With a number but no name or company, the second rule fires.
        assertEquals(editor.getString(R.string.empty_name_or_company_error_string), dialogMessage());

        ((EditText) editor.findViewById(R.id.edFirstName)).setText("Eve");
        ((EditText) editor.findViewById(R.id.edLastName)).setText("Evans");
        ((EditText) editor.findViewById(R.id.edCompany)).setText("Acme");
        ((EditText) editor.findViewById(R.id.edHeldPost)).setText("Boss");
        numbers.setAdditionalNumber(new java.util.ArrayList<>(java.util.Arrays.asList("777")));
        pickPhoto(editor);
        editor.findViewById(R.id.bt_save).performClick();
        // A successful save closes the editor and opens the details screen for the new contact.
        assertTrue(editor.isFinishing());
        Intent shown = shadowOf(editor).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), shown.getComponent().getClassName());

        RtuClientContact eve = onlyContact();
        // additionalNumbers is printed through List.toString, so one extra number "777" appears as
        // "[777]".
        assertEquals("Eve Evans 1006 [777] Acme Boss", eve.firstName + " " + eve.lastName + " " + eve.number + " "
                + eve.additionalNumbers + " " + eve.company + " " + eve.heldPost);
        // The cropped picture is stored as exactly one photo data row on the raw contact.
        assertEquals(1, count(eve.rawId, Photo.CONTENT_ITEM_TYPE));

        // other contacts, starred: editing Eve must leave their stars alone
        for (int i = 0; i < 8; i++) {
            // The numbers "120" + i run from 1200 to 1207, giving eight distinct starred contacts,
            // each with empty company and post.
            RtuClientContact other = new RtuClientContact("Other", "N" + i, "120" + i, null, "", "", "", new java.util.ArrayList<>());
            other.isFavorite = true;
            AndroidContactOperations.createContact(TestApp.app(), other, false);
        }

        // edit: main and extra numbers change, the photo stays
        String rawId = eve.rawId;
        // The editor is opened in edit mode on the phone data row's URI, built from that row's
        // _ID.
        Intent view = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("content://com.android.contacts/data/" + phoneRowId(rawId)));
        editor = Robolectric.buildActivity(InsertNewContactActivity.class, view).setup().get();
        numbers = editor.findViewById(R.id.neNumbers);
        assertEquals("1006", numbers.getMainNumber());
        numbers.setMainNumber("1016");
        numbers.setAdditionalNumber(new java.util.ArrayList<>(java.util.Arrays.asList("778")));
        editor.findViewById(R.id.bt_save).performClick();
        eve = byRawId(rawId);
        // A saved edit replaces both numbers and sets mark 1002, so the next sync will send it.
        assertEquals("1016 [778] 1002", eve.number + " " + eve.additionalNumbers + " " + eve.mark);
        assertEquals(1, count(rawId, Photo.CONTENT_ITEM_TYPE));
        // Exactly one phone row holds the new number, so the edit replaced the main number instead
        // of adding a second row.
        assertEquals(1, ContactsSyncTest.count(Data.MIMETYPE + " = ? AND " + Data.DATA1 + " = ?",
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "1016"));
        for (RtuClientContact c : AndroidContactOperations.getAllRtuClientContacts(TestApp.app(), ContactsSyncTest.account())) {
            // Every other contact must still be a favorite and the edited one must not be. The
            // message names the contact that fails.
            assertEquals(c.firstName + " " + c.lastName, !c.rawId.equals(rawId), c.isFavorite);
        }

        // edit again: the photo is removed
        editor = Robolectric.buildActivity(InsertNewContactActivity.class, view).setup().get();
        editor.findViewById(R.id.ivPhoto).performClick();
        // Index 2 in the photo dialog is the remove-photo choice; index 0 is the gallery.
        chooseItem(2); // remove photo
        editor.findViewById(R.id.bt_save).performClick();
        assertEquals(0, count(rawId, Photo.CONTENT_ITEM_TYPE));

        // delete from the editor
        editor = Robolectric.buildActivity(InsertNewContactActivity.class, view).setup().get();
        editor.findViewById(R.id.btDelete).performClick();
        // Deleting from the editor reports it to the caller through the "flag" extra of the result
        // intent.
        assertEquals("deleted", shadowOf(editor).getResultIntent().getStringExtra("flag"));
        assertTrue(byRawId(rawId) == null || byRawId(rawId).isDeleted);
    }

    @Test
    public void aPictureFileTheGalleryReturnsIsKeptAfterTheCrop() throws Exception {
        // This folder lives on Robolectric's test file system. The file is made by the test, not
        // by the app.
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File mine = new File(pictures, "holiday.jpg");
        try (FileOutputStream out = new FileOutputStream(mine)) {
            // Three bytes are enough, since only the file's survival is checked, never its
            // content.
            out.write(new byte[]{1, 2, 3});
        }
        AppCompatActivity editor = Robolectric.buildActivity(InsertNewContactActivity.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        pickPhoto(editor, Uri.fromFile(mine));
        // The crop flow must not delete the picture the gallery handed back as a file URI.
        assertTrue("the picked picture was deleted", mine.exists());
    }

    @Test
    public void thePickerReturnsOneNumberAtOnceOffersSeveralAndRefusesNone() throws Exception {
        ContactsSyncTest.createOnPhone("One", "Number", "1101");
        ContactsSyncTest.createOnPhone("Two", "Numbers", "1201", "1202");
        Intent start = new Intent().putExtra("CHOOSE_CONTACT_REQUEST_CODE_EXTRA", 101);

        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, start).setup().get();
        assertEquals(picker.getString(R.string.contact_picker_header), picker.getSupportActionBar().getTitle().toString());
        // A contact with a single number is returned at once, with both the number and the name in
        // the result.
        pick(picker, "One Number");
        assertEquals(101, shadowOf(picker).getResultCode());
        assertEquals("1101", shadowOf(picker).getResultIntent().getStringExtra(ContactPickerActivity.CONTACT_NUMBER_EXTRA));
        assertEquals("One Number", shadowOf(picker).getResultIntent().getStringExtra(ContactPickerActivity.CONTACT_NAME_EXTRA));

        picker = Robolectric.buildActivity(ContactPickerActivity.class, start).setup().get();
        pick(picker, "Two Numbers");
        // With two numbers the picker stays open and shows a choice dialog.
        assertFalse(picker.isFinishing());
        // Index 1 picks the second number, 1202.
        chooseItem(1);
        assertEquals("1202", shadowOf(picker).getResultIntent().getStringExtra(ContactPickerActivity.CONTACT_NUMBER_EXTRA));

        ContactsSyncTest.createOnPhone("No", "Number", "");
        picker = Robolectric.buildActivity(ContactPickerActivity.class, start).setup().get();
        pick(picker, "No Number");
        // A contact with an empty number is refused: the result is canceled and carries an error
        // message instead.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNotNull(shadowOf(picker).getResultIntent().getStringExtra(ContactPickerActivity.CONTACT_PICKER_ERROR_MESSAGE_EXTRA));
    }

    @Test
    public void theFilterScreenEnablesTheOfficeSwitchesAndCloses() {
        Activity filter = Robolectric.buildActivity(ContactsFilterActivity.class).setup().get();
        // enable_all turns on the three office switches but leaves the all-contacts switch off.
        filter.findViewById(R.id.enable_all).performClick();
        assertTrue(((SwitchCompat) filter.findViewById(R.id.main_office)).isChecked());
        assertTrue(((SwitchCompat) filter.findViewById(R.id.region_office)).isChecked());
        assertTrue(((SwitchCompat) filter.findViewById(R.id.freelancers)).isChecked());
        assertFalse(((SwitchCompat) filter.findViewById(R.id.all_contacts)).isChecked());
        filter.findViewById(R.id.apply).performClick();
        assertTrue(filter.isFinishing());
    }

    // --- helpers

    private static void pickPhoto(AppCompatActivity editor) throws Exception {
        // Default gallery result: a media content URI, as a gallery app would return.
        pickPhoto(editor, Uri.parse("content://media/external/images/media/3"));
    }

    /** Gallery pick of this picture, then android-crop's screen, as the user goes through them. */
    private static void pickPhoto(AppCompatActivity editor, Uri picture) throws Exception {
        // Tapping the photo opens a dialog of sources. Item 0 starts the gallery pick for a
        // result.
        editor.findViewById(R.id.ivPhoto).performClick();
        chooseItem(0); // gallery
        Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The crop screen of the android-crop library is started by class name with the picked
        // picture.
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        // The editor names the output URI through EXTRA_OUTPUT. The crop result must point at the
        // same URI.
        Uri out = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // what the crop screen writes there: a 128x128 picture
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A real 128x128 RGB PNG is encoded with the desktop ImageIO, so the editor can decode
        // what it reads.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(128, 128, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // Each read of the output URI through the content resolver gets a new stream over the same
        // PNG bytes.
        shadowOf(TestApp.app().getContentResolver()).registerInputStreamSupplier(out, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(android.provider.MediaStore.EXTRA_OUTPUT, out));
    }

    private static void chooseItem(int which) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        // performItemClick is given a null view and the same index as both position and id. The
        // looper is then idled so the click handler's posted work runs.
        dialog.getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    private static Dialog latestDialog() {
        // The dialog is shown by posted work, so the looper is idled first. The assert fails the
        // test if no dialog appeared at all.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static String dialogMessage() {
        Dialog dialog = latestDialog();
        // The message is read from the platform's android.R.id.message view. The dialog is
        // dismissed so it is not mistaken for the next one.
        String text = String.valueOf(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.dismiss();
        return text;
    }

    /** The account's only contact, deleted or not (null when none is left). */
    private static RtuClientContact onlyContact() {
        List<RtuClientContact> all = AndroidContactOperations.getAllRtuClientContacts(TestApp.app(), ContactsSyncTest.account());
        // Takes the first contact of the account's list, or null when it is empty. This only means
        // "the only contact" while there is at most one.
        return all.isEmpty() ? null : all.get(0);
    }

    private static RtuClientContact byRawId(String rawId) {
        for (RtuClientContact c : AndroidContactOperations.getAllRtuClientContacts(TestApp.app(), ContactsSyncTest.account())) {
            // Raw ids are compared as strings. The result is null once the raw contact has been
            // removed.
            if (c.rawId.equals(rawId)) return c;
        }
        return null;
    }

    /** Taps the contact with this name in the picker's list. */
    private static void pick(Activity picker, String name) throws InterruptedException {
        // The list is filled by a background load, so settle runs first. Only rows that are
        // currently laid out are searched, and a miss fails with the texts that were visible.
        settle();
        androidx.recyclerview.widget.RecyclerView list = picker.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestApp.visibleTexts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not in " + TestApp.visibleTexts(list));
    }

    /** The detail list's row showing this number. */
    private static View row(Activity screen, String number) {
        ListView list = screen.findViewById(R.id.contact_details_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched on the exact label text, and only among the children of the
            // ListView that are laid out.
            if (number.equals(((android.widget.TextView) row.findViewById(R.id.contact_detail_label)).getText().toString())) return row;
        }
        throw new AssertionError("no row for " + number);
    }

    /** Lets the loaders' background queries and the RTU requests finish. */
    static void settle() throws InterruptedException {
        // Twenty rounds of idling and a 100 ms sleep give background work about two seconds.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // A final idle runs whatever was posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    private static String column(Uri contact, String column) {
        try (Cursor c = TestApp.app().getContentResolver().query(contact, new String[]{column}, null, null, null)) {
            // The assert fails if the contact row no longer exists. getString returns null for a
            // NULL column, which the ringtone check relies on.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private static int count(String rawId, String mimeType) {
        // Counts the raw contact's data rows of one MIME type, for example 1 photo row after a
        // save and 0 after removing the photo.
        return ContactsSyncTest.count(Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", rawId, mimeType);
    }

    private static String phoneRowId(String rawId) {
        try (Cursor c = TestApp.app().getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID},
                Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[]{rawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null)) {
            // Takes the first phone data row of the raw contact; the assert fails if it has none.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
