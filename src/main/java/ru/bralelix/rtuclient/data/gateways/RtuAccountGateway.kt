/*
 * Loads the signed-in user's account from the API, caches it and hands it to a listener.
 * getAccount answers at once from the cache when the cached account was read through the same API
 * instance that apiManager holds now. Otherwise it fetches system info and then user info on the
 * IO scope, and stores the account and that API together under the gateway's lock. It then posts
 * the result to the main thread and raises a profile-updated event. Failures are logged, clear the
 * cached account and reach onError on the main thread.
 */
package ru.bralelix.rtuclient.data.gateways

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.bralelix.rtuclient.common.Constants
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.ApiManager
import ru.bralelix.rtuclient.core.api.RtuApi
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiNetworkException
import ru.bralelix.rtuclient.core.client.EventManager
import ru.bralelix.rtuclient.model.RtuAccount

/**
 * Инкапсулирует получение [RtuAccount]
 */
class RtuAccountGateway(private val apiManager: ApiManager,
                                 private val eventManager: EventManager) {
    /**
     * On the fetch path both callbacks run on the main dispatcher, but a cache hit calls onSuccess
     * directly on the caller's thread.
     */
    interface OnReadyListener {
        fun onSuccess(rtuAccount : RtuAccount)
        fun onError(e: Exception)
    }
    private var rtuAccountCache : RtuAccount? = null
    /** The API the cached account was read with: a new one (a sign-in, maybe as another user) reads again. */
    private var rtuAccountCacheApi: RtuApi? = null
    /**
     * One Job is the parent of both scopes, so cancelling it would cancel their coroutines
     * together.
     */
    private val job = Job()
    private val scopeMainThread = CoroutineScope(job + Dispatchers.Main)
    private val scopeIO = CoroutineScope(job + Dispatchers.IO)

    fun getAccount(listener: OnReadyListener) {
        // The check compares by identity (===). A null apiManager.api never matches a stored API,
        // so that case takes the fetch path and fails there.
        val cachedAccount = synchronized(this@RtuAccountGateway) {
            rtuAccountCache?.takeIf { rtuAccountCacheApi === apiManager.api }
        }
        if (cachedAccount == null) {
            scopeIO.launch {
                try {
                    val api = apiManager.api ?: throw RtuApiNetworkException(reason = "Api not created")
                    // The blocking execute() calls run on the IO dispatcher.
                    val systemInfo = api.getSystemInfo().execute()
                    val userInfo = api.getUserInfo().execute()
                    // Either request throwing skips the cache write and the event, and goes to the
                    // catch block.
                    val account = RtuAccount(userInfo.id, userInfo.pServedUser, userInfo.services, systemInfo)
                    synchronized(this@RtuAccountGateway) {
                        rtuAccountCache = account
                        rtuAccountCacheApi = api
                    }
                    scopeMainThread.launch {
                        listener.onSuccess(account)
                    }
                    // Raised on the IO thread right after onSuccess is posted, so event handlers
                    // may run before the callback does.
                    eventManager.raiseNewEvent(Constants.EVENT_RTU_PROFILE_DATA_UPDATED)
                } catch (e: Exception) {
                    RtuLog.e("RtuAccountGateway", e.toString())
                    // Only the account is cleared, and a null account alone forces the next call
                    // to fetch again.
                    synchronized(this@RtuAccountGateway) { rtuAccountCache = null }
                    scopeMainThread.launch {
                        listener.onError(e)
                    }
                }
            }
        } else {
            listener.onSuccess(cachedAccount)
        }
    }
}
