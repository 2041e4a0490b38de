/*
 * Signs a user in and registers the terminal, reporting the outcome to a SignInListener on the
 * main thread. signIn checks the network and a busy flag, then on an IO coroutine builds the API
 * for the node's server and domain, fetches and stores an auth token, and hands off to
 * RegistrationManager.register. Each registration callback maps onto a listener method, may raise
 * events through DelegationManager, and on the success-like paths starts notifications and
 * schedules the voicemail refresh. The registrationInProgress flag is shared by signIn, error and
 * every callback.
 */
package ru.bralelix.rtuclient.business.account

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.common.Constants
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.RegistrationManager
import ru.bralelix.rtuclient.core.api.ApiManager
import ru.bralelix.rtuclient.core.api.TokenStorage
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiConnectionException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiNetworkException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiPasswordExpiredException
import ru.bralelix.rtuclient.core.notification.AppNotificationManager
import ru.bralelix.rtuclient.core.service.DelegationManager
import ru.bralelix.rtuclient.data.gateways.AuthGateway
import ru.bralelix.rtuclient.data.providers.network_state.NetworkStateProvider
import ru.bralelix.rtuclient.extensions.getTAG
import ru.bralelix.rtuclient.model.AuthNode

class SignInUseCase(
    private val registrationManager: RegistrationManager,
    private val networkStateProvider: NetworkStateProvider,
    private val delegationManager: DelegationManager,
    private val apiManager: ApiManager,
    private val authGateway: AuthGateway,
    private val tokenStorage: TokenStorage,
    private val appNotificationManager: AppNotificationManager
) {
    /**
     * Guards against overlapping sign-ins. It is set before the IO launch and cleared in each
     * callback and in error, so a later call can start again.
     */
    private var registrationInProgress = false

    /**
     * One parent Job ties both scopes together, so cancelling it would cancel coroutines launched
     * from either scope.
     */
    private val job = Job()

    /**
     * Listener calls are posted here so UI code runs on the main thread, whatever thread the
     * registration callbacks arrive on.
     */
    private val scopeMainThread = CoroutineScope(job + Dispatchers.Main)
    private val scopeIO = CoroutineScope(job + Dispatchers.IO)

    /**
     * Each outcome path in signIn, error and the registration callbacks calls one of these
     * methods.
     */
    interface SignInListener {
        fun onSuccess()
        fun onNeedToSelectTerminal()
        fun onAuthError()
        fun onPasswordExpired()
        fun onNetworkError(errorCode: Int)
        fun onUnknownError()
        fun onTerminalsUnavailable()
    }

    fun signIn(username: String, password: String, authNode: AuthNode, listener: SignInListener) {
        RtuLog.d(getTAG(), "signIn(): RegistrationInProgress = $registrationInProgress")
        // With no network, -1 is reported without touching the flag or the API.
        if (!networkStateProvider.isNetworkConnected()) {
            scopeMainThread.launch {
                listener.onNetworkError(-1)
            }
            return
        }

        // A busy attempt is reported with the same -1 code as the no-network case.
        if (registrationInProgress) {
            scopeMainThread.launch {
                listener.onNetworkError(-1)
            }
            return
        }

        // Set on the calling thread before the launch, so a second call made right away already
        // sees it.
        registrationInProgress = true
        scopeIO.launch {
            // Rebuilt for the chosen node on each attempt, before the token request.
            apiManager.createApi(authNode.server, authNode.domain)
            try {
                // execute() is a blocking call, which is why this runs on scopeIO. Any exception,
                // including one from saveToken, goes to error and stops the attempt before
                // registration.
                val token = authGateway.getAuthToken(username, password).execute()
                tokenStorage.saveToken(token)
            } catch (e: Exception) {
                error(e, listener)
                registrationInProgress = false
                return@launch
            }
            // Every callback below clears the flag once it has reported its outcome.
            registrationManager.register(object : RegistrationManager.RegisterListener {
                override fun onSuccess() {
                    // Records the login as a custom key on the crash-reporting instance.
                    RtuLog.getCrashlyticsInstance().setCustomKey("jmcRtuLogin", username)
                    scopeMainThread.launch {
                        listener.onSuccess()
                    }
                    // The event type travels as an extra on the intent raised through the
                    // delegation manager's events.
                    val intent = Intent("com.obvovio.rtuclient.rtu_event_action")
                    intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS)
                    delegationManager.events().raiseNewEvent(intent, null, -1)
                    onRegistrationSuccess()
                    registrationInProgress = false
                }

                override fun onTerminalReused(oldName: String) {
                    // The SIP and messaging account is updated before the listener hears of
                    // success.
                    registrationManager.updateSipAndMessagingAccount()
                    scopeMainThread.launch {
                        listener.onSuccess()
                    }
                    var intent = Intent("com.obvovio.rtuclient.rtu_event_action")
                    intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED)
                    intent.putExtra("EXTRA_OLD_TERMINAL_NAME", oldName)
                    delegationManager.events().raiseNewEvent(intent, null, -1)

                    // A reused terminal raises two events:
                    // EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED with the old terminal name,
                    // then the same EVENT_RTU_REGISTRATION_SUCCESS that a plain success raises.
                    intent = Intent("com.obvovio.rtuclient.rtu_event_action")
                    intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS)
                    delegationManager.events().raiseNewEvent(intent, null, -1)
                    onRegistrationSuccess()
                    registrationInProgress = false
                }

                // Still counts as a registration success for notifications and the voicemail task,
                // but the listener is asked to pick a terminal.
                override fun onNeedSelectTerminal() {
                    scopeMainThread.launch {
                        listener.onNeedToSelectTerminal()
                    }
                    onRegistrationSuccess()
                    registrationInProgress = false
                }

                // A terminal replacement is reported to the listener as a success. The
                // EVENT_RTU_REGISTRATION_REQUEST_TO_REPLACE_SINGLE_TERMINAL event that asks the
                // user comes from the registration the phone screen start runs
                // (updateRegistration), so the question is asked once.
                override fun onNeedReplaceTerminal() {
                    scopeMainThread.launch {
                        listener.onSuccess()
                    }
                    onRegistrationSuccess()
                    registrationInProgress = false
                }

                // Unlike the success-like paths, this one skips onRegistrationSuccess, so
                // notifications are not started.
                override fun onTerminalsUnavailable() {
                    scopeMainThread.launch {
                        listener.onTerminalsUnavailable()
                    }
                    registrationInProgress = false
                }

                // Registration failures go through the same mapping as token failures.
                override fun onError(t: Throwable) {
                    error(t, listener)
                    registrationInProgress = false
                }
            })
        }
    }

    /**
     * Called from the success, reused, select and replace paths, and not from the unavailable or
     * error paths.
     */
    private fun onRegistrationSuccess() {
        appNotificationManager.start()
        SoftphoneApplication.di.softphoneManager.scheduleRefreshVoicemailTask()
    }

    /**
     * PasswordExpired goes to onPasswordExpired, a refused login (HTTP 401, also made by
     * RtuAuthErrorFixInterceptor from "Authentication failed") to onAuthError, and the other
     * network and connection exceptions pass their codes to onNetworkError. Anything else goes to
     * onUnknownError. The flag is cleared in every case.
     */
    private fun error(e: Throwable, listener: SignInListener) {
        // The 401 check must come before the general connection check. A connection exception with
        // errorCode 401 goes to onAuthError, while one with errorCode 500 falls to
        // onNetworkError(500).
        if (e is RtuApiPasswordExpiredException) {
            scopeMainThread.launch {
                listener.onPasswordExpired()
            }
        } else if (e is RtuApiConnectionException && e.errorCode == 401) {
            scopeMainThread.launch {
                listener.onAuthError()
            }
        } else if (e is RtuApiNetworkException) {
            scopeMainThread.launch {
                listener.onNetworkError(e.code)
            }
        } else if (e is RtuApiConnectionException) {
            scopeMainThread.launch {
                listener.onNetworkError(e.errorCode)
            }
        } else {
            scopeMainThread.launch {
                listener.onUnknownError()
            }
        }
        registrationInProgress = false
    }
}
