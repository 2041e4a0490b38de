/*
 * Resolves a phone number to an IM login through the server and caches the answers per instance.
 * Numbers already in login form are returned unchanged. Cached numbers answer at once. Otherwise
 * an asynchronous request fills the cache and then calls the listener.
 */
package ru.bralelix.rtuclient.data.gateways

import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.ApiManager
import ru.bralelix.rtuclient.core.api.RtuApiCall

class ImLoginGateway(private val apiManager: ApiManager) {

    /**
     * Null values are stored to mean "no IM login", which is why containsKey is checked rather
     * than get.
     */
    private val sNumbersMap = HashMap<String?, String?>()

    fun getIMLogin(number: String?, listener: OnReadyListener) {
        // check is number is IM-login
        if (isImLogin(number)) {
            listener.onSuccess(number, number)
            return
        }

        // check is data retrieved from server
        if (sNumbersMap.containsKey(number)) {
            listener.onSuccess(number, sNumbersMap[number])
            return
        }

        // retrieve data (a chat opened without a number asks for none: no IM login)
        val call = apiManager.api?.getIMLoginForNumber(number.orEmpty())
        if (call != null) {
            call.enqueue(object : RtuApiCall.OnResultListener<String> {
                override fun onSuccess(result: String) {
                    // An empty server answer is cached as null, so later lookups report no login
                    // without a request.
                    val imLogin = if (result.isNotEmpty()) {
                        result
                    } else {
                        null
                    }
                    sNumbersMap[number] = imLogin
                    listener.onSuccess(number, sNumbersMap[number])
                }

                // Errors are not cached, so the next lookup for this number asks the server again.
                override fun onError(throwable: Throwable) {
                    RtuLog.e("GetImLogin: error", throwable.toString())
                    listener.onError()
                }
            })
        } else {
            listener.onError()
        }
    }

    interface OnReadyListener {
        fun onSuccess(number: String?, imLogin: String?)
        fun onError()
    }

    /**
     * A null phone counts as not an IM login.
     */
    fun isImLogin(phone: String?): Boolean = phone?.startsWith("<sip:") ?: false
}
