/*
 * Chooses the server-side terminal this device registers with, keeps it as the selected terminal,
 * and derives SIP and messaging accounts from it. register fetches the user's terminals on a new
 * thread and tries, in order, the saved selection, a terminal bound to this device id, recreating
 * a sole terminal and creating a new one. If all of these fail, it tells the RegisterListener
 * which user action is needed. updateSipAndMessagingAccount depends on the selection that flow
 * stores and combines it with the RTU account and the local account.
 */
package ru.bralelix.rtuclient.core

import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiCommandException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiConnectionException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiNetworkException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiPasswordExpiredException
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway
import ru.bralelix.rtuclient.data.gateways.SelectedTerminalGateway
import ru.bralelix.rtuclient.data.gateways.TerminalsGateway
import ru.bralelix.rtuclient.data.gateways.local_account.LocalAccountGateway
import ru.bralelix.rtuclient.data.providers.device_id.UniqueDeviceIdProvider
import ru.bralelix.rtuclient.data.repositories.messaging_account.MessagingAccountRepository
import ru.bralelix.rtuclient.data.repositories.sip_account.SipAccountRepository
import ru.bralelix.rtuclient.extensions.getTAG
import ru.bralelix.rtuclient.model.MessagingAccount
import ru.bralelix.rtuclient.model.RtuAccount
import ru.bralelix.rtuclient.model.RtuTerminalInfo
import ru.bralelix.rtuclient.model.RtuTerminals
import ru.bralelix.rtuclient.model.SelectedTerminal
import ru.bralelix.rtuclient.model.SipAccount

class RegistrationManager(
    private val terminalsGateway: TerminalsGateway,
    private val uniqueDeviceIdProvider: UniqueDeviceIdProvider,
    private val selectedTerminalGateway: SelectedTerminalGateway,
    private val localAccountGateway: LocalAccountGateway,
    private val rtuAccountGateway: RtuAccountGateway,
    private val sipAccountRepository: SipAccountRepository,
    private val messagingAccountRepository: MessagingAccountRepository,
) {

    /**
     * All callbacks are made on the background thread started by register; onTerminalReused comes
     * before onSuccess in the same run, and a 401 connection error ends a run with no callback at
     * all.
     */
    interface RegisterListener {
        fun onSuccess()
        fun onError(error: Throwable)
        fun onNeedReplaceTerminal()
        fun onNeedSelectTerminal()
        fun onTerminalReused(oldName: String)
        fun onTerminalsUnavailable()
    }

    /**
     * Runs only when a terminal is selected, and failures are logged, not reported. The SIP
     * account joins the terminal's login and password, the local account's domain and the RTU
     * account's WSS proxy; the messaging account reuses the terminal password with the RTU
     * account's IM server.
     */
    fun updateSipAndMessagingAccount() {
        val selectedTerminal = selectedTerminalGateway.getSelectedTerminal()
        if (selectedTerminal != null) {
            rtuAccountGateway.getAccount(object : RtuAccountGateway.OnReadyListener {
                override fun onSuccess(rtuAccount: RtuAccount) {
                    val localAccount = localAccountGateway.getLocalAccount()
                    if (localAccount == null) {
                        RtuLog.e(
                            getTAG(),
                            "UpdateSipAndMessagingAccount error: localAccount is null"
                        )
                        return
                    }
                    val sipAccount = SipAccount(
                        rtuAccount.id,
                        selectedTerminal.login,
                        selectedTerminal.password,
                        localAccount.authNode.domain,
                        rtuAccount.systemInfo.wssProxy.server,
                        rtuAccount.systemInfo.wssProxy.port,
                        rtuAccount.systemInfo.wssProxy.transport
                    )
                    sipAccountRepository.saveSipAccount(sipAccount)
                    val messagingAccount = MessagingAccount(
                        rtuAccount.pServedUser, selectedTerminal.id.toInt(),
                        selectedTerminal.password, rtuAccount.systemInfo.imServer.server,
                        rtuAccount.systemInfo.imServer.port
                    )
                    messagingAccountRepository.saveMessagingAccount(messagingAccount)
                }

                override fun onError(exception: Exception) {
                    RtuLog.e(getTAG(), "UpdateSipAndMessagingAccount error: ", exception)
                }
            })
        }
    }

    /**
     * Returns at once; each call starts its own thread, so overlapping calls run in parallel
     * against the same stored selection.
     */
    fun register(registerListener: RegisterListener) {
        val registerTask = object : Runnable {
            override fun run() {
                RtuLog.i(getTAG(), "RegisterTask started")
                internalProcessTask(0, MAX_TRIES)
            }

            // Retries recurse immediately with no delay. Starting from tries 0 with maxTries 5, a
            // network or command failure is retried at tries 1 to 5 and reported on the sixth
            // failed attempt.
            private fun internalProcessTask(tries: Int, maxTries: Int) {
                try {
                    val rtuTerminals = terminalsGateway.getUserTerminals().execute()
                    tryToSelectTerminal(rtuTerminals)
                } catch (exception: RtuApiPasswordExpiredException) {
                    RtuLog.e(getTAG(), "RegisterTask: need to change password")
                    registerListener.onError(exception)
                } catch (exception: RtuApiConnectionException) {
                    RtuLog.e(getTAG(), "RegisterTask: response: ${exception.response}", exception)
                    RtuLog.e(
                        getTAG(),
                        "RegisterTask: network error (${exception.errorCode}) ${exception.error}",
                        exception
                    )
                    if (exception.errorCode != 401) {
                        registerListener.onError(exception)
                    }
                } catch (exception: Exception) {
                    // Only network and command exceptions are retried. These catches also see
                    // exceptions thrown from tryToSelectTerminal, such as reuseTerminal rethrowing
                    // after a deletion, so such a failure restarts the whole flow from fetching
                    // the terminal list.
                    if (exception is RtuApiNetworkException ||
                        exception is RtuApiCommandException
                    ) {
                        if (tries == maxTries) {
                            RtuLog.e(getTAG(), "RegisterTask: network exception", exception)
                            registerListener.onError(exception)
                        } else {
                            internalProcessTask(tries + 1, maxTries)
                        }
                    } else {
                        RtuLog.e(getTAG(), "RegisterTask: $exception")
                        registerListener.onError(exception)
                    }
                }
                // Logged on every path, including errors, and once per recursion level, so a run
                // that succeeds on its third attempt logs this three times.
                RtuLog.i(getTAG(), "RegisterTask: login: finished normally")
            }

            // Each step runs only when the earlier ones returned false; the reuse and creation
            // steps change terminals on the server, so reordering them changes what is deleted or
            // created.
            private fun tryToSelectTerminal(rtuTerminals: RtuTerminals) {
                RtuLog.d(getTAG(), "tryToSelectTerminal:")
                val deviceId = uniqueDeviceIdProvider.uniqueDeviceId
                if (checkSavedSelectedTerminal(rtuTerminals)) {
                    registerListener.onSuccess()
                } else if (checkTerminalByDeviceId(deviceId, rtuTerminals)) {
                    registerListener.onSuccess()
                } else if (tryToReuseSingleTerminal(
                        deviceId,
                        rtuTerminals
                    ) { oldName -> registerListener.onTerminalReused(oldName) }
                ) {
                    registerListener.onSuccess()
                } else if (tryToCreateTerminalAutomatically(deviceId, rtuTerminals)) {
                    registerListener.onSuccess()
                } else if (rtuTerminals.terminals.size == 1) {
                    RtuLog.d(getTAG(), "requestToReplaceSingleTerminal(): ")
                    registerListener.onNeedReplaceTerminal()
                } else if (rtuTerminals.terminals.isNotEmpty() && rtuTerminals.availableTerminalsCount >= 0) {
                    RtuLog.i(getTAG(), "RegisterTask: need to select terminal")
                    selectedTerminalGateway.removeSelectedTerminal()
                    registerListener.onNeedSelectTerminal()
                } else {
                    registerListener.onTerminalsUnavailable()
                }
            }
        }

        val thread = Thread(registerTask)
        thread.start()
    }

    /**
     * A saved selection counts only if the server still lists its id and the kind, client type,
     * login, password and device id all match; a match is then sent back through
     * updateDeviceToken, whose result is ignored.
     */
    private fun checkSavedSelectedTerminal(rtuTerminals: RtuTerminals): Boolean {
        var found = false
        val terminal = selectedTerminalGateway.getSelectedTerminal()
        if (terminal != null) {
            RtuLog.d(getTAG(), "checkSavedSelectedTerminal: $terminal")
            val info = rtuTerminals.terminals[terminal.id]
            if (info != null &&
                info.kind == RtuTerminalInfo.TerminalKind.RTU_CLIENT &&
                info.clientType == RtuTerminalInfo.ClientType.ANDROID &&
                info.user == terminal.login &&
                info.password == terminal.password &&
                info.deviceId == uniqueDeviceIdProvider.uniqueDeviceId
            ) {
                found = true
                RtuLog.d(getTAG(), "checkSavedSelectedTerminal: found terminal: $info")
                updateDeviceToken(info)
            }
        }
        return found
    }

    private fun checkTerminalByDeviceId(deviceId: String, rtuTerminals: RtuTerminals): Boolean {
        RtuLog.d(getTAG(), "checkTerminalByDeviceId(): $deviceId")
        // Terminals with an empty device id are skipped; if several share this id, the first in
        // the map's iteration order wins and replaces any stored selection.
        val terminalInfo = rtuTerminals.terminals.values.firstOrNull { it.deviceId.isNotEmpty() && it.deviceId == deviceId }
        if (terminalInfo == null) {
            return false
        }
        selectedTerminalGateway.setSelectedTerminal(
            SelectedTerminal(
                terminalInfo.id, terminalInfo.user, terminalInfo.password,
                terminalInfo.isVideoEnabled, terminalInfo.description
            )
        )
        updateDeviceToken(terminalInfo)
        return true
    }

    /**
     * Applies only when nothing is selected, exactly one terminal exists and no free slots remain,
     * for example size 1 and availableTerminalsCount 0; with 2 free slots it returns false and
     * creation is tried instead. The sole terminal is deleted and recreated under its old
     * description, and onReused fires only if that description is non-empty.
     */
    fun tryToReuseSingleTerminal(deviceId: String, rtuTerminals: RtuTerminals, onReused: (String) -> Unit): Boolean {
        val selectedTerminal = selectedTerminalGateway.getSelectedTerminal()
        RtuLog.d("dbg", "tryToReuseSingleTerminal(): $deviceId")
        RtuLog.d("dbg", "tryToReuseSingleTerminal(): $selectedTerminal")
        if (selectedTerminal != null) {
            return false
        }
        if (rtuTerminals.terminals.size == 1 && rtuTerminals.availableTerminalsCount == 0) {
            val oldTerminal = rtuTerminals.terminals.entries.first().value
            val oldName = oldTerminal.description
            RtuLog.d(getTAG(), "tryToReuseSingleTerminal() oldName: $oldName")
            val newTerminal = reuseTerminal(oldTerminal)
            if (newTerminal == null) {
                return false
            }
            selectedTerminalGateway.setSelectedTerminal(
                SelectedTerminal(
                    newTerminal.id, newTerminal.user, newTerminal.password,
                    newTerminal.isVideoEnabled, newTerminal.description
                )
            )
            if (oldName.isNotEmpty()) {
                onReused(oldName)
            }
            return true
        }
        return false
    }

    /**
     * Tried only when the server reports a free slot. createTerminal already turns failures into
     * null, so this path returns false and register falls through to the next option.
     */
    fun tryToCreateTerminalAutomatically(deviceId: String, rtuTerminals: RtuTerminals): Boolean {
        RtuLog.d(getTAG(), "tryToCreateTerminalAutomatically(): $deviceId")
        if (rtuTerminals.availableTerminalsCount > 0) {
            try {
                val newTerminal = createTerminal()
                if (newTerminal != null) {
                    selectedTerminalGateway.setSelectedTerminal(
                        SelectedTerminal(
                            newTerminal.id, newTerminal.user, newTerminal.password,
                            newTerminal.isVideoEnabled, newTerminal.description
                        )
                    )
                    return true
                }
            } catch (e: RtuApiException) {
            }
        }
        return false
    }

    /**
     * The old terminal is deleted before the new one is created. If creation fails afterwards, the
     * old terminal stays deleted and the error is thrown to the caller.
     */
    private fun reuseTerminal(oldTerminal: RtuTerminalInfo): RtuTerminalInfo? {
        var terminal: RtuTerminalInfo? = null
        var deleted = false
        try {
            terminalsGateway.deleteUserTerminal(oldTerminal.id).execute()
            deleted = true
            val id = terminalsGateway.createUserTerminal(oldTerminal.description).execute()
            // The new terminal is found by looking up the returned id in a freshly fetched list;
            // if it is absent the result is null, although the old terminal is already gone.
            val newId = terminalsGateway.getUserTerminals().execute().terminals[id]
            return newId
        } catch (exception: Exception) {
            if (deleted) {
                throw exception
            }
            // Reached only when the deletion itself failed, so the old terminal is untouched and
            // null is returned.
            return terminal
        }
    }

    /**
     * Any exception yields null, including one from the list fetch after the create call
     * succeeded; in that case a terminal may exist on the server without being selected.
     */
    private fun createTerminal(terminalName: String? = null): RtuTerminalInfo? {
        var terminal: RtuTerminalInfo? = null
        try {
            val id = terminalsGateway.createUserTerminal(terminalName).execute()
            val terminals = terminalsGateway.getUserTerminals().execute()
            terminal = terminals.terminals[id]
            return terminal
        } catch (e: Exception) {
            return terminal
        }
    }

    /**
     * Sends the terminal's current description back through editUserTerminal; exceptions from
     * execute propagate into register's catches and can trigger a retry.
     */
    private fun updateDeviceToken(terminal: RtuTerminalInfo): Boolean {
        return terminalsGateway.editUserTerminal(terminal.id, terminal.description).execute()
    }

    companion object {
        /**
         * Counts retries after the first attempt, so a register call makes up to six attempts.
         */
        private const val MAX_TRIES = 5
    }
}
