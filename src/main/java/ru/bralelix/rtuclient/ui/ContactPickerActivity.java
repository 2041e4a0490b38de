/*
 * Lets the user pick one phone number from a contact and returns it to the calling activity.
 * onCreate sets the title, reads the result code to send back, and puts the embedded contacts
 * fragment into picker mode. onContactPicked takes a contact URI, reads its name and lookup key,
 * and collects that contact's non-empty numbers. One number is returned at once, several go
 * through a choice dialog, and none cancels with an error message; each successful path ends in
 * numberSelected.
 */
package ru.bralelix.rtuclient.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Objects;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.ui.widgets.toolbar.ToolbarDelegate;

public class ContactPickerActivity extends AppCompatActivity {

    public static final String CONTACT_PICKER_HEADER = "CONTACT_PICKER_HEADER";
    public static final String CONTACT_NUMBER_EXTRA = "CONTACT_NUMBER_EXTRA";
    public static final String CONTACT_NAME_EXTRA = "CONTACT_NAME_EXTRA";
    public static final String CONTACT_PICKER_ERROR_MESSAGE_EXTRA = "CONTACT_PICKER_ERROR_MESSAGE_EXTRA";

    /**
     * Result code passed to setResult on a successful pick; -1 equals Activity.RESULT_OK, so
     * callers that omit the extra still get a normal success.
     */
    private int resultCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_picker_layout);

        final ToolbarDelegate toolbarDelegate = new ToolbarDelegate();
        toolbarDelegate.initToolbar(this, findViewById(R.id.toolbar));

        final ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            String pageTitle = intent.getStringExtra(CONTACT_PICKER_HEADER);
            if (pageTitle == null || pageTitle.isEmpty()) {
                pageTitle = getString(R.string.contact_picker_header);
            }
            getSupportActionBar().setTitle(pageTitle);
            // When this extra is present, the caller's own code is echoed back instead of
            // RESULT_OK.
            resultCode = intent.getIntExtra("CHOOSE_CONTACT_REQUEST_CODE_EXTRA", -1);
        }

        // The fragment comes from the layout inflated above, so this lookup must follow
        // setContentView.
        ContactsSelectorFragment contactsSelectorFragment = (ContactsSelectorFragment) getSupportFragmentManager()
                .findFragmentById(R.id.contactsPickerFragment);
        contactsSelectorFragment.setIsPickerMode(true);
    }

    public void onContactPicked(final Uri contactData) {
        final ArrayList<String> numbers = new ArrayList<>();
        String name = "";
        String lookupKey = "";
        String[] projection;

        // The first query gives the name and lookup key; only its first row is used, and both stay
        // empty if no row comes back.
        Cursor c = getContentResolver().query(contactData,
                new String[]{Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY},
                null, null, null);
        try {
            if (c != null && c.moveToNext()) {
                name = c.getString(0);
                lookupKey = c.getString(1);
            }
        } finally {
            Utils.closeCursor(c);
        }

        projection = new String[]{Phone.NUMBER};
        // Phone rows are matched by lookup key rather than by contact id, and the provider's
        // default order is kept.
        String whereNumbers = Phone.LOOKUP_KEY + " = ?";
        String sortOrder = null;

        final String selection = whereNumbers;
        c = getContentResolver().query(Phone.CONTENT_URI, projection, selection, new String[]{lookupKey}, sortOrder);
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    final String number = c.getString(0);
                    // Blank numbers are skipped, so they neither show in the dialog nor count
                    // toward the one-number shortcut.
                    if (!TextUtils.isEmpty(number)) {
                        numbers.add(number);
                    }
                } while (c.moveToNext());
            }
            // Returning here still runs the finally block, so the cursor is closed before the
            // activity finishes with RESULT_CANCELED.
            if (numbers.isEmpty()) {
                final Intent intent = new Intent();
                intent.putExtra(CONTACT_PICKER_ERROR_MESSAGE_EXTRA,
                        "Contact has no number. Please select another one.");
                setResult(RESULT_CANCELED, intent);
                finish();
                return;
            }
        } finally {
            Utils.closeCursor(c);
        }

        // For example, a contact with numbers A and B opens the dialog, while one with only A
        // returns A directly.
        if (numbers.size() == 1) {
            numberSelected(name, numbers.get(0));
        } else {
            showNumberSelectionDialog(name, numbers);
        }
    }

    /**
     * Items keep cursor order, so the tapped index maps straight back into the list; cancelling
     * the dialog leaves the activity open with no result set.
     */
    private void showNumberSelectionDialog(String name, final ArrayList<String> numbers) {
        final String title = name;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(title);
        builder.setItems(numbers.toArray(new String[0]), (dialog, which) -> {
            dialog.dismiss();
            numberSelected(title, numbers.get(which));
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void numberSelected(final String name, final String number) {
        final Intent intent = new Intent();
        intent.putExtra(CONTACT_NAME_EXTRA, name);
        intent.putExtra(CONTACT_NUMBER_EXTRA, number);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes without setting a result, so the caller receives RESULT_CANCELED
        // with no data.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
