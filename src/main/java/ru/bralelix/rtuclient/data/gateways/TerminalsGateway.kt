/*
 * Wraps the terminal endpoints of the API client as RtuApiCall objects. When apiManager.api is
 * null, each method returns a call that fails with RtuApiNetworkException. Create and edit send
 * the description with "@" and the unique device id appended, plus the push token and a flag
 * saying whether the token is non-empty. With no description, creation first lists the user's
 * terminals, then creates one under a name no existing terminal uses.
 */
package ru.bralelix.rtuclient.data.gateways

import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.ApiManager
import ru.bralelix.rtuclient.core.api.RtuApiCall
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiNetworkException
import ru.bralelix.rtuclient.core.gcm.CloudMessagingReceiver
import ru.bralelix.rtuclient.data.providers.device_id.UniqueDeviceIdProvider
import ru.bralelix.rtuclient.model.RtuTerminalInfo
import ru.bralelix.rtuclient.model.RtuTerminals

class TerminalsGateway(private val apiManager: ApiManager, private val uniqueDeviceIdProvider: UniqueDeviceIdProvider) {

    /**
     * Both scopes share this Job, so cancelling it would stop pending work on either one.
     */
    private val job = Job()
    private val scopeMainThread = CoroutineScope(job + Dispatchers.Main)
    private val scopeIO = CoroutineScope(job + Dispatchers.IO)

    fun getUserTerminals(): RtuApiCall<RtuTerminals> {
        return apiManager.api?.getUserTerminals() ?: createError()
    }

    fun createUserTerminal(description: String? = null): RtuApiCall<String> {
        // Without a description, the call chains two requests: it lists the terminals, then
        // creates one. execute runs both on the caller's thread and blocks until they finish.
        if (description == null) {
            return object : RtuApiCall<String>() {
                override fun execute(): String {
                    val userTerminals = getUserTerminals().execute()
                    return createTerminal(generateTerminalName(userTerminals.terminals.values.toList())).execute()
                }

                override fun enqueue(listener: OnResultListener<String>) {
                    scopeIO.launch(Dispatchers.IO) {
                        try {
                            val userTerminals = getUserTerminals().execute()
                            val terminalId = createTerminal(generateTerminalName(userTerminals.terminals.values.toList())).execute()
                            // The result is switched to the main dispatcher so listeners run on
                            // the main thread. An exception from either request reaches onError
                            // instead.
                            scopeMainThread.launch {
                                listener.onSuccess(terminalId)
                            }
                        } catch (e: Exception) {
                            scopeMainThread.launch {
                                listener.onError(e)
                            }
                        }
                    }
                }
            }
        }
        return createTerminal(description)
    }

    fun editUserTerminal(id: String, description: String): RtuApiCall<Boolean> {
        // A missing token becomes an empty string, which also sends false as the token flag.
        val pushToken = CloudMessagingReceiver.getToken().orEmpty()
        return apiManager.api?.editUserTerminal(id, "$description@${uniqueDeviceIdProvider.uniqueDeviceId}", pushToken.isNotEmpty(), pushToken)
                ?: createError()
    }

    fun deleteUserTerminal(id: String): RtuApiCall<Boolean> {
        return apiManager.api?.deleteUserTerminal(id) ?: createError()
    }

    internal fun createTerminal(description: String): RtuApiCall<String> {
        val pushToken = CloudMessagingReceiver.getToken().orEmpty()
        return apiManager.api?.createUserTerminal("$description@${uniqueDeviceIdProvider.uniqueDeviceId}", pushToken.isNotEmpty(), pushToken)
                ?: createError()
    }

    internal fun generateTerminalName(terminals: List<RtuTerminalInfo>): String {
        var terminalIndex = ""
        // Names longer than 32 characters are shortened by dropping the prefix, then the manufacturer
        val terminalBaseName = "Android ${Build.MANUFACTURER} ${Build.MODEL}"
                .let { if (it.length > 32) it.replace("Android ", "") else it }
                .let { if (it.length > 32) it.replace("${Build.MANUFACTURER} ", "") else it }
        if (terminals.isNotEmpty()) {
            var index = 2
            // The first pass tests the plain base name, then "base - 2", "base - 3" and so on
            // until a name is free. For example, if "Android X Y" and "Android X Y - 2" exist, the
            // result is "Android X Y - 3".
            while (terminals.any { it.description == terminalBaseName + if (terminalIndex.isNotEmpty()) " - $terminalIndex" else "" })
                terminalIndex = "${index++}"
        } else {
            // With an empty list, no collision check runs and the base name is returned unchanged.
            RtuLog.e("Cannot check terminal name - terminals info is not available")
        }
        return if (terminalIndex.isNotEmpty()) "$terminalBaseName - $terminalIndex"
        else
            terminalBaseName
    }

    /**
     * execute throws, while enqueue calls onError right away on the caller's thread rather than
     * through the scopes.
     */
    private fun <T> createError() : RtuApiCall<T> {
        return object : RtuApiCall<T>() {
            override fun execute(): T {
                throw RtuApiNetworkException(reason = "Api not created")
            }

            override fun enqueue(listener: OnResultListener<T>) {
                listener.onError(RtuApiNetworkException(reason = "Api not created"))
            }
        }
    }
}
