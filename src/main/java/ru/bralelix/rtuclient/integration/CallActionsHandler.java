/*
 * Handles a contact-app action aimed at a contact data URI by starting a call or opening the
 * message screen for one of the contact's numbers, then closing itself. onCreate requires the
 * intent's data URI. When the softphone service is running, callOrStartService picks the action
 * from the intent MIME type. Otherwise it shows a wait dialog and launches LauncherActivity with
 * ACTION_CALL, asking for CALL_PHONE first if that permission is not granted yet. Numbers come
 * from AndroidContactOperations: with one number the action runs at once, and with several a
 * picker dialog runs it and then finishes. finish() is overridden so that exiting through it
 * dismisses the wait dialog and drops the event subscription taken while waiting.
 */
package ru.bralelix.rtuclient.integration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.SoftphoneEventListener;
import ru.bralelix.rtuclient.core.SoftphoneManager;
import ru.bralelix.rtuclient.core.client.EventManager;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.ui.LauncherActivity;
import ru.bralelix.rtuclient.ui.PhoneActivity;

public class CallActionsHandler extends AppCompatActivity implements SoftphoneEventListener {

    private static final int PERMISSIONS_REQUEST_CALL_PHONE = 1;

    private AlertDialog mDialog;

    /**
     * Resolved from the application's DI container when the activity instance is constructed,
     * before onCreate runs.
     */
    private final SoftphoneManager softphoneManager = SoftphoneApplication.Companion.getDi().getSoftphoneManager();
    private final CallManager callManager = SoftphoneApplication.Companion.getDi().getCallManager();
    private final EventManager eventManager = SoftphoneApplication.Companion.getDi().getEventManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RtuLog.i("CallActionsHandler: start activity");
        Uri contactUri = getIntent().getData();
        // Both the number lookups and the dispatch below read this URI, so without it there is
        // nothing to act on.
        if (contactUri == null) {
            RtuLog.i("CallActionsHandler: contact uri in data not found");
            finish();
            return;
        }
        callOrStartService();
    }

    public void callOrStartService() {
        RtuLog.i("CallActionsHandler: call process with " + getIntent());

        // With the service up, the intent type chooses the action: the call MIME type or a null or
        // plain name item type places a voice call, and the message type opens the message screen.
        if (softphoneManager.isServiceStarted()) {
            if (getIntent().getType() != null && getIntent().getType().equals(getString(R.string.mime_type_call_action))) {
                call(false);
            } else if (getIntent().getType() != null && getIntent().getType().equals(getString(R.string.mime_type_message_action))) {
                message();
            } else if (getIntent().getType() == null || getIntent().getType().equals("vnd.android.cursor.item/name")) {
                call(false);
            }

        } else {
            startRtuClientService();
        }
    }

    private void message() {

        RtuLog.i("CallActionsHandler: perform message action");
        // Uses every phone number found under the contact data URI, not only numbers carrying the
        // app's label.
        List<String> numbers = AndroidContactOperations.getPhoneNumberByDataUri(
                getContentResolver(), getIntent().getData());

        if (numbers == null || numbers.size() == 0) {
            Toast.makeText(this, getString(R.string.cannot_find_phone_numbers), Toast.LENGTH_SHORT)
                    .show();
            RtuLog.i("CallActionsHandler: contact " + getIntent().getData()
                    + " doesn't have phone numbers");
            finish();
            return;
        }

        if (numbers.size() == 1) {
            String num = numbers.get(0);

            startMessageActivity(num);
            finish();
        } else {
            // Multiple phone numbers - let the user pick one
            RtuLog.i("CallActionsHandler: show SelectNumberDialog");
            // startMessageActivity is passed as the NumberAction, so the picker opens the message
            // screen for the chosen number instead of calling it, and finish runs afterwards.
            showSelectNumberDialog(this, numbers.toArray(new String[0]), this::startMessageActivity,
                    this::finish
            );
        }
    }

    /**
     * CLEAR_TOP reuses an existing PhoneActivity in the task if there is one, and the chosen
     * number travels in the EXTRA_PHONE extra.
     */
    private void startMessageActivity(String num) {
        Intent msgIntent = new Intent(CallActionsHandler.this, PhoneActivity.class);
        msgIntent.putExtra("EXTRA_PHONE", num).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        CallActionsHandler.this.startActivity(msgIntent);
    }

    /**
     * It suspends call while LauncherActivity started
     */
    private void startRtuClientService() {
        // The dialog's only button is labelled cancel and finishes the activity, which dismisses
        // the dialog and unsubscribes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.please_wait));
        builder.setPositiveButton(getString(android.R.string.cancel), (dialog, which) -> finish());

        mDialog = builder.create();
        mDialog.show();

        RtuLog.i("CallActionsHandler: application not started, start Launcher, suspend call");

        // Without CALL_PHONE the launcher is started only after a grant in
        // onRequestPermissionsResult, not here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    PERMISSIONS_REQUEST_CALL_PHONE);
        } else {
            startActivity(new Intent(this, LauncherActivity.class).setAction(Intent.ACTION_CALL));
        }

        // Subscribes in both branches, so finish() always has a subscription to remove after this
        // path has run.
        eventManager.subscribe(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Call again after user permission response
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CALL_PHONE) {
            // Only one permission is requested, so the first result is the only one checked. An
            // empty array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, LauncherActivity.class).setAction(Intent.ACTION_CALL));
            } else {
                //Permission Denied
                Utils.showAlert(getApplicationContext(), R.string.cannot_send_new_call);
            }
        }
    }

    /**
     * Builds the number list, then either calls directly or asks the user to pick a number first.
     */
    private void call(boolean video) {
        RtuLog.i("CallActionsHandler: perform call with video = " + video);
        List<String> rtuNumbers = AndroidContactOperations.getRtuClientNumber(getContentResolver(),
                getIntent().getData(), getString(R.string.phone_label));

        // For a voice call, the labelled lookup made just above is replaced by all of the
        // contact's phone numbers. The labelled list is used only when video is true.
        if (!video) {
            rtuNumbers = AndroidContactOperations.getPhoneNumberByDataUri(getContentResolver(),
                    getIntent().getData());
        }

        if (rtuNumbers == null || rtuNumbers.size() == 0) {
            Toast.makeText(this, getString(R.string.cannot_find_phone_numbers), Toast.LENGTH_SHORT)
                    .show();
            RtuLog.i("CallActionsHandler: contact have not phone numbers");
            finish();
            return;
        }

        // A single number is dialled immediately and the activity closes. A null or empty list has
        // already ended in a toast and finish above.
        if (rtuNumbers.size() == 1) {
            callManager.startOutgoingCall(rtuNumbers.get(0), true, video);
            finish();
        } else {
            // Multiple phone numbers - let the user pick one
            RtuLog.i("CallActionsHandler: show SelectNumberDialog");
            // Uses the overload with no NumberAction, so the picker itself places a voice call on
            // the chosen number.
            showSelectNumberDialog(this, rtuNumbers.toArray(new String[0]), this::finish);
        }
    }

    /**
     * Reached from every completed or cancelled path in this class, so the cleanup is kept here
     * rather than in each caller.
     */
    @Override
    public void finish() {
        RtuLog.i("CallActionsHandler: finish()");
        if (mDialog != null) {
            mDialog.dismiss();
        }
        eventManager.unsubscribe(this);
        super.finish();
    }

    @Override
    public void onNewEvent(int type, Intent data) {
    }

    private void showSelectNumberDialog(Activity activity, final String[] numbers, Runnable finishTask) {
        showSelectNumberDialog(activity, numbers, null, finishTask);
    }

    /**
     * Shows a list dialog of numbers. A null numberAction means dial the chosen number, otherwise
     * the choice goes to numberAction. finishTask runs after a choice and after a cancel, and a
     * null array returns without showing anything.
     */
    private void showSelectNumberDialog(Activity activity, final String[] numbers,
                                        final NumberAction numberAction, Runnable finishTask) {
        if (numbers == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.select_number));
        builder.setItems(numbers, (dialog, which) -> {
            if (numberAction == null) {
                callManager.startOutgoingCall(numbers[which], true, false);
                dialog.dismiss();
            } else {
                numberAction.onNumberSelected(numbers[which]);
            }
            if (finishTask != null) {
                finishTask.run();
            }
        }).setOnCancelListener(dialog -> {
            if (finishTask != null) {
                finishTask.run();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private interface NumberAction {
        void onNumberSelected(String phone);
    }
}
