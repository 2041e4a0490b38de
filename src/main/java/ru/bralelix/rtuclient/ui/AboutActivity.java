/*
 * Shows the app's version name on an about screen whose toolbar up arrow closes it.
 */
package ru.bralelix.rtuclient.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.ui.widgets.toolbar.ToolbarDelegate;

/**
 * "About" screen opened from the phone screen's "other" menu: application name and version.
 */
public class AboutActivity extends AppCompatActivity {

    private final ToolbarDelegate mToolbarDelegate = new ToolbarDelegate();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about_title);
        mToolbarDelegate.initToolbar(this, findViewById(R.id.toolbar));
        // The up arrow enabled here is handled in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Stays empty if the package lookup fails, so the version line is still shown, only
        // without a number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            RtuLog.e("AboutActivity: package info not found", e);
        }
        TextView tvVersion = findViewById(R.id.tvAboutVersion);
        tvVersion.setText(getString(R.string.version, version));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow arrives as android.R.id.home; finish() closes the activity instead
        // of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
