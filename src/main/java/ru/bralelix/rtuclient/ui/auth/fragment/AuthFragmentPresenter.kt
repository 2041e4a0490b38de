/*
 * Runs the sign-in screen. On creation it fills the view from the app config, the version provider
 * and any stored local account. On OK it checks the input, creates or updates the local account,
 * and signs in only from that save's callback. Every sign-in outcome either hides progress and
 * shows an alert, or saves the account again as logged in with a hash before the view starts the
 * app.
 */
package ru.bralelix.rtuclient.ui.auth.fragment

import java.security.NoSuchAlgorithmException

import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.business.account.CreateLocalAccountUseCase
import ru.bralelix.rtuclient.business.account.EditLocalAccountUseCase
import ru.bralelix.rtuclient.business.account.GetLocalAccountUseCase
import ru.bralelix.rtuclient.business.account.SignInUseCase
import ru.bralelix.rtuclient.common.CryptoSha
import ru.bralelix.rtuclient.data.providers.app_config.AppConfigProvider
import ru.bralelix.rtuclient.data.providers.resources.ResourcesProvider
import ru.bralelix.rtuclient.data.providers.version.AppVersionProvider
import ru.bralelix.rtuclient.model.AuthNode
import ru.bralelix.rtuclient.model.LocalAccount

class AuthFragmentPresenter(private val view: AuthFragmentView,
                            private val resourcesProvider: ResourcesProvider,
                            private val appConfigProvider: AppConfigProvider,
                            private val appVersionProvider: AppVersionProvider,
                            private val signInUseCase: SignInUseCase,
                            private val editLocalAccountUseCase: EditLocalAccountUseCase,
                            private val createLocalAccountUseCase: CreateLocalAccountUseCase,
                            private val getLocalAccountUseCase: GetLocalAccountUseCase) {

    /**
     * Empty config values become null here, so later code can fall back to the user's input with
     * ?:. A missing default node also leaves these null.
     */
    private var defaultServer = appConfigProvider.defaultAuthNode?.server?.takeIf { it.isNotEmpty() }
    private var defaultDomain = appConfigProvider.defaultAuthNode?.domain?.takeIf { it.isNotEmpty() }
    /**
     * Nullable: only an explicit true shows the domain field, so both false and null hide it.
     */
    private var manualDomainEnabled = appConfigProvider.defaultAuthNode?.isManualDomainEnabled

    /**
     * Stored account values are applied last, so they overwrite the server and domain set from
     * config.
     */
    fun onActivityCreated() {
        if (defaultServer.isNullOrEmpty()) {
            view.setServerFieldVisible(true)
        } else {
            view.setServer(defaultServer!!)
            view.setServerFieldVisible(false)
        }

        view.setDomainFieldVisible(manualDomainEnabled == true)

        if (defaultDomain?.isNotBlank() == true) {
            view.setDomain(defaultDomain!!)
        }

        if (appConfigProvider.useRegistration) {
            view.setRegistrationLink(true, appConfigProvider.registrationLink)
        } else {
            view.setRegistrationLink(false, "")
        }
        // An empty version string hides the version info instead of showing a blank label.
        val appVersion = appVersionProvider.getAppVersion()
        if (appVersion.isEmpty()) {
            view.setVersionInfo(false, "")
        } else {
            view.setVersionInfo(true, appVersion)
        }

        val localAccount = getLocalAccountUseCase.getLocalAccount()
        localAccount?.let {
            view.setUserName(it.login)
            view.setServer(it.authNode.server)
            view.setDomain(it.authNode.domain)
        }
    }

    /**
     * Checks run in order: an empty server first, then a blank user name or empty password. Either
     * failure shows an error and returns before any account is read or saved.
     */
    fun onButtonOkClick(userName: String, password: String, server: String, domain: String) {
        val userNameFixed = userName.trim()
        if (server.isEmpty()) {
            view.showError(resourcesProvider.getString(R.string.unrestricted_access_not_enabled))
            return
        }
        if (userNameFixed.isEmpty() || password.isEmpty()) {
            view.showError(resourcesProvider.getString(R.string.user_name_and_password_cant_be_empty))
            return
        }

        // Every space is removed, not just the ends, so " my host " becomes "myhost"; the user
        // name only has its ends trimmed.
        val serverFixed = server.replace(" ", "")

        // Configured defaults take precedence over the values entered by the user
        val authNode = AuthNode(defaultServer ?: serverFixed, defaultDomain ?: domain)

        // With no stored account a new one is created; otherwise the existing one is copied with
        // the new login and node. In both cases signIn runs only after the save callback fires.
        var localAccount = getLocalAccountUseCase.getLocalAccount()
        if (localAccount == null) {
            createLocalAccountUseCase.createAccount(userNameFixed, authNode) {
                signIn(userNameFixed, password, authNode)
            }
        } else {
            localAccount = localAccount.copy(login = userNameFixed, authNode = authNode)
            editLocalAccountUseCase.editAccount(localAccount) {
                signIn(userNameFixed, password, authNode)
            }
        }
    }

    fun onMenuHomeClick() {
    }

    /**
     * Each listener branch hides the progress shown here. Success, an expired password and a
     * needed terminal selection all lead to authSuccess.
     */
    private fun signIn(userName: String, password: String, authNode: AuthNode) {
        view.showProgress()
        signInUseCase.signIn(userName, password, authNode, object : SignInUseCase.SignInListener {
            override fun onSuccess() {
                view.hideProgress()
                authSuccess(userName, password)
            }

            override fun onPasswordExpired() {
                view.hideProgress()
                authSuccess(userName, password)
            }

            override fun onNeedToSelectTerminal() {
                view.hideProgress()
                authSuccess(userName, password)
            }

            override fun onAuthError() {
                view.hideProgress()
                val alertMessage = "$userName: ${resourcesProvider.getString(R.string.authentication_error)}"
                view.showAlert(alertMessage)
            }

            override fun onTerminalsUnavailable() {
                view.hideProgress()
                val appName = resourcesProvider.getString(R.string.app_name)
                // The terminals message is a format string that receives the app name.
                val alertMessage = "$userName:${String.format(resourcesProvider.getString(R.string.terminals_error), appName)}"
                view.showAlert(alertMessage)
            }

            override fun onNetworkError(errorCode: Int) {
                view.hideProgress()
                // The alert names authNode's server, which may be the configured default rather
                // than what the user typed.
                val alertMessage = "$userName: ${resourcesProvider.getString(R.string.no_response_from_server)} ${authNode.server}"
                view.showAlert(alertMessage)
            }

            override fun onUnknownError() {
                view.hideProgress()
                val alertMessage = "Unknown error"
                view.showAlert(alertMessage)
            }
        })
    }

    /**
     * Re-reads the account saved before sign-in, marks it logged in with webAccess set, and starts
     * the application only after that edit completes.
     */
    private fun authSuccess(with: String, pass: String) {
        val localAccount = getLocalAccountUseCase.getLocalAccount()
        if (localAccount != null) {

            // Salt for the apps hash depends on the build flavour
            val applID = when (resourcesProvider.getString(R.string.web_url_type)) {
                "sunsim" -> "SUNSIM_SALT_PLACEHOLDER"
                "allophone" -> "ALLOPHONE_SALT_PLACEHOLDER"
                else -> ""
            }

            // The hash is SHA-256 of user name, password and salt joined in that order. It stays
            // empty when the flavour has no salt or the algorithm is unavailable.
            val hash: String = if (applID.isNotEmpty()) {
                try {
                    CryptoSha.sha256(with + pass + applID)
                } catch (e: NoSuchAlgorithmException) {
                    ""
                }
            } else {
                ""
            }

            val newLocalAccount = localAccount.copy(isLoggedIn = true, webAccess = hash)
            editLocalAccountUseCase.editAccount(newLocalAccount) {
                view.startApplication()
            }

        } else {
            view.showAlert("Edit account error")
        }
    }
}
