/*
 * Returns the stored local account straight from the gateway, or null exactly as the gateway
 * reports it.
 */
package ru.bralelix.rtuclient.business.account

import ru.bralelix.rtuclient.data.gateways.local_account.LocalAccountGateway
import ru.bralelix.rtuclient.model.LocalAccount

class GetLocalAccountUseCase(
    private val localAccountGateway: LocalAccountGateway,
) {

    fun getLocalAccount(): LocalAccount? {
        return localAccountGateway.getLocalAccount()
    }
}
