/*
 * Shows a permission screen whose request button asks, through Dexter, for the permissions from
 * AppUtils.requiredPermissions, then starts LauncherActivity. onCreate only wires the two buttons.
 * The Dexter listener either starts the launcher and finishes when every permission is granted, or
 * shows a warning with both buttons when any is denied. The continue button lets the user go on
 * anyway: it sets LauncherActivity.permissionsGranted, initialises Logger and starts the launcher.
 * Logger.init runs on both paths that finish this screen.
 */
package ru.bralelix.rtuclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import kotlin.collections.l_2;

import qb.AppUtils;
import qb.Logger;

import ru.sunsim.R;

import tc.ViewUtils;

/**
 * Requests the permissions the app needs and then starts LauncherActivity.
 */
public final class RequestPermissionsActivity extends Activity {
    /**
     * Holds the screen text, which showWarning replaces after a denial.
     */
    private TextView contentText;
    private Button requestButton;
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_permissions);

        contentText = findViewById(R.id.tv_fullscreen_content);
        requestButton = findViewById(R.id.button_request_permission);
        continueButton = findViewById(R.id.button_continue_launch);
        // Nothing is requested until the user taps the request button, because onCreate starts no
        // check itself.
        requestButton.setOnClickListener(view -> onRequestClick(this, view));
        continueButton.setOnClickListener(view -> onContinueClick(this, view));
    }

    //***************************** Domain logic *****************************************

    private void showWarning() {
        // The two strings are joined with two CRLF pairs, which leaves a blank line between them.
        // Each denial rebuilds the whole text rather than appending to it.
        String text = getString(R.string.request_permission_text)
                + "\r\n\r\n"
                + getString(R.string.unsufficient_permission_warning);
        contentText.setText(text);
        // After a denial both buttons are visible, so the user can ask again or continue without
        // the permissions.
        ViewUtils.show(requestButton);
        ViewUtils.showSecondary(continueButton);
    }

    private void requestPermissions() {
        Dexter.withActivity(this)
                .withPermissions(l_2
                        .c(AppUtils.requiredPermissions()))
                .withListener(new MultiplePermissionsListener() {

                    @Override
                    public void onPermissionRationaleShouldBeShown(List permissions, PermissionToken token) {
                        // Continuing at once skips any custom rationale and lets the system dialog
                        // appear again.
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // A single denied permission is enough to take the warning path.
                        if (!report.areAllPermissionsGranted()) {
                            onPermissionsDenied(RequestPermissionsActivity.this);
                        } else {
                            // Logger is initialised here, and in continueLaunch when the user goes
                            // on without some permissions.
                            Logger.init(getApplicationContext());
                            onAllPermissionsGranted(RequestPermissionsActivity.this);
                            // finish follows startLauncher, so this screen is not returned to. On
                            // the denied path the activity stays open.
                            finish();
                        }
                    }
                }).check();
    }

    private void startLauncher() {
        Intent i = new Intent(this, LauncherActivity.class);
        startActivity(i);
    }

    //***************************** Events *****************************************

    private static void onRequestClick(RequestPermissionsActivity activity, View view) {
        activity.requestPermissions();
    }

    private static void onContinueClick(RequestPermissionsActivity activity, View view) {
        activity.continueLaunch();
    }


    public static void onPermissionsDenied(RequestPermissionsActivity activity) {
        activity.showWarning();
    }

    public static void onAllPermissionsGranted(RequestPermissionsActivity activity) {
        activity.startLauncher();
    }

    /**
     * Unlike the granted path, this sets LauncherActivity.permissionsGranted to true before
     * starting the launcher, whatever the Dexter report said.
     */
    private void continueLaunch() {
        //launch LauncherActivity, also with the permissions that were denied.
        LauncherActivity.permissionsGranted = true;
        Logger.init(getApplicationContext());
        startLauncher();
        finish();
    }
}
