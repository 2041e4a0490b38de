/*
 * Creates the local account from a user name and auth node, sets the flag asking for contacts sync
 * to be enabled, and then calls onSuccess synchronously on the caller's thread.
 */
package ru.bralelix.rtuclient.business.account

import ru.bralelix.rtuclient.data.gateways.local_account.LocalAccountGateway
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository
import ru.bralelix.rtuclient.model.AuthNode

class CreateLocalAccountUseCase(
    private val localAccountGateway: LocalAccountGateway,
    private val settingsRepository: SettingsRepository,
) {

    fun createAccount(userName: String, authNode: AuthNode, onSuccess: () -> Unit) {
        localAccountGateway.createLocalAccount(userName, authNode)

        // Этот флаг запрашивает включение синхронизации контактов
        settingsRepository.isNeedToRequestEnableContactsSync = true

        // This runs unconditionally, because the use case has no failure path.
        onSuccess()
    }
}
