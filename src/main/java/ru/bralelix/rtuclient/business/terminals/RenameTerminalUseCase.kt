/*
 * Sends a new description for one terminal through the gateway's asynchronous call and reports
 * only success or failure to the caller's listener.
 */
package ru.bralelix.rtuclient.business.terminals

import ru.bralelix.rtuclient.core.api.RtuApiCall
import ru.bralelix.rtuclient.data.gateways.TerminalsGateway

class RenameTerminalUseCase(private val terminalsGateway: TerminalsGateway) {

    interface OnReadyListener {
        fun onSuccess()
        fun onError()
    }

    fun renameTerminal(terminalId: String, description: String, listener: OnReadyListener) {
        terminalsGateway.editUserTerminal(terminalId, description).enqueue(object : RtuApiCall.OnResultListener<Boolean> {
            // The Boolean result is ignored, so any successful response counts as success, even
            // false.
            override fun onSuccess(t: Boolean) {
                listener.onSuccess()
            }

            override fun onError(t: Throwable) {
                listener.onError()
            }
        })
    }

}
