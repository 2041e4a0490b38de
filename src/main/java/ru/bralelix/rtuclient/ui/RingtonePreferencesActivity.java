/*
 * Lets the user choose or clear a custom general ringtone kept in SettingsRepository. Once the
 * preference screen is built, onPreferencesCreated looks up the "set" and "remove" entries and
 * routes their clicks here. "Set" opens a picker through MusicSelector, and onActivityResult
 * stores the returned URI. "Remove" opens a yes/no dialog, and its positive button clears the
 * stored URI. After each change, and on create and resume, the screen is refreshed: the remove
 * entry is attached only while a ringtone is stored, and the summary shows the ringtone title only
 * when READ_EXTERNAL_STORAGE is granted.
 */
package ru.bralelix.rtuclient.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.MusicSelector;
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository;

/**
 * Implements an activity for managing Ringtone settings using {@link AppCompatPreferenceActivity}
 */
public class RingtonePreferencesActivity extends AppCompatPreferenceActivity
        implements Preference.OnPreferenceClickListener, DialogInterface.OnClickListener {

    /**
     * Passed to MusicSelector and checked in onActivityResult, so only results from the ringtone
     * picker are handled there.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1002;

    /**
     * Both fields are set in onPreferencesCreated; every later method dereferences them and relies
     * on that having run first.
     */
    private Preference mSettingsRingtoneSet;
    /**
     * Kept as a field because setRingtonePrefsVisibility removes this entry from the screen and
     * later adds the same object back.
     */
    private Preference mSettingsRingtoneRemove;
    
    private final SettingsRepository settingsRepository = SoftphoneApplication.Companion.getDi().getSettingsRepository();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.settings_ringtone);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected int getPreferenceResource() {
        return R.xml.ringtone_preference;
    }

    @Override
    protected void onPreferencesCreated() {
        // Keys come from string resources, and onPreferenceClick compares clicks against the same
        // resources.
        mSettingsRingtoneSet = findPreference(getString(R.string.key_custom_ringtone_set));
        mSettingsRingtoneRemove = findPreference(getString(R.string.key_custom_ringtone_remove));

        mSettingsRingtoneSet.setOnPreferenceClickListener(this);
        mSettingsRingtoneRemove.setOnPreferenceClickListener(this);

        // Brings the title, the remove entry and the summary in line with the stored ringtone on
        // first display.
        setRingtonePrefsVisibility();
        setRingtoneFileName();
    }

    @Override
    protected void onPreferencesResume() {
        // Repeats the refresh so the screen matches the stored ringtone and the current permission
        // state each time it returns.
        setRingtonePrefsVisibility();
        setRingtoneFileName();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Clicks on any other key do nothing here, and returning false leaves the default click
        // handling in place.
        if (preference.getKey().equals(getResources().getString(R.string.key_custom_ringtone_set)))
            MusicSelector.startActivityForResult(this, SET_RINGTONE_REQUEST_CODE);
        else if (preference.getKey().equals(getResources().getString(R.string.key_custom_ringtone_remove)))
            showRemoveRingtoneDialog();
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else
             return super.onOptionsItemSelected(item);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled or failed pick, or another request code, leaves the stored ringtone
        // unchanged.
        if (requestCode == SET_RINGTONE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri ringtone = intent.getData();
            settingsRepository.storeGeneralRingtone(ringtone);
            setRingtonePrefsVisibility();
            // The summary is set directly from the returned URI; getRingtoneTitle yields an empty
            // string when the storage permission is missing.
            mSettingsRingtoneSet.setSummary(getRingtoneTitle(getApplicationContext(), ringtone));
            Toast.makeText(getApplicationContext(), R.string.set_ringtone_toast_message, Toast.LENGTH_SHORT).show();
        }

        // The superclass sees every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button clears the setting, empties the summary and detaches the remove
        // entry; the negative button only closes the dialog.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                settingsRepository.removeGeneralRingtone();
                Toast.makeText(getApplicationContext(), R.string.remove_ringtone_toast_message, Toast.LENGTH_SHORT).show();
                mSettingsRingtoneSet.setSummary("");
                setRingtonePrefsVisibility();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    private void setRingtoneFileName() {
        // Stays empty when the permission is denied or no ringtone is stored, so the summary is
        // cleared in both cases.
        String name = "";

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            RtuLog.d("Preferences", "setRingtoneFileName READ_EXTERNAL_STORAGE not granted");
        else {
            Uri ringtoneUri = settingsRepository.getGeneralRingtone();

            if (ringtoneUri != null) {
                name = getRingtoneTitle(getApplicationContext(), ringtoneUri);
            }
        }
        mSettingsRingtoneSet.setSummary(name);
    }

    private void showRemoveRingtoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remove_ringtone_dialog_title)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, this)
                .setMessage(R.string.remove_ringtone_dialog_message);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setRingtonePrefsVisibility() {
        // When a ringtone is stored, the remove entry is added and the title reads "change";
        // otherwise the entry is removed and the title reads "set".
        if (settingsRepository.getGeneralRingtone() != null) {
            getPreferenceScreen().addPreference(mSettingsRingtoneRemove);
            mSettingsRingtoneSet.setTitle(getString(R.string.custom_ringtone_change));
        } else {
            getPreferenceScreen().removePreference(mSettingsRingtoneRemove);
            mSettingsRingtoneSet.setTitle(getString(R.string.custom_ringtone_set));
        }
    }

    /**
     * Returns the title that RingtoneManager reports for the URI, or an empty string when
     * READ_EXTERNAL_STORAGE is not granted.
     */
    private String getRingtoneTitle(Context context, Uri uri) {
        String fileName = "";
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            RtuLog.e("Utils", "getFileName READ_EXTERNAL_STORAGE not granted");
        else
            fileName = RingtoneManager.getRingtone(context, uri).getTitle(context);
        return fileName;
    }

}
