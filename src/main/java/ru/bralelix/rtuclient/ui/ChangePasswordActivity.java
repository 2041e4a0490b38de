/*
 * Lets the user change a password. Three text fields are read when the OK button or a matching
 * toolbar item is pressed, checked locally, then passed to a use case obtained from the app
 * container in onCreate. The use case reports back through one of four callbacks, and each of them
 * first cancels the progress dialog shown at submission. Success restarts the app and records the
 * change in settings. An internal error closes the screen, while the in-use and too-easy outcomes
 * leave it open for another try.
 */
package ru.bralelix.rtuclient.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import launcher.AppRestarter;
import usecase.ChangePasswordUseCase;
import util.AppUtils;
import util.Logger;
import toolbar.ToolbarHelper;
import ru.bralelix.rtuclient.AppContainer;
import ru.sunsim.R;

public final class ChangePasswordActivity extends AppCompatActivity {
    private Button okButton;
    private EditText passwordInput;
    private EditText confirmationInput;
    private EditText currentPasswordInput;
    /**
     * Kept in a field so the asynchronous callbacks can close the dialog opened in submitPassword;
     * it stays null until the first submission that passes validation.
     */
    private ProgressDialog progressDialog;
    private ChangePasswordUseCase changePasswordUseCase;

    /**
     * Returns false only when local checks reject the input. True means the request was handed to
     * the use case, not that the password changed. The current password is passed through without
     * any check, so it may be empty.
     */
    private final boolean submitPassword() {
        EditText editText = null;
        String password = null;
        String confirmation = null;
        String currentPwd = null;

        editText = this.passwordInput;
        password = editText.getText().toString();
        editText = this.confirmationInput;
        confirmation = editText.getText().toString();
        editText = this.currentPasswordInput;
        currentPwd = editText.getText().toString();

        // Mismatch is tested before emptiness, so two empty fields pass here and are caught by the
        // length check. For example, new "abc" with confirmation "abd" shows the mismatch toast
        // and returns false before anything is sent.
        if (!password.equals(confirmation)) {
            AppUtils.showToast((Context)this, (String)this.getString(R.string.passwords_do_not_match));
            return false;
        }

        if (password.length() == 0) {
            AppUtils.showToast((Context)this, (String)this.getString(R.string.cant_be_empty));
            return false;
        }

        // Indeterminate dialog with an empty title; it stays up until one of the callbacks cancels
        // it.
        this.progressDialog = ProgressDialog.show((Context)this, "", (CharSequence)this.getString(R.string.connecting), true);
        ChangePasswordUseCase useCase = this.changePasswordUseCase;
        useCase.execute(currentPwd, password, (ChangePasswordUseCase.ChangePasswordCallback)(new ChangePasswordUseCase.ChangePasswordCallback() {
            public void onPasswordChanged() {
                Logger.log("ChangePasswordActivity: password changed");
                Dialog dialog = ChangePasswordActivity.this.progressDialog;
                if (dialog != null) {
                    dialog.cancel();
                }

                // The new-task flag is needed because the intent is started from the application
                // context rather than from an activity.
                Intent intent = AppRestarter.getRestartIntent(ChangePasswordActivity.this.getApplicationContext()).build().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ChangePasswordActivity.this.getApplication().startActivity(intent);
                // The settings flag is stored after the restart intent is dispatched and before
                // this screen finishes.
                AppContainer.Companion.getComponent().getSettings().setPasswordChanged(true);
                ChangePasswordActivity.this.finish();
            }

            public void onPasswordInUse() {
                Logger.log("ChangePasswordActivity: password in use");
                Dialog dialog = ChangePasswordActivity.this.progressDialog;
                if (dialog != null) {
                    dialog.cancel();
                }

                AppUtils.showToast((Context)ChangePasswordActivity.this, (String)ChangePasswordActivity.this.getString(R.string.password_is_use));
            }

            public void onPasswordTooEasy() {
                Logger.log("ChangePasswordActivity: password too easy");
                Dialog dialog = ChangePasswordActivity.this.progressDialog;
                if (dialog != null) {
                    dialog.cancel();
                }

                AppUtils.showToast((Context)ChangePasswordActivity.this, (String)ChangePasswordActivity.this.getString(R.string.password_too_easy));
            }

            public void onInternalError() {
                Logger.log("ChangePasswordActivity: internal error");
                Dialog dialog = ChangePasswordActivity.this.progressDialog;
                if (dialog != null) {
                    dialog.cancel();
                }

                AppUtils.showToast((Context)ChangePasswordActivity.this, (String)ChangePasswordActivity.this.getString(R.string.terminal_operation_error));
                // Unlike the in-use and too-easy cases, an internal error closes the screen
                // instead of allowing a retry.
                ChangePasswordActivity.this.finish();
            }
        }));

        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_change_password);
        // Must be assigned before any click can reach submitPassword, which calls execute on this
        // field without a null check.
        this.changePasswordUseCase = AppContainer.Companion.getComponent().getChangePasswordUseCase();
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        (new ToolbarHelper()).setup((AppCompatActivity)this, toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.z(true);
            actionBar.w(true);
            actionBar.A(R.drawable.ic_done);
            actionBar.C(R.string.done);
        }

        this.okButton = this.findViewById(R.id.btnOk);
        this.passwordInput = (EditText)this.findViewById(R.id.etNewPassword);
        this.confirmationInput = (EditText)this.findViewById(R.id.etConfirmation);
        this.currentPasswordInput = (EditText)this.findViewById(R.id.etCurrentPassword);

        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangePasswordActivity.onOkClick(ChangePasswordActivity.this, view);
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the item with this id submits. Every other item is reported as handled by returning
        // true without doing anything.
        return item.getItemId() == 16908332 ? this.submitPassword() : true;
    }

    /**
     * Target of the OK button listener; the boolean result of submitPassword is discarded here.
     */
    private static final void onOkClick(ChangePasswordActivity activity, View it) {
        activity.submitPassword();
    }
}
