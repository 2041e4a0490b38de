/*
 * Wraps the server missed calls and voicemail requests. Each call reads apiManager.api at that
 * moment. If it is null, a MissedCallsGatewayErrorCall is returned, which fails when executed or
 * enqueued.
 */
package ru.bralelix.rtuclient.data.gateways

import ru.bralelix.rtuclient.core.api.ApiManager
import ru.bralelix.rtuclient.core.api.RtuApiCall
import ru.bralelix.rtuclient.model.RtuServerMissedCall
import ru.bralelix.rtuclient.model.RtuVoicemailMessageInfo

class MissedCallsGateway(private val apiManager: ApiManager) {

    fun getServerMissedCalls(): RtuApiCall<List<RtuServerMissedCall>> = apiManager.api?.getServerMissedCalls() ?: createError()

    fun deleteServerMissedCalls(guids: List<String>): RtuApiCall<Boolean> = apiManager.api?.deleteServerMissedCalls(guids) ?: createError()

    fun getVoicemailMessages(): RtuApiCall<List<RtuVoicemailMessageInfo>> = apiManager.api?.getVoicemailMessages() ?: createError()

    private fun <T> createError(): RtuApiCall<T> = MissedCallsGatewayErrorCall()
}
