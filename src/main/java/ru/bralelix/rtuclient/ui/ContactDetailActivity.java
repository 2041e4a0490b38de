/*
 * Hosts ContactDetailFragment for the contact URI given as the intent data, and closes the screen
 * on up or back navigation.
 */
package ru.bralelix.rtuclient.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class ContactDetailActivity extends SoftphoneActivity {

    private static final String TAG = "ContactDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            Intent incomeIntent = getIntent();
            Uri data = incomeIntent.getData();

            // The tag check keeps a restored fragment from being added a second time when the
            // activity is recreated.
            if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                Fragment fragment = ContactDetailFragment.newInstance(data);
                transaction.add(android.R.id.content, fragment, TAG);
                transaction.commit();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigates to this activity's declared parent, then closes this screen.
                NavUtils.navigateUpFromSameTask(this);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back only closes the screen, without up navigation.
        finish();
    }


}
