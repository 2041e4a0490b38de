/*
 * Performs a full sign-out of the softphone in one synchronous call. logout optionally records a
 * cause, stops background sync, notifications and the periodic missed-call and voicemail refresh
 * tasks, and logs out the messaging and call clients. It then wipes the call log, the stored
 * accounts, the selected terminal and the token. Only after that does it raise EVENT_FINISH_ALL
 * through the event manager and start the vendor's account screen. It ends by resetting the
 * service flag and the contact name and image caches.
 */
package ru.bralelix.rtuclient.business.account

import android.content.Context
import android.content.Intent

import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.common.Constants
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.CallManager
import ru.bralelix.rtuclient.core.SoftphoneManager
import ru.bralelix.rtuclient.core.SyncManager
import ru.bralelix.rtuclient.core.api.TokenStorage
import ru.bralelix.rtuclient.core.client.EventManager
import ru.bralelix.rtuclient.core.notification.AppNotificationManager
import ru.bralelix.rtuclient.data.gateways.SelectedTerminalGateway
import ru.bralelix.rtuclient.data.gateways.local_account.LocalAccountGateway
import ru.bralelix.rtuclient.data.repositories.errors.ErrorsRepository
import ru.bralelix.rtuclient.data.repositories.history.HistoryRepository
import ru.bralelix.rtuclient.data.repositories.messaging_account.MessagingAccountRepository
import ru.bralelix.rtuclient.data.repositories.sip_account.SipAccountRepository
import ru.bralelix.rtuclient.model.AndroidContactOperations
import ru.bralelix.rtuclient.vendor.VendorConfig

class LogoutUseCase(
    private val context: Context,
    private val notificationManager: AppNotificationManager,
    private val softphoneManager: SoftphoneManager,
    private val callManager: CallManager,
    private val historyRepository: HistoryRepository,
    private val errorsRepository: ErrorsRepository,
    private val eventManager: EventManager,
    private val sipAccountRepository: SipAccountRepository,
    private val messagingAccountRepository: MessagingAccountRepository,
    private val localAccountGateway: LocalAccountGateway,
    private val selectedTerminalGateway: SelectedTerminalGateway,
    private val tokenStorage: TokenStorage,
    private val syncManager: SyncManager
) {
    
    /**
     * A non-null cause is treated as an error, so it is stored as the last error and logged. The
     * default null skips both, and the rest of the sign-out runs the same way.
     */
    fun logout(cause: String? = null) {
        cause?.let {
            errorsRepository.saveLastError(it)
            RtuLog.i(TAG, it)
        }
        
        // Background work is stopped before any of the account data below is removed.
        syncManager.cancel()
        notificationManager.stop()
        softphoneManager.cancelRefreshMissedCallsTask()
        softphoneManager.cancelRefreshVoicemailTask()
        // The messaging client is read from the application object. When it is null, its logout is
        // skipped.
        val messagingClient = (context.applicationContext as SoftphoneApplication).messagingClient
        messagingClient?.logout()
        callManager.logout()
        historyRepository.clearCallLog()

        // The local account record is kept but marked as logged out. With no local account nothing
        // is written, and the completion callback passed to the edit does nothing.
        localAccountGateway.getLocalAccount()?.let { account ->
            localAccountGateway.editLocalAccount(account.copy(isLoggedIn = false)) {  }
        }

        // The SIP account, messaging account, selected terminal and token are deleted outright,
        // unlike the local account above.
        sipAccountRepository.removeAccount()
        messagingAccountRepository.removeAccount()
        selectedTerminalGateway.removeSelectedTerminal()
        tokenStorage.removeToken()

        RtuLog.i("RAISE_EVENT", "RtuProfile -> EVENT_FINISH_ALL")
        // The event is raised only once all of the account state above has been cleared.
        eventManager.raiseNewEvent(Constants.EVENT_FINISH_ALL)

        // Return to the account screen as a fresh task
        VendorConfig.getInstance(context).applicationConfig
            .getAccountActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).apply {
                // ACTION_MAIN is set on whatever intent the vendor config returns before it is
                // started. The combined flags make that screen the root of a new task.
                action = Intent.ACTION_MAIN
                RtuLog.d("startActivity(): VendorAccount: $this")
                context.startActivity(this)
            }

        // The service flag and the contact caches are reset last, after the account screen has
        // been requested.
        softphoneManager.isServiceStarted = false
        AndroidContactOperations.clearDisplayNameCache()
        AndroidContactOperations.clearImageUriCache()
    }
    
    companion object {
        private const val TAG = "[LogoutUseCase]"
    }
}
