/*
 * Fetches the user's terminals through the gateway's asynchronous call and forwards the result to
 * the caller's own listener, so callers never deal with the call's callback type.
 */
package ru.bralelix.rtuclient.business.terminals

import ru.bralelix.rtuclient.core.api.RtuApiCall
import ru.bralelix.rtuclient.data.gateways.TerminalsGateway
import ru.bralelix.rtuclient.model.RtuTerminals

class GetTerminalsUseCase(private val terminalsGateway: TerminalsGateway) {

    interface OnReadyListener {
        fun onSuccess(terminals: RtuTerminals)
        fun onError()
    }

    fun getTerminals(listener: OnReadyListener) {
        terminalsGateway.getUserTerminals().enqueue(object : RtuApiCall.OnResultListener<RtuTerminals> {
            override fun onSuccess(terminals: RtuTerminals) {
                listener.onSuccess(terminals)
            }

            // The throwable is dropped, so callers learn only that the request failed, not why.
            override fun onError(t: Throwable) {
                listener.onError()
            }
        })
    }
}
