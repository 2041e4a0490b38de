/*
 * Shows the signed-in account's details as a preference screen and offers two actions: picking a
 * terminal and logging out. Its collaborators come from SoftphoneApplication.di when the instance
 * is built. onPreferencesCreated binds the lateinit preference fields and click listeners.
 * onPreferencesResume then fills in summaries and removes rows that do not apply. It must run
 * after binding, or the lateinit fields throw. The network observer keeps the terminal row's
 * enabled state current between resumes.
 */
package ru.bralelix.rtuclient.ui

import android.os.Bundle
import android.view.MenuItem
import androidx.core.app.NavUtils
import androidx.lifecycle.Observer
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.business.account.GetLocalAccountUseCase
import ru.bralelix.rtuclient.business.account.LogoutUseCase
import ru.bralelix.rtuclient.business.terminals.GetSelectedTerminalUseCase
import ru.bralelix.rtuclient.core.CallManager
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway
import ru.bralelix.rtuclient.data.providers.app_config.AppConfigProvider
import ru.bralelix.rtuclient.data.providers.network_state.NetworkState
import ru.bralelix.rtuclient.data.providers.network_state.NetworkStateProvider
import ru.bralelix.rtuclient.model.RtuAccount

class AccountPreferencesActivity : AppCompatPreferenceActivity() {

    /**
     * Removed from the screen on resume when the account has no voicemail number.
     */
    lateinit var voicemailCategory: PreferenceCategory
    private lateinit var authDataCategory: PreferenceCategory
    private lateinit var prefUserName: Preference
    private lateinit var prefUserPhone: Preference
    private lateinit var prefDomain: Preference
    private lateinit var prefServer: Preference
    private lateinit var prefTerminal: Preference
    private lateinit var prefExit: Preference


    /**
     * Each dependency is resolved once, when the activity object is constructed, not per lifecycle
     * call.
     */
    private val callManager: CallManager = SoftphoneApplication.di.callManager
    private val networkStateProvider: NetworkStateProvider = SoftphoneApplication.di.networkStateProvider
    private val appConfigProvider: AppConfigProvider = SoftphoneApplication.di.appConfigProvider
    private val logoutUseCase: LogoutUseCase = SoftphoneApplication.di.logoutUseCase
    private val getSelectedTerminalUseCase: GetSelectedTerminalUseCase = SoftphoneApplication.di.getSelectedTerminalUseCase
    private val getLocalAccountUseCase: GetLocalAccountUseCase = SoftphoneApplication.di.getLocalAccountUseCase
    private val rtuAccountGateway: RtuAccountGateway = SoftphoneApplication.di.rtuAccountGateway

    /**
     * Enables terminal choice when connected and no call is focused, matching the on-resume
     * check.
     */
    private val networkStateObserver = Observer<NetworkState> { state ->
        prefTerminal.isEnabled = state.isConnected && callManager.getFocusedCall() == null
    }

    override fun getPreferenceResource(): Int {
        return R.xml.account_preferences_application_settings
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        actionBar?.let {
            it.setTitle(R.string.account)
            it.setDisplayHomeAsUpEnabled(true)
        }

        // Passing the activity as lifecycle owner stops delivery to networkStateObserver when the
        // activity is destroyed.
        networkStateProvider.networkStateEvents.observe(this, networkStateObserver)
    }

    override fun onPreferencesCreated() {
        findViews()
        setListeners()
    }

    override fun onPreferencesResume() {
        // The summaries set in onSuccess depend on the remote account; onError leaves the phone
        // and voicemail rows as the XML defines them.
        rtuAccountGateway.getAccount(object : RtuAccountGateway.OnReadyListener {
            override fun onSuccess(rtuAccount: RtuAccount) {
                // The phone row appears only when the account id differs from the login; otherwise
                // it would repeat the same value. Decided here, once the id is known.
                val realLogin = rtuAccount.id
                // Example: local login "user1" and account id "1001" differ, so the row shows
                // "1001"; if both were "user1", the row is removed.
                if (getLocalAccountUseCase.getLocalAccount()?.login != realLogin) {
                    prefUserPhone.summary = realLogin
                } else {
                    authDataCategory.removePreference(prefUserPhone)
                }

                // An empty voicemail number removes the whole voicemail category rather than
                // showing a blank summary.
                if (rtuAccount.getVoiceMailNumber().isNotEmpty()) {
                    findPreference(getString(R.string.key_voicemail_number))?.summary = rtuAccount.getVoiceMailNumber()
                } else {
                    preferenceScreen.removePreference(voicemailCategory)
                }
            }

            override fun onError(e: Exception) {
            }
        })

        getLocalAccountUseCase.getLocalAccount()?.let { localAccount ->
            prefUserName.summary = localAccount.login

            // The domain row appears only when the app config has no default domain and the local
            // auth node allows a manual domain; otherwise it is hidden.
            if (appConfigProvider.defaultAuthNode?.domain.isNullOrEmpty() && localAccount.authNode.isManualDomainEnabled) {
                prefDomain.summary = localAccount.authNode.domain
            } else {
                authDataCategory.removePreference(prefDomain)
            }

            // A configured default server hides the row, so only user-entered servers are
            // displayed.
            if (appConfigProvider.defaultAuthNode?.server.isNullOrEmpty()) {
                prefServer.summary = localAccount.authNode.server
            } else {
                authDataCategory.removePreference(prefServer)
            }
        } ?: run {
            prefUserName.summary = "empty"
            authDataCategory.removePreference(prefDomain)
            authDataCategory.removePreference(prefServer)
        }

        // No selected terminal yields an empty summary instead of null.
        prefTerminal.summary = getSelectedTerminalUseCase.getSelectedTerminal()?.description ?: ""

        // Changing the terminal needs both a connection and no focused call; logout below is
        // blocked only by a focused call.
        prefTerminal.isEnabled = networkStateProvider.isNetworkConnected() && callManager.getFocusedCall() == null
        prefExit.isEnabled = callManager.getFocusedCall() == null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun findViews() {
        // These casts and the non-null assignments throw if a key is missing from the preference
        // XML or has the wrong type.
        authDataCategory = findPreference(getString(R.string.key_account)) as PreferenceCategory
        prefUserName = findPreference(getString(R.string.key_user_name))
        prefUserPhone = findPreference(getString(R.string.key_user_phone))
        prefDomain = findPreference(getString(R.string.key_domain))
        prefServer = findPreference(getString(R.string.key_auth_node))
        voicemailCategory = findPreference(getString(R.string.key_voicemail)) as PreferenceCategory
        prefTerminal = findPreference(getString(R.string.key_terminal))
        prefExit = findPreference(getString(R.string.key_exit))
    }

    private fun setListeners() {
        prefTerminal.setOnPreferenceClickListener {
            AdvancedTerminalsActivity.start(this, true)
            // Returning false reports the click as unhandled to the preference framework.
            false
        }
        prefExit.setOnPreferenceClickListener {
            // The session is cleared first, then the settings screen closes.
            logoutUseCase.logout()
            finish()
            false
        }
    }
}
