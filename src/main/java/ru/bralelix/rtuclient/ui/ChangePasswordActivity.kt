/*
 * Lets the user replace their password. It reads three fields and checks locally that the new
 * password matches its confirmation and is not empty. It then shows a progress dialog and passes
 * the current and new passwords to the change-password use case. The use case answers through one
 * of five listener callbacks, and each one cancels the dialog. Only success and internal error
 * close the screen; success also opens the phone screen and updates registration. The OK button
 * and the toolbar home button both run this same submit path.
 */
package ru.bralelix.rtuclient.ui

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.business.account.ChangePasswordUseCase
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.common.Utils
import ru.bralelix.rtuclient.ui.widgets.toolbar.ToolbarDelegate
import ru.bralelix.rtuclient.vendor.VendorConfig

class ChangePasswordActivity : AppCompatActivity() {
    /**
     * Taken from the app-wide dependency container in onCreate, before either click path can reach
     * performPasswordChange.
     */
    private lateinit var changePasswordUseCase: ChangePasswordUseCase

    /**
     * Kept in a field so the asynchronous callbacks can cancel the dialog shown for the pending
     * request; each submit replaces it.
     */
    private var progressDialog: ProgressDialog? = null
    private lateinit var btnOk: Button
    private lateinit var etPassword: EditText
    private lateinit var etConfirmation: EditText
    private lateinit var etCurrentPassword: EditText


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        changePasswordUseCase = SoftphoneApplication.di.changePasswordUseCase

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarDelegate().initToolbar(this, toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The home slot shows a done icon and title, and tapping it submits the form instead of
        // navigating up (see onOptionsItemSelected).
        supportActionBar?.setIcon(R.drawable.ic_done)
        supportActionBar?.setTitle(R.string.done)

        btnOk = findViewById<Button>(R.id.btnOk)!!
        etPassword = findViewById<EditText>(R.id.etNewPassword)!!
        etConfirmation = findViewById<EditText>(R.id.etConfirmation)!!
        etCurrentPassword = findViewById<EditText>(R.id.etCurrentPassword)!!

        btnOk.setOnClickListener {
            performPasswordChange()
        }
    }

    /**
     * Home returns the submit result; every other item id falls through to true without any
     * action.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> return performPasswordChange()
        }
        return true
    }

    /**
     * Since super is not called, the system back button never closes this screen.
     */
    public override fun onBackPressed() {
        // do nothing
    }

    /**
     * Returns false when local validation rejects the input and true once the request is sent,
     * whatever the server answers. The mismatch check runs first, so "abc" against "" shows the
     * mismatch alert. Two empty entries pass it and then hit the empty check. The current password
     * is sent without any local check.
     */
    private fun performPasswordChange(): Boolean {
        val password: String = etPassword.text.toString()
        val confirmation: String = etConfirmation.text.toString()
        val currentPassword: String = etCurrentPassword.text.toString()

        if (password != confirmation) {
            Utils.showAlert(this, getString(R.string.passwords_do_not_match))
            return false
        }

        if (password.isEmpty()) {
            Utils.showAlert(this, getString(R.string.cant_be_empty))
            return false
        }

        // Indeterminate dialog with an empty title; it stays up until one of the callbacks below
        // cancels it.
        progressDialog = ProgressDialog.show(
            this@ChangePasswordActivity,
            "",
            getString(R.string.connecting),
            true
        )
        changePasswordUseCase.changePasswordRequest(currentPassword, password,
            object : ChangePasswordUseCase.OnReadyListener {
                override fun passwordHasChangedCorrectly() {
                    RtuLog.i("ChangePasswordActivity: password changed")
                    // Password changed, close this activity and switch to main
                    progressDialog?.cancel()
                    // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the
                    // application context, not this activity.
                    val phoneActivityIntent = VendorConfig.getInstance(applicationContext).applicationConfig.getPhoneActivityIntent(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                    application.startActivity(phoneActivityIntent)

                    SoftphoneApplication.di.updateRegistrationUseCase.updateRegistration(true)
                    finish()
                }

                // This rejection and the next two leave the screen open with the entered values,
                // so the user can edit and submit again.
                override fun passwordTooEasy() {
                    RtuLog.i("ChangePasswordActivity: password too easy")
                    progressDialog?.cancel()
                    Utils.showAlert(this@ChangePasswordActivity, getString(R.string.password_too_easy))
                }

                override fun passwordInUse() {
                    RtuLog.i("ChangePasswordActivity: password in use")
                    progressDialog?.cancel()
                    Utils.showAlert(this@ChangePasswordActivity, getString(R.string.password_is_use))
                }

                override fun currentPasswordIsIncorrect() {
                    progressDialog?.cancel()
                    Utils.showAlert(this@ChangePasswordActivity, getString(R.string.current_password_is_entered_incorrectly))
                }

                // Unlike the other failures, this one closes the screen right after showing the
                // alert.
                override fun internalError() {
                    RtuLog.i("ChangePasswordActivity: internal error")
                    progressDialog?.cancel()
                    Utils.showAlert(
                        this@ChangePasswordActivity,
                        getString(R.string.terminal_operation_error)
                    )

                    finish()
                }
            })

        return true
    }

}
