/*
 * Reads the server's Do Not Disturb settings asynchronously and mirrors them into
 * SettingsRepository, then adjusts the periodic missed-call refresh task to match. updateDNDStatus
 * enqueues the request. On success it stores availability and the effective on state, notifies the
 * listener, raises EVENT_UPDATE_DND_STATUS and calls updateDnd. On error both stored flags are
 * reset to false, the listener gets onError and the refresh task is scheduled.
 */
package ru.bralelix.rtuclient.business.dnd

import android.content.Intent

import ru.bralelix.rtuclient.common.Constants
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.SoftphoneManager
import ru.bralelix.rtuclient.core.api.RtuApiCall
import ru.bralelix.rtuclient.core.client.EventManager
import ru.bralelix.rtuclient.data.gateways.CallForwardingGateway
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository
import ru.bralelix.rtuclient.model.DoNotDisturbSettings

class UpdateDndStatusUseCase(
    private val callForwardingGateway: CallForwardingGateway,
    private val settingsRepository: SettingsRepository,
    private val eventManager: EventManager,
    private val softphoneManager: SoftphoneManager
) {
    interface OnReadyListener {
        fun onSuccess()
        fun onError()
    }
    
    /**
     * Returns immediately, and the thread that runs the callbacks is decided by
     * RtuApiCall.enqueue.
     */
    fun updateDNDStatus(listener: OnReadyListener? = null) {
        callForwardingGateway.getDoNotDisturbSettings()
            .enqueue(object : RtuApiCall.OnResultListener<DoNotDisturbSettings> {
                override fun onSuccess(doNotDisturbSettings: DoNotDisturbSettings) {
                    // isDNDEnabled tells that the server offers DND (the settings switch is
                    // usable), doNotDisturbOption that DND is on, as EditDndStatusUseCase and the
                    // settings screen read them. DND counts as on only when it is both available
                    // and enabled on the server.
                    settingsRepository.isDNDEnabled = doNotDisturbSettings.isAvailable
                    settingsRepository.doNotDisturbOption =
                        (doNotDisturbSettings.isAvailable && doNotDisturbSettings.isEnabled)
                    // The listener is told before the event is raised and before the refresh task
                    // is changed.
                    listener?.onSuccess()
                    val intent = Intent()
                    // The event carries the raw server isEnabled, not the combined value stored
                    // above. For example, available=false with isEnabled=true stores
                    // doNotDisturbOption=false but sends true.
                    intent.putExtra(
                        "EXTRA_IS_DO_NOT_DISTURB_ENABLED",
                        doNotDisturbSettings.isEnabled
                    )
                    eventManager.raiseNewEvent(Constants.EVENT_UPDATE_DND_STATUS, intent)
                    // The first argument is available && enabled and the second is available. As a
                    // result, the refresh task is cancelled only when DND is both available and
                    // enabled.
                    updateDnd(
                        doNotDisturbSettings.isAvailable && doNotDisturbSettings.isEnabled,
                        doNotDisturbSettings.isAvailable
                    )
                }

                override fun onError(t: Throwable) {
                    RtuLog.e("GetDNDSetting: ", t.toString())
                    // A failed fetch is treated the same as DND being unavailable and off.
                    settingsRepository.isDNDEnabled = false
                    settingsRepository.doNotDisturbOption = false
                    listener?.onError()
                    updateDnd(false, false)
                }
            })
    }
    
    /**
     * Cancels the missed-call refresh task only when both arguments are true, and every other
     * combination schedules it. For example, (true, true) cancels, while (false, true) takes the
     * first branch and schedules.
     */
    private fun updateDnd(isDndAvailable: Boolean, doNotDisturbOptions: Boolean) {
        if (!isDndAvailable) {
            softphoneManager.scheduleRefreshMissedCallsTask()
        } else if (doNotDisturbOptions) {
            softphoneManager.cancelRefreshMissedCallsTask()
        } else {
            softphoneManager.scheduleRefreshMissedCallsTask()
        }
    }
}
