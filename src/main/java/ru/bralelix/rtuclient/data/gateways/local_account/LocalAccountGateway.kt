/*
 * Keeps the current user's account in two places: the login goes through AndroidAccountManager,
 * and the server, domain, logged-in flag and web access go into a private shared-preferences file,
 * with the last built account held in memory. createLocalAccount writes a fresh logged-out record.
 * getLocalAccount reads and caches it, but only while the account manager's load succeeds.
 * editLocalAccount updates the credentials first and writes preferences from the manager's
 * callback. Each write path clears cachedAccount first, so the next read rebuilds the account from
 * storage.
 */
package ru.bralelix.rtuclient.data.gateways.local_account

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.widget.Toast
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.extensions.getTAG
import ru.bralelix.rtuclient.model.AuthNode
import ru.bralelix.rtuclient.model.LocalAccount

class LocalAccountGateway(
    private val context: Context,
    private val androidAccountManager: AndroidAccountManager
) {

    companion object {
        private const val LOCAL_ACCOUNT_PREF = "CURRENT_USER_PREF"
        private const val LOCAL_ACCOUNT_IS_LOGGED_IN = "CURRENT_USER_IS_LOGGED_IN"
        private const val LOCAL_ACCOUNT_SERVER = "CURRENT_USER_SERVER"
        private const val LOCAL_ACCOUNT_DOMAIN = "CURRENT_USER_DOMAIN"
        private const val WEB_ACCESS = "WEB_ACCESS"
    }

    /**
     * Filled only by getLocalAccount, which still checks the account manager's load before
     * returning it.
     */
    var cachedAccount: LocalAccount? = null

    fun createLocalAccount(userName: String, authNode: AuthNode) {
        // Drop the old account now so no later getLocalAccount can return values from before this
        // call.
        cachedAccount = null
        androidAccountManager.run {
            rtuLogin = userName
            create(context)
        }
        context.getSharedPreferences(LOCAL_ACCOUNT_PREF, MODE_PRIVATE)
            .edit()
            .run {
                // A new account always starts logged out; WEB_ACCESS is removed here, so later
                // reads default it to "".
                putBoolean(LOCAL_ACCOUNT_IS_LOGGED_IN, false)
                remove(WEB_ACCESS)
                putString(LOCAL_ACCOUNT_SERVER, authNode.server)
                putString(LOCAL_ACCOUNT_DOMAIN, authNode.domain)
                // commit writes synchronously and returns a Boolean, which the following run block
                // receives as this.
                commit()
            }.run {
                // On a failed write the error is logged and shown as a long toast, and the account
                // manager entry created above stays in place.
                if (!this) {
                    val text = "Cant save account!"
                    RtuLog.e(this@LocalAccountGateway.getTAG(), "createLocalAccount: $text")
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                }
            }
    }

    fun getLocalAccount(): LocalAccount? {
        // A failed load returns null even when cachedAccount is set.
        if (!androidAccountManager.load(context)) return null

        cachedAccount?.let { return it }

        val preferences = context.getSharedPreferences(LOCAL_ACCOUNT_PREF, MODE_PRIVATE)
        val domain = preferences.getString(LOCAL_ACCOUNT_DOMAIN, null)
        val server = preferences.getString(LOCAL_ACCOUNT_SERVER, null)
        val isLoggedIn = preferences.getBoolean(LOCAL_ACCOUNT_IS_LOGGED_IN, false)
        // The "" default and the ?: guard give a non-null value, for example right after
        // createLocalAccount removed the key.
        val webAccess = preferences.getString(WEB_ACCESS, "") ?: ""

        // If either domain or server is missing, the stored account is incomplete, so both stores
        // are wiped and callers see no account.
        return if (domain == null || server == null) {
            removeLocalAccount()
            null
        } else {
            LocalAccount(
                login = androidAccountManager.rtuLogin,
                authNode = AuthNode(server = server, domain = domain),
                isLoggedIn = isLoggedIn,
                webAccess = webAccess
            ).also { cachedAccount = it }
        }
    }

    fun editLocalAccount(localAccount: LocalAccount, onComplete: (success: Boolean) -> Unit) {
        cachedAccount = null

        // The preferences are written whatever success reports, and apply saves them
        // asynchronously before onComplete runs with the manager's result.
        val localAccountListener = AndroidAccountManager.AccountUpdateListener { success ->
            context.getSharedPreferences(LOCAL_ACCOUNT_PREF, MODE_PRIVATE)
                .edit()
                .run {
                    putBoolean(LOCAL_ACCOUNT_IS_LOGGED_IN, localAccount.isLoggedIn)
                    putString(LOCAL_ACCOUNT_SERVER, localAccount.authNode.server)
                    putString(LOCAL_ACCOUNT_DOMAIN, localAccount.authNode.domain)
                    putString(WEB_ACCESS, localAccount.webAccess)
                    apply()
                }
            onComplete(success)
        }
        // Only the login and domain go to the account manager; the server is kept just in
        // preferences.
        androidAccountManager.updateRtuCredentials(
            context,
            localAccount.login,
            localAccount.authNode.domain,
            localAccountListener
        )
    }

    /**
     * Clears the cache, the account manager entry and its in-memory state, then every key in the
     * preferences file.
     */
    private fun removeLocalAccount() {
        cachedAccount = null
        androidAccountManager.remove(context)
        androidAccountManager.reset()
        context.getSharedPreferences(LOCAL_ACCOUNT_PREF, MODE_PRIVATE).edit().clear().apply()
    }
}
