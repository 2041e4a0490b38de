/*
 * Wraps the do-not-disturb and call forwarding requests of the api held by ApiManager.
 * apiManager.api is read anew on every call, so a later-created api is picked up. When it is null,
 * the method returns a CallForwardingGatewayErrorCall instead.
 */
package ru.bralelix.rtuclient.data.gateways

import ru.bralelix.rtuclient.core.api.ApiManager
import ru.bralelix.rtuclient.core.api.RtuApiCall
import ru.bralelix.rtuclient.model.DoNotDisturbSettings
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo

class CallForwardingGateway(private val apiManager: ApiManager) {
    /**
     * Nothing runs here: the returned call must still be executed or enqueued by the caller.
     */
    fun getDoNotDisturbSettings(): RtuApiCall<DoNotDisturbSettings> = apiManager.api?.getDoNotDisturbSettings() ?: createError()

    fun editDoNotDisturbSettings(isEnabled: Boolean, guid: String): RtuApiCall<Boolean> = apiManager.api?.editDoNotDisturbSettings(isEnabled, guid) ?: createError()

    fun getCallForwardingSettings(): RtuApiCall<List<RtuCallForwardingInfo>> = apiManager.api?.getCallForwardingSettings() ?: createError()

    /**
     * The same list shape is used for create, delete and edit. The list is passed unchanged to the
     * api.
     */
    fun createCallForwardingSettings(infoList: List<RtuCallForwardingInfo>): RtuApiCall<Boolean> = apiManager.api?.createCallForwardingSettings(infoList) ?: createError()

    fun deleteCallForwardingSettings(infoList: List<RtuCallForwardingInfo>): RtuApiCall<Boolean> = apiManager.api?.deleteCallForwardingSettings(infoList) ?: createError()

    fun editCallForwardingSettings(infoList: List<RtuCallForwardingInfo>): RtuApiCall<Boolean> = apiManager.api?.editCallForwardingSettings(infoList) ?: createError()

    private fun <T> createError(): RtuApiCall<T> = CallForwardingGatewayErrorCall()
}
