/*
 * Persists the messaging account's credentials and server endpoint in private shared preferences,
 * and mirrors the current account into LiveData for observers. The LiveData is seeded from storage
 * at construction. After that, each save or removal updates the LiveData first and then queues the
 * matching preference write.
 */
package ru.bralelix.rtuclient.data.repositories.messaging_account

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import ru.bralelix.rtuclient.model.MessagingAccount

class MessagingAccountRepositoryImpl(
    private val context: Context
): MessagingAccountRepository {

    private val messagingAccountLiveData = MutableLiveData<MessagingAccount?>()
    override fun messagingAccount(): LiveData<MessagingAccount?> {
        return messagingAccountLiveData
    }

    /**
     * Kotlin runs property initializers and init blocks in order, so the LiveData above already
     * exists here. postValue delivers the value on the main thread later, so an early observer may
     * see no value at first.
     */
    init {
        messagingAccountLiveData.postValue(loadMessagingAccount())
    }

    override fun saveMessagingAccount(messagingAccount: MessagingAccount) {
        messagingAccountLiveData.postValue(messagingAccount)
        context.getSharedPreferences(PREF_MESSAGING_ACCOUNT, Context.MODE_PRIVATE)
            .edit()
            .putString(MESSAGING_USER, messagingAccount.username)
            .putInt(MESSAGING_TERMINAL_ID, messagingAccount.terminalId)
            .putString(MESSAGING_PASSWORD, messagingAccount.password)
            .putString(MESSAGING_SERVER, messagingAccount.serverAddress)
            .putInt(MESSAGING_PORT, messagingAccount.serverPort)
            .apply()
    }

    /**
     * clear() wipes every key in this preference file, not only the account keys.
     */
    override fun removeAccount() {
        messagingAccountLiveData.postValue(null)
        context.getSharedPreferences(PREF_MESSAGING_ACCOUNT, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    private fun loadMessagingAccount(): MessagingAccount? {
        val prefs = context.getSharedPreferences(PREF_MESSAGING_ACCOUNT, Context.MODE_PRIVATE)
        // A value of -1 marks a missing int, and either the id or the port at -1 yields null. Any
        // missing string also yields null, through the early returns inside the constructor
        // arguments.
        val terminalId = prefs.getInt(MESSAGING_TERMINAL_ID, -1)
        val messagingPort = prefs.getInt(MESSAGING_PORT, -1)
        return if (terminalId != -1 && messagingPort != -1) {
            MessagingAccount(
                prefs.getString(MESSAGING_USER, null) ?: return null,
                terminalId,
                prefs.getString(MESSAGING_PASSWORD, null) ?: return null,
                prefs.getString(MESSAGING_SERVER, null) ?: return null,
                messagingPort
            )
        } else {
            null
        }
    }


    companion object {

        private const val PREF_MESSAGING_ACCOUNT = "PREF_MESSAGING_ACCOUNT"

        private const val MESSAGING_USER = "MESSAGING_USER"
        private const val MESSAGING_PASSWORD = "MESSAGING_PASSWORD"
        private const val MESSAGING_TERMINAL_ID = "MESSAGING_TERMINAL_ID"
        private const val MESSAGING_SERVER = "MESSAGING_SERVER"
        private const val MESSAGING_PORT = "MESSAGING_PORT"
    }
}
