/*
 * Runs one registration attempt for the locally stored account and reports each outcome as an
 * Intent with action "com.obvovio.rtuclient.rtu_event_action" through the delegation manager's
 * event channel. updateRegistration reads the account, checks the network, sets a busy flag and
 * passes a listener to RegistrationManager.register. Each listener callback raises its events and
 * then clears the flag. A missing account, no network or a network exception schedules another
 * updateRegistration call one second later on the main-thread handler, so the method keeps calling
 * itself until an attempt reaches a callback that ends without a retry.
 */
package ru.bralelix.rtuclient.business

import android.content.Intent
import android.os.Handler
import android.os.Looper

import ru.bralelix.rtuclient.common.Constants
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.RegistrationManager
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiNetworkException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiPasswordExpiredException
import ru.bralelix.rtuclient.core.service.DelegationManager
import ru.bralelix.rtuclient.data.gateways.local_account.LocalAccountGateway
import ru.bralelix.rtuclient.data.providers.network_state.NetworkStateProvider
import ru.bralelix.rtuclient.extensions.TAG
import ru.bralelix.rtuclient.model.LocalAccount

/**
 * Осуществляет обновление регистрации
 */
class UpdateRegistrationUseCase(
    private val registrationManager: RegistrationManager,
    private val networkStateProvider: NetworkStateProvider,
    private val delegationManager: DelegationManager,
    private val localAccountGateway: LocalAccountGateway
) {
    /**
     * Reloaded from the gateway on every updateRegistration call and read only once, to take the
     * login when registration starts.
     */
    private var account: LocalAccount? = null
    /**
     * Set true just before register is called and set back to false at the end of every listener
     * callback. While it is true, calls that find an account return without scheduling a retry, so
     * if no callback fires, no further attempt starts on its own.
     */
    private var registrationInProgress = false
    /**
     * Bound to the main looper, so scheduled retries run on the main thread whichever thread
     * posted them.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * - Если есть аккаунт и есть интернет - отправляет событие начала регистрации и запускает регистрацию
     * - Если аккаунт не задан - вызывает еще раз updateRegistration через 1 секунду
     * - Если интернета нет - вызывает еще раз updateRegistration через 1 секунду
     * - Если [registrationInProgress] равен true - завершит работу метода
     *
     * @param forceUpdate
     *      Флаг, передаваемый в повторные попытки обновления регистрации
     *
     */
    fun updateRegistration(forceUpdate: Boolean) {
        // forceUpdate is only logged here and handed on to retries; no branch in this class reads
        // its value.
        RtuLog.d(TAG, "RegistrationInProgress = $registrationInProgress, forceUpdate = $forceUpdate")

        // The account check runs before the busy check, so a missing account keeps scheduling
        // retries even while an attempt is in progress.
        account = localAccountGateway.getLocalAccount()
        if (account == null) {
            RtuLog.d(TAG, "updateRegistration(): Can't update registration. Profile is null.")
            retryRegistrationUpdate(forceUpdate)
            return
        }

        // A call that arrives during a running attempt is dropped, not queued.
        if (registrationInProgress) return

        networkStateProvider.logNetworkState()

        // With no connection, a retry is posted every 1000 ms with no attempt limit until the
        // network is connected. EVENT_RTU_REGISTRATION_SUCCESS_OFFLINE is raised again on each
        // of those attempts.
        if (!networkStateProvider.isNetworkConnected()) {
            // The retry is posted before the offline event is raised.
            retryRegistrationUpdate(forceUpdate)
            delegationManager.events().raiseNewEvent(
                Intent("com.obvovio.rtuclient.rtu_event_action").apply {
                    putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS_OFFLINE)
                },
                null, -1
            )
        } else {
            // Set before the progress event and the register call, so a retry that fires meanwhile
            // stops at the busy check.
            registrationInProgress = true
            delegationManager.events().raiseNewEvent(
                Intent("com.obvovio.rtuclient.rtu_event_action").apply {
                    putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_PROGRESS)
                },
                null, -1
            )

            // Copied into a local so that onSuccess reports the login that was actually
            // registered, even if a later call reassigns account before the callback runs.
            val registeringLogin = account!!.login
            registrationManager.register(object : RegistrationManager.RegisterListener {

                override fun onSuccess() {
                    registrationManager.updateSipAndMessagingAccount()

                    // Add account to Firebase Crashlytics custom logs
                    RtuLog.getCrashlyticsInstance().setCustomKey("jmcRtuLogin", registeringLogin)

                    // raise register success
                    delegationManager.events().raiseNewEvent(
                        Intent("com.obvovio.rtuclient.rtu_event_action").apply {
                            putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS)
                        },
                        null, -1
                    )

                    // Cleared only after the success event has been raised.
                    registrationInProgress = false
                }

                // This path does the same account update as onSuccess. It raises
                // EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED with the old terminal name first,
                // then the same EVENT_RTU_REGISTRATION_SUCCESS event.
                override fun onTerminalReused(oldName: String) {
                    registrationManager.updateSipAndMessagingAccount()

                    // raise event that telephone was reused
                    delegationManager.events().raiseNewEvent(
                        Intent("com.obvovio.rtuclient.rtu_event_action").apply {
                            putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED)
                            putExtra("EXTRA_OLD_TERMINAL_NAME", oldName)
                        },
                        null, -1
                    )

                    // raise register success
                    delegationManager.events().raiseNewEvent(
                        Intent("com.obvovio.rtuclient.rtu_event_action").apply {
                            putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS)
                        },
                        null, -1
                    )

                    registrationInProgress = false
                }

                // Raises the event and clears the flag but schedules no retry, so the next attempt
                // needs another updateRegistration call.
                override fun onNeedSelectTerminal() {
                    // raise event need select telephone
                    delegationManager.events().raiseNewEvent(
                        Intent("com.obvovio.rtuclient.rtu_event_action").apply {
                            putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_NEED_TO_SELECT_TERMINAL)
                        },
                        null, -1
                    )

                    registrationInProgress = false
                }

                override fun onNeedReplaceTerminal() {
                    // raise event need replace telephone
                    delegationManager.events().raiseNewEvent(
                        Intent("com.obvovio.rtuclient.rtu_event_action").apply {
                            putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_REQUEST_TO_REPLACE_SINGLE_TERMINAL)
                        },
                        null, -1
                    )

                    registrationInProgress = false
                }

                // Reported as a failure with the fixed message "TerminalsUnavailable"; no retry
                // follows.
                override fun onTerminalsUnavailable() {
                    // raise register failed event
                    delegationManager.events().raiseNewEvent(
                        Intent("com.obvovio.rtuclient.rtu_event_action").apply {
                            putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_FAILURE)
                            putExtra("EXTRA_ERROR_MESSAGE", "TerminalsUnavailable")
                        },
                        null, -1
                    )

                    registrationInProgress = false
                }

                override fun onError(t: Throwable) {

                    // Only RtuApiNetworkException leads to another attempt. Example: the retry is
                    // posted for 1000 ms later and the flag is cleared at the end of this method,
                    // so when the retry runs the busy check lets it through. An expired password
                    // or any other error raises one event and stops.
                    when (t) {
                        is RtuApiPasswordExpiredException -> {
                            // raise event that password expired
                            delegationManager.events().raiseNewEvent(
                                Intent("com.obvovio.rtuclient.rtu_event_action").apply {
                                    putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_NEED_TO_CHANGE_PASSWORD)
                                },
                                null, -1
                            )
                        }

                        is RtuApiNetworkException -> retryRegistrationUpdate(forceUpdate)

                        else -> {
                            // raise register failed event
                            delegationManager.events().raiseNewEvent(
                                Intent("com.obvovio.rtuclient.rtu_event_action").apply {
                                    putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_FAILURE)
                                    // The message is the throwable's toString, so it carries the
                                    // exception class name as well as its message.
                                    putExtra("EXTRA_ERROR_MESSAGE", t.toString())
                                },
                                null, -1
                            )
                        }
                    }

                    registrationInProgress = false
                }
            })

            // Logged as soon as register returns, which may be before any listener callback has
            // run.
            RtuLog.i(TAG, "UPDATE REGISTRATION - network connected - update")
        }
    }

    /**
     * Вызывает повтор updateRegistration через 1 секунду
     *
     * @param forceUpdate
     *      Флаг, передаваемый в повторный вызов updateRegistration
     *
     */
    private fun retryRegistrationUpdate(forceUpdate: Boolean) {
        // Each call posts its own runnable and none is ever removed, so several triggers in a row
        // can leave several retries pending at once.
        handler.postDelayed({
            RtuLog.d(TAG, "login: trying to update registration")
            updateRegistration(forceUpdate)
        }, 1000L)
    }
}
