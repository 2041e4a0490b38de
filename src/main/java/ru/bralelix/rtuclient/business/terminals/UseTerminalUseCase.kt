/*
 * Replaces a terminal with a newly created one and makes the new one the selected terminal. On an
 * IO coroutine it reads the terminal list, deletes the given terminal, creates a new one, and
 * reads the list again to find the new terminal by the returned id. Once that terminal is found,
 * it raises the events, stores the selection, posts success and refreshes the SIP and messaging
 * account. Every listener callback is posted to the main-thread scope.
 */
package ru.bralelix.rtuclient.business.terminals

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.bralelix.rtuclient.common.Constants
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.RegistrationManager
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiException
import ru.bralelix.rtuclient.core.service.DelegationManager
import ru.bralelix.rtuclient.data.gateways.SelectedTerminalGateway
import ru.bralelix.rtuclient.data.gateways.TerminalsGateway
import ru.bralelix.rtuclient.extensions.TAG
import ru.bralelix.rtuclient.model.SelectedTerminal

class UseTerminalUseCase(
    private val delegationManager: DelegationManager,
    private val selectedTerminalGateway: SelectedTerminalGateway,
    private val terminalsGateway: TerminalsGateway,
    private val registrationManager: RegistrationManager,
) {

    /**
     * Both scopes share this one Job, so cancelling it would stop the IO work and any pending
     * main-thread callbacks together.
     */
    private val job = Job()
    private val scopeMainThread = CoroutineScope(job + Dispatchers.Main)
    private val scopeIO = CoroutineScope(job + Dispatchers.IO)

    interface OnReadyListener {
        fun onSuccess(terminalId: String)
        fun onError()
    }

    fun useTerminal(terminalId: String, listener: OnReadyListener) {
        scopeIO.launch(Dispatchers.IO) {
            try {
                val oldTerminals = terminalsGateway.getUserTerminals().execute()
                // True only when the old list holds exactly one terminal and no more terminals are
                // available. For example, one terminal with availableTerminalsCount 0 gives true,
                // and two terminals give false.
                val isSingleTerminalWithBlankId = oldTerminals.terminals.size == 1
                        && oldTerminals.availableTerminalsCount == 0
                        && oldTerminals.terminals.values.firstOrNull() != null
                // This is read before the delete below because the old terminal is gone
                // afterwards. It is the first terminal's description, or null if the list is
                // empty.
                val terminalName = oldTerminals.terminals.values.firstOrNull()?.description
                // The given terminal is replaced by a newly created one
                terminalsGateway.deleteUserTerminal(terminalId).execute()
                val newTerminalId = terminalsGateway.createUserTerminal().execute()
                // The list is fetched again because the create call gives only the key used for
                // this lookup, and the terminal's credentials come from the fetched entry.
                val newTerminal = terminalsGateway.getUserTerminals().execute().terminals[newTerminalId]
                if (newTerminal != null) {
                    val intentNewTerminal = Intent("com.obvovio.rtuclient.rtu_event_action")
                    intentNewTerminal.putExtra("extras_event_type", Constants.EVENT_RTU_PROFILE_UPDATED)
                    // Events are raised in a fixed order: new terminal, the optional rename, then
                    // EVENT_RTU_REGISTRATION_SUCCESS.
                    delegationManager.events().raiseNewEvent(intentNewTerminal, null, -1)
                    if (isSingleTerminalWithBlankId) {
                        val intentRenameTerminal = Intent("com.obvovio.rtuclient.rtu_event_action")
                        intentRenameTerminal.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED)
                        intentRenameTerminal.putExtra("EXTRA_OLD_TERMINAL_NAME", terminalName ?: "")
                        delegationManager.events().raiseNewEvent(intentRenameTerminal, null, -1)
                    }
                    val intentVideo = Intent("com.obvovio.rtuclient.rtu_event_action")
                    intentVideo.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS)
                    delegationManager.events().raiseNewEvent(intentVideo, null, -1)
                    selectedTerminalGateway.setSelectedTerminal(
                        SelectedTerminal(
                            newTerminal.id,
                            newTerminal.user,
                            newTerminal.password,
                            newTerminal.isVideoEnabled,
                            newTerminal.description,
                        )
                    )
                    scopeMainThread.launch {
                        // This reports the id of the newly created terminal.
                        listener.onSuccess(newTerminalId)
                    }
                    // This runs on the IO coroutine after the success callback is posted, so the
                    // listener may run before the account update finishes.
                    registrationManager.updateSipAndMessagingAccount()
                } else {
                    // This branch is reached after the old terminal has already been deleted. No
                    // events are raised and the selection is left unchanged.
                    scopeMainThread.launch {
                        listener.onError()
                    }
                }
            } catch (e: RtuApiException) {
                RtuLog.e(TAG, "Error:", e)
                scopeMainThread.launch {
                    listener.onError()
                }
            }
        }
    }
}
