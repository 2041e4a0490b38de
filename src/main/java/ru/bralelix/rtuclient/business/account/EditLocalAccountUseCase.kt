/*
 * Hands an edited local account to the gateway and forwards the gateway's Boolean result unchanged
 * to onSuccess.
 */
package ru.bralelix.rtuclient.business.account

import ru.bralelix.rtuclient.data.gateways.local_account.LocalAccountGateway
import ru.bralelix.rtuclient.model.LocalAccount

class EditLocalAccountUseCase(
    private val localAccountGateway: LocalAccountGateway
) {
    fun editAccount(localAccount: LocalAccount, onSuccess: (Boolean) -> Unit) {
        localAccountGateway.editLocalAccount(localAccount) {
            onSuccess(it)
        }
    }
}
