/*
 * Shows a screen of filter switches for the contact list: all contacts, phone contacts, main
 * office, region office and freelancers. The switches are looked up once in onCreate. The
 * enable-all button turns on only the main office, region office and freelancers switches, and the
 * apply button closes the activity without reading any switch.
 */
package ru.bralelix.rtuclient.ui;

import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import ru.bralelix.rtuclient.R;

public class ContactsFilterActivity extends SoftphoneActivity {

    private SwitchCompat mAllContacts;
    private SwitchCompat mPhoneContacts;
    private SwitchCompat mMainOffice;
    private SwitchCompat mRegionOffice;
    private SwitchCompat mFreelancers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_filter);

        findViewById(R.id.apply).setOnClickListener((v) -> applyFilter());

        // The fields are bound after setContentView because findViewById needs the inflated
        // layout.
        mAllContacts = findViewById(R.id.all_contacts);
        mPhoneContacts = findViewById(R.id.phone_contacts);
        mMainOffice = findViewById(R.id.main_office);
        mRegionOffice = findViewById(R.id.region_office);
        mFreelancers = findViewById(R.id.freelancers);

        findViewById(R.id.enable_all).setOnClickListener((v) -> enableAllFilters());
    }

    private void enableAllFilters() {
        mMainOffice.setChecked(true);
        mRegionOffice.setChecked(true);
        mFreelancers.setChecked(true);
    }

    private void applyFilter() {
        finish();
    }
}
