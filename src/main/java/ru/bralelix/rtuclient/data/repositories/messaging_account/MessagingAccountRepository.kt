package ru.bralelix.rtuclient.data.repositories.messaging_account

import androidx.lifecycle.LiveData
import ru.bralelix.rtuclient.model.MessagingAccount

/**
 * Contract that exposes the messaging account as observable LiveData holding a nullable account,
 * along with saving and removal.
 */
interface MessagingAccountRepository {
    fun messagingAccount(): LiveData<MessagingAccount?>

    fun saveMessagingAccount(
        messagingAccount: MessagingAccount
    )

    fun removeAccount()
}
