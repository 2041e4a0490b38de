package ru.bralelix.rtuclient.core

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import ru.bralelix.rtuclient.MissedCallsNotificationWorker
import ru.bralelix.rtuclient.business.UpdateRegistrationUseCase
import ru.bralelix.rtuclient.common.Constants
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.ApiManager
import ru.bralelix.rtuclient.core.audio.AudioController
import ru.bralelix.rtuclient.core.client.EventManager
import ru.bralelix.rtuclient.core.gcm.message.IncomingCallMessage
import ru.bralelix.rtuclient.core.notification.AppNotificationManager
import ru.bralelix.rtuclient.data.gateways.SelectedTerminalGateway
import ru.bralelix.rtuclient.data.gateways.local_account.LocalAccountGateway
import ru.bralelix.rtuclient.data.providers.network_state.NetworkStateProvider
import ru.bralelix.rtuclient.data.repositories.messaging_account.MessagingAccountRepositoryImpl
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository
import ru.bralelix.rtuclient.vendor.VendorConfig
import java.util.concurrent.TimeUnit

/**
 * Process-wide start-up and background jobs of the softphone: diagnostics at start, the periodic
 * missed-calls and voicemail refresh tasks, and incoming calls announced by push.
 */
class SoftphoneManager(
    private val context: Context,
    private val apiManager: ApiManager,
    private val appNotificationManager: AppNotificationManager,
    private val audioController: AudioController,
    private val callManager: CallManager,
    private val eventManager: EventManager,
    private val settingsRepository: SettingsRepository,
    private val networkStateProvider: NetworkStateProvider,
    private val selectedTerminalGateway: SelectedTerminalGateway,
    private val messagingAccountRepository: MessagingAccountRepositoryImpl,
    private val localAccountGateway: LocalAccountGateway,
    private val updateRegistrationUseCase: UpdateRegistrationUseCase
) {

    /**
     * True once the launcher has started the phone screen and updated the registration in this
     * process. Kept in memory only: a new process starts with false, so the launcher registers
     * again after a cold start.
     */
    @Volatile
    var isServiceStarted: Boolean = false

    /**
     * Password expired, select a terminal and replace the single terminal
     * open the screens the application config names for them, in a new task (from the
     * application context).
     */
    private val rtuEventListener = SoftphoneEventListener { eventId, _ ->
        val config = VendorConfig.getInstance(context).applicationConfig
        val intent = when (eventId) {
            Constants.EVENT_RTU_REGISTRATION_NEED_TO_CHANGE_PASSWORD ->
                config.getChangePasswordActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK)
            Constants.EVENT_RTU_REGISTRATION_NEED_TO_SELECT_TERMINAL ->
                config.getAdvancedTerminalsActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK)
            Constants.EVENT_RTU_REGISTRATION_REQUEST_TO_REPLACE_SINGLE_TERMINAL ->
                config.getReuseSingleTerminalActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK)
            else -> null
        }
        if (intent != null) {
            RtuLog.i(TAG, "RTU event $eventId: startActivity(): $intent")
            context.startActivity(intent)
        }
    }

    /** Called once from Application.onCreate, right after the container is built. */
    fun init() {
        RtuLog.i(TAG, "init()")
        // Diagnostics (log file + Crashlytics breadcrumbs) run when extended logging is on.
        if (settingsRepository.enableExtendedLogging) {
            RtuLog.startDiagnostics(context)
        }
        // The stored "silent mode in call" setting is otherwise only copied when it is changed.
        audioController.silentModeInCall = settingsRepository.silentModeInCall
        // Registration outcomes that need the user (events raised through the service) open
        // their screens.
        eventManager.subscribe(rtuEventListener, IntentFilter(Constants.ACTION_RTU_EVENT))
        // A process started with a logged-in account gets its RTU API again (otherwise only
        // sign-in creates it, and every gateway would answer "Api not created").
        localAccountGateway.getLocalAccount()?.takeIf { it.isLoggedIn }?.let {
            apiManager.createApi(it.authNode.server, it.authNode.domain)
        }
        // A process started with a logged-in account (restart, boot, push) shows notifications too.
        if (localAccountGateway.getLocalAccount()?.isLoggedIn == true) {
            appNotificationManager.start()
            scheduleRefreshVoicemailTask()
        }
        // The online/offline status notification follows the network.
        networkStateProvider.networkStateEvents.observeForever { eventManager.raiseNewEvent(Constants.EVENT_FORCE_UPDATE_STATUS) }
    }

    /** An incoming call announced by push: start waiting for its INVITE. Runs on the UI thread. */
    fun onCloudMessageIncomingCall(message: IncomingCallMessage) {
        RtuLog.i(TAG, "onCloudMessageIncomingCall(): callId=${message.callId()}, from=${message.to()}")
        callManager.startIncomingCall(message.to(), message.callId())
    }

    /** Fetches missed calls from the server every [Constants.MISSED_CALLS_UPDATE_IN_MINUTES]. */
    fun scheduleRefreshMissedCallsTask() {
        RtuLog.i(TAG, "scheduleRefreshMissedCallsTask()")
        schedulePeriodicWork(
            WORK_REFRESH_MISSED_CALLS, MissedCallsNotificationWorker::class.java, Constants.MISSED_CALLS_UPDATE_IN_MINUTES,
            Data.Builder().putBoolean(Constants.IS_LOCAL_MISSED_CALL, false).build()
        )
    }

    fun cancelRefreshMissedCallsTask() {
        RtuLog.i(TAG, "cancelRefreshMissedCallsTask()")
        WorkManager.getInstance(context).cancelUniqueWork(WORK_REFRESH_MISSED_CALLS)
    }

    /** Fetches the voicemail list every [Constants.VOICEMAIL_UPDATE_IN_MINUTES]. */
    fun scheduleRefreshVoicemailTask() {
        RtuLog.i(TAG, "scheduleRefreshVoicemailTask()")
        schedulePeriodicWork(
            WORK_REFRESH_VOICEMAIL, VoicemailWorker::class.java, Constants.VOICEMAIL_UPDATE_IN_MINUTES,
            Data.Builder().putString("ACTION_VOICEMAIL_ACTION", "ACTION_VOICEMAIL_FETCH_DATA").build()
        )
    }

    /** Enqueues [worker] as unique periodic work under [name], every [minutes] while the network is up; a scheduled one is kept. */
    private fun schedulePeriodicWork(name: String, worker: Class<out ListenableWorker>, minutes: Long, input: Data) {
        val request = PeriodicWorkRequest.Builder(worker, minutes, TimeUnit.MINUTES)
            .setInputData(input)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancelRefreshVoicemailTask() {
        RtuLog.i(TAG, "cancelRefreshVoicemailTask()")
        WorkManager.getInstance(context).cancelUniqueWork(WORK_REFRESH_VOICEMAIL)
    }

    companion object {
        private const val TAG = "SoftphoneManager"

        /** Unique work names of the periodic refresh tasks. */
        const val WORK_REFRESH_MISSED_CALLS = "refresh_missed_calls"
        const val WORK_REFRESH_VOICEMAIL = "refresh_voicemail"
    }
}
