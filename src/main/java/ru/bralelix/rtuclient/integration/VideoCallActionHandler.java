/*
 * Takes the incoming intent's data, passes it to CallActionsHandler tagged with the call-action
 * MIME type, and closes right away without showing anything.
 */
package ru.bralelix.rtuclient.integration;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This class provide integration action VIDEO_CALL handling
 */

public class VideoCallActionHandler extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
            return;
        }

        final Intent actionIntent = new Intent(this, CallActionsHandler.class);
        // Only the data URI is copied, and extras from the incoming intent are dropped.
        actionIntent.setDataAndType(getIntent().getData(), getString(ru.sunsim.R.string.mime_type_call_action));
        startActivity(actionIntent);

        finish();
    }
}
