/*
 * Sends a password change to the server and reports the outcome through one of five listener
 * callbacks, each launched on the main dispatcher through a scope the use case owns. A successful
 * change clears the local SIP, messaging, terminal and token state first, and only then asks for a
 * token with the new password. The listener hears success only after that token is saved, or at
 * once when no local account is stored. Errors from either request are logged and mapped to a
 * callback.
 */
package ru.bralelix.rtuclient.business.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.AuthToken
import ru.bralelix.rtuclient.core.api.RetrofitCallAdapter
import ru.bralelix.rtuclient.core.api.RtuApiCall
import ru.bralelix.rtuclient.core.api.TokenStorage
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiCommandException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiPasswordInUseException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiPasswordTooEasyException
import ru.bralelix.rtuclient.data.gateways.AuthGateway
import ru.bralelix.rtuclient.data.gateways.SelectedTerminalGateway
import ru.bralelix.rtuclient.data.gateways.local_account.LocalAccountGateway
import ru.bralelix.rtuclient.data.repositories.messaging_account.MessagingAccountRepository
import ru.bralelix.rtuclient.data.repositories.sip_account.SipAccountRepository
import ru.bralelix.rtuclient.model.RtuUserInfo

/**
 * Changes the password on the server and, only if that succeeds, discards the stored SIP and
 * messaging accounts, selected terminal and token, and gets a token for the new password.
 */
class ChangePasswordUseCase(
    private val authGateway: AuthGateway,
    private val localAccountGateway: LocalAccountGateway,
    private val sipAccountRepository: SipAccountRepository,
    private val messagingAccountRepository: MessagingAccountRepository,
    private val selectedTerminalGateway: SelectedTerminalGateway,
    private val tokenStorage: TokenStorage,
) {

    /**
     * Each changePasswordRequest ends in exactly one of these methods, and it always runs on
     * Dispatchers.Main whatever thread the network result arrives on.
     */
    interface OnReadyListener {
        fun passwordHasChangedCorrectly()
        fun currentPasswordIsIncorrect()
        fun passwordTooEasy()
        fun passwordInUse()
        fun internalError()
    }

    /**
     * Parent job for scopeMainThread; every listener call below is launched in this scope rather
     * than invoked directly.
     */
    private val job = Job()
    private val scopeMainThread = CoroutineScope(job + Dispatchers.Main)

    /**
     * Returns immediately after enqueueing; all results come back later through the listener. The
     * current password is checked by the server, not here.
     */
    fun changePasswordRequest(
        currentPassword: String, newPassword: String, listener: OnReadyListener
    ) {
        authGateway.changePassword(currentPassword, newPassword)
            .enqueue(object : RtuApiCall.OnResultListener<RtuUserInfo> {

                // Local state is cleared before the new token is requested. If that token request
                // then fails, the password is already changed on the server and the old token and
                // accounts are gone, yet the listener receives internalError.
                override fun onSuccess(newUserInfo: RtuUserInfo) {
                    // Удаляем учетную запись SIP
                    sipAccountRepository.removeAccount()

                    // Удаляем учетную запись для обмена сообщениями
                    messagingAccountRepository.removeAccount()

                    // Удаляем текущий сохранённый терминал
                    selectedTerminalGateway.removeSelectedTerminal()

                    // Очищаем предыдущий токен пользователя
                    tokenStorage.removeToken()

                    // The account stays signed in: a token for the new password is fetched, so the
                    // registration the caller starts next can reach the server. With no local
                    // account, success is reported at once.
                    val localAccount = localAccountGateway.getLocalAccount()
                    if (localAccount != null) {
                        // The stored login is trimmed, while newPassword is sent exactly as the
                        // caller passed it.
                        authGateway.getAuthToken(localAccount.login.trim(), newPassword)
                            .enqueue(object : RtuApiCall.OnResultListener<AuthToken> {
                                override fun onSuccess(result: AuthToken) {
                                    // The token is saved before the listener is notified, so code
                                    // reacting to passwordHasChangedCorrectly already finds it in
                                    // tokenStorage.
                                    tokenStorage.saveToken(result)
                                    scopeMainThread.launch {
                                        listener.passwordHasChangedCorrectly()
                                    }
                                }

                                // The server-side password change has already succeeded by this
                                // point; only the new token is missing.
                                override fun onError(t: Throwable) {
                                    RtuLog.e("RtuManager: changePassword(): new token error $t")
                                    scopeMainThread.launch {
                                        listener.internalError()
                                    }
                                }
                            })
                    } else {
                        scopeMainThread.launch {
                            listener.passwordHasChangedCorrectly()
                        }
                    }
                }

                // The two password-rule exceptions and a wrong current password get their own
                // callbacks; any other Throwable maps to internalError.
                override fun onError(t: Throwable) {
                    RtuLog.e("RtuManager: changePassword(): error $t")
                    t.also {
                        if (it is RtuApiPasswordTooEasyException) {
                            scopeMainThread.launch {
                                listener.passwordTooEasy()
                            }
                        } else if (it is RtuApiPasswordInUseException) {
                            scopeMainThread.launch {
                                listener.passwordInUse()
                            }
                        } else if (it is RtuApiCommandException &&
                            it.code == RetrofitCallAdapter.ERROR_CURRENT_PASSWORD_INCORRECT) {
                            scopeMainThread.launch {
                                listener.currentPasswordIsIncorrect()
                            }
                        } else {
                            scopeMainThread.launch {
                                listener.internalError()
                            }
                        }
                    }
                }
            })
    }
}
