/*
 * Offers to reuse one existing terminal. It loads the terminals, takes the first one and shows a
 * non-cancelable dialog that names the app and that terminal's description. OK asks the
 * use-terminal use case to take the terminal and closes the screen on success. Cancel, a load or
 * take error, a missing local account or an empty terminal list all log out and close. The
 * terminal field is set before the dialog is built, and both the dialog and the reuse call read
 * it.
 */
package ru.bralelix.rtuclient.ui

import android.app.AlertDialog
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.business.account.GetLocalAccountUseCase
import ru.bralelix.rtuclient.business.account.LogoutUseCase
import ru.bralelix.rtuclient.business.terminals.GetTerminalsUseCase
import ru.bralelix.rtuclient.business.terminals.UseTerminalUseCase
import ru.bralelix.rtuclient.common.Utils
import ru.bralelix.rtuclient.model.RtuTerminalInfo
import ru.bralelix.rtuclient.model.RtuTerminals

class ReuseSingleTerminalActivity : AppCompatActivity() {
    /**
     * Set only in onSuccess before buildDialog runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var terminal: RtuTerminalInfo

    /**
     * These initializers run when the activity is constructed, so the dependency container must
     * already exist by then.
     */
    private val getTerminalsUseCase = SoftphoneApplication.di.getTerminalsUseCase
    private val useTerminalUseCase = SoftphoneApplication.di.useTerminalUseCase
    private val logoutUseCase = SoftphoneApplication.di.logoutUseCase
    private val getLocalAccountUseCase = SoftphoneApplication.di.getLocalAccountUseCase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT != 26) {
            requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        }

        // No layout is set, so the screen shows only the dialog or finishes.
        if (getLocalAccountUseCase.getLocalAccount() == null) {
            logoutAndFinish()
        } else {
            getTerminalsUseCase.getTerminals(object : GetTerminalsUseCase.OnReadyListener {
                override fun onSuccess(terminals: RtuTerminals) {
                    // Only the first value of the terminals map is offered; for an empty map
                    // firstOrNull gives null, which leads to logout.
                    val availableTerminal = terminals.terminals.values.firstOrNull()
                    // apply returns its non-null receiver, so the elvis branch runs only when
                    // availableTerminal is null.
                    availableTerminal?.apply {
                        terminal = availableTerminal
                        buildDialog().show()
                    } ?: logoutAndFinish()

                }

                override fun onError() {
                    logoutAndFinish()
                }
            })
        }
    }

    /**
     * The format string gets the app name first and the terminal description second. Because the
     * dialog is not cancelable, back and outside taps cannot dismiss it, and the user must pick
     * one of the two buttons.
     */
    private fun buildDialog() =
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(
                String.format(
                    getString(R.string.single_terminal_warning_question),
                    getString(R.string.app_name),
                    terminal.description,
                )
            )
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                reuseThisTerminal()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                logoutAndFinish()
            }
            .create()

    // Если терминал занят - попробовать снять
    private fun reuseThisTerminal() {
        // On success the screen just finishes and the account stays logged in. On error the user
        // sees a toast and is logged out.
        useTerminalUseCase.useTerminal(terminal.id, object : UseTerminalUseCase.OnReadyListener {
            override fun onSuccess(terminalId: String) {
                finish()
            }

            override fun onError() {
                Utils.showToast(this@ReuseSingleTerminalActivity, R.string.terminal_operation_error)

                logoutAndFinish()
            }
        })
    }

    /**
     * Shared exit for every failure path and for the cancel button; logout runs before finish.
     */
    private fun logoutAndFinish() {
        logoutUseCase.logout()
        finish()
    }
}
