/*
 * Switches Do Not Disturb on or off on the server from a background coroutine and reports the
 * outcome to an optional listener. editDNDStatus first fetches the current DND settings to learn
 * whether DND is available and which guid to edit, then sends the change. Only a successful edit
 * updates the local doNotDisturbOption and raises EVENT_UPDATE_DND_STATUS. Every failure path goes
 * through onEditError, and both the success and error callbacks are posted to the main thread.
 */
package ru.bralelix.rtuclient.business.dnd

import android.content.Intent

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.bralelix.rtuclient.common.Constants
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiException
import ru.bralelix.rtuclient.core.client.EventManager
import ru.bralelix.rtuclient.data.gateways.CallForwardingGateway
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository

class EditDndStatusUseCase(
    private val callForwardingGateway: CallForwardingGateway,
    private val settingsRepository: SettingsRepository,
    private val eventManager: EventManager
) {
    /**
     * Both scopes share this one job, so the IO work and the main-thread callbacks it posts have
     * the same parent.
     */
    private val job: CompletableJob = Job()
    private val scopeMainThread = CoroutineScope(job + Dispatchers.Main)
    private val scopeIO = CoroutineScope(job + Dispatchers.IO)
    
    interface OnReadyListener {
        fun onSuccess()
        fun onError()
    }
    
    /**
     * Returns at once, while the two blocking execute calls run on the IO dispatcher. If the fetch
     * reports DND unavailable, no edit request is sent. Only RtuApiException is caught and turned
     * into onError.
     */
    fun editDNDStatus(enabled: Boolean, listener: OnReadyListener? = null) {
        scopeIO.launch {
            try {
                val doNotDisturbSettings = callForwardingGateway.getDoNotDisturbSettings().execute()
                if (doNotDisturbSettings.isAvailable) {
                    val success = callForwardingGateway.editDoNotDisturbSettings(
                        enabled,
                        doNotDisturbSettings.guid
                    ).execute()
                    if (success) {
                        // Local state and the event change only after the server confirms the
                        // edit. The event carries the requested value under
                        // EXTRA_IS_DO_NOT_DISTURB_ENABLED, and it is raised from the IO thread.
                        settingsRepository.doNotDisturbOption = enabled
                        val intent = Intent()
                        intent.putExtra("EXTRA_IS_DO_NOT_DISTURB_ENABLED", enabled)
                        eventManager.raiseNewEvent(Constants.EVENT_UPDATE_DND_STATUS, intent)
                        scopeMainThread.launch {
                            listener?.onSuccess()
                        }
                    } else {
                        onEditError("edit false", listener)
                    }
                } else {
                    onEditError("not available", listener)
                }
            } catch (ex: RtuApiException) {
                onEditError(ex.toString(), listener)
            }
        }
    }
    
    /**
     * Logs the reason and posts onError to the main thread. With a null listener, this only logs.
     */
    private fun onEditError(message: String, listener: OnReadyListener?) {
        RtuLog.e("EditDNDSetting: ", message)
        scopeMainThread.launch {
            listener?.onError()
        }
    }
}
