/*
 * Wraps the native LibreNative SIP stack for one SipAccount. startLibre resolves the account's
 * WebRTC-to-SIP host on a background thread and starts the stack, and the stack's init callback
 * then registers the account. Native callbacks arrive through libreListener, which forwards call
 * events to SipConnectionListener and drives a retry loop when registration fails. A retry works
 * by stopping the stack with needLibreRestart set, so that onLibreStopped starts it again;
 * libreRestartAttemptCount caps the retries and a successful registration resets it. sipAccount
 * must be set before startLibre, or nothing beyond a log line happens.
 */
package ru.bralelix.rtuclient.core

import android.content.Context
import android.os.Build

import java.net.UnknownHostException

import org.bralelix.libre.LibreListener
import org.bralelix.libre.LibreNative
import org.bralelix.webrtc.sip.PayloadType

import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.common.Utils
import ru.bralelix.rtuclient.data.providers.version.AppVersionProvider
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository
import ru.bralelix.rtuclient.model.SipAccount

class SipConnection(private val context: Context,
                    private val settingsRepository: SettingsRepository,
                    appVersionProvider: AppVersionProvider,
                    private val sipConnectionListener: SipConnectionListener) {
    /**
     * Read when the stack starts and on each registration; while it is null, startLibre and the
     * init callback only log.
     */
    var sipAccount: SipAccount? = null
    /**
     * Set true only by a successful init callback and false by onLibreStopped; it decides whether
     * startLibre registers directly or starts the stack, and whether stop calls the native stop.
     */
    private var isLibreStarted: Boolean = false
    /**
     * Resolved address of the account's WebRTC-to-SIP host, filled by startLibre and reused by
     * sipRegister, so registration relies on startLibre having resolved it first.
     */
    private var webrtcIp = ""
    private val userAgent = "RTUClient (Android@ ${Build.MODEL}) ${appVersionProvider.getAppVersion()}"

    /**
     * Native logging is set up at construction, ahead of any startLibre call.
     */
    init {
        startLogging()
    }

    /**
     * Counts restarts caused by registration errors; each onLibreStopped with a pending restart
     * adds one.
     */
    private var libreRestartAttemptCount = 0
    /**
     * True while a stop was issued in order to restart; onLibreStopped reads it to choose between
     * starting again and giving up.
     */
    private var needLibreRestart = false
    private val libreListener = object : LibreListener {
        override fun onLibreStopped() {
            RtuLog.i(LIBRE_TAG, "SipConnection.onLibreStopped(), need restart = $needLibreRestart")
            isLibreStarted = false
            // Trace with the cap of 3: the first two qualifying errors arrive with counts 0 and 1,
            // so each leads here and to a restart, leaving the count at 1 and then 2; the third
            // stops with count 2, which is raised to 3 here, the check fails and the error is
            // reported.
            if (needLibreRestart) {
                libreRestartAttemptCount++
                if (isLibreRestartAttemptAvailable()) {
                    startLibre()
                } else {
                    needLibreRestart = false
                    sipConnectionListener.onRegistrationError()
                }
            }
        }

        override fun onRegistrationSuccess(accountid: String?) {
            needLibreRestart = false
            libreRestartAttemptCount = 0
            RtuLog.i(LIBRE_TAG, "SipConnection.onRegistrationSuccess()")
            sipConnectionListener.onRegistrationSuccess()
        }

        override fun onRegistrationError(accountid: String?, scode: Int, error: Int) {
            RtuLog.i(LIBRE_TAG, "SipConnection.onRegistrationError(), sip code $scode, error $error")
            // A restart is tried only for scode 0 or 400 and up with a non-zero error and attempts
            // left, e.g. scode 403 with error 1; scode 180 or error 0 is reported at once. The
            // restart itself happens in onLibreStopped after this stop.
            if ((scode == 0 || scode >= 400) && error != 0 && isLibreRestartAttemptAvailable()) {
                needLibreRestart = true
                LibreNative.stop()
            } else {
                needLibreRestart = false
                sipConnectionListener.onRegistrationError()
            }
        }

        override fun onLibreInitCompletion(success: Boolean) {
            RtuLog.i(LIBRE_TAG, "SipConnection.onLibreInitCompletion(), success = $success")
            if (success) {
                isLibreStarted = true
                // Registration waits for this callback, so it runs only once the stack reports
                // that it is up.
                sipAccount?.let { sipRegister(it) }
            } else {
                sipConnectionListener.onRegistrationError()
            }
        }

        override fun onSessionEnd() {
            RtuLog.i(LIBRE_TAG, "SipConnection.onSessionEnd()")
        }

        override fun onUpdateOutgoingCall(accountId: String?, sourceCallId: String?, updatedCallId: String?) {
            RtuLog.i(LIBRE_TAG, "SipConnection.onUpdateOutgoingCall()")
            sipConnectionListener.onUpdateOutgoingCall(sourceCallId, updatedCallId)
        }

        override fun onIncomingCall(accountId: String?, callId: String?, remotePhone: String?, remoteSdp: String?, displayName: String?) {
            RtuLog.i(LIBRE_TAG, "SipConnection.onIncomingCall()")
            sipConnectionListener.onIncomingCall(callId, remotePhone, remoteSdp, displayName)
        }

        override fun onCallRinging(accountId: String?, callId: String?, remoteSdp: String?) {
            RtuLog.i(LIBRE_TAG, "SipConnection.onCallRinging()")
            sipConnectionListener.onCallRinging(callId, remoteSdp)
        }

        override fun onCallAnswer(accountId: String?, callId: String?, remoteSdp: String?) {
            RtuLog.i(LIBRE_TAG, "SipConnection.onCallAnswer()")
            sipConnectionListener.onCallAnswer(callId, remoteSdp)
        }

        override fun onCallEnded(accountId: String?, callId: String?) {
            RtuLog.i(LIBRE_TAG, "SipConnection.onCallEnded()")
            sipConnectionListener.onCallEnded(callId)
        }

        override fun onCallCancelled(accountId: String?, callId: String?) {
            RtuLog.i(LIBRE_TAG, "SipConnection.onCallCanceled()")
            sipConnectionListener.onCallCancelled(callId)
        }

        override fun onCallDeclineInternal(accountId: String?, callId: String?) {
            RtuLog.i(LIBRE_TAG, "SipConnection.onCallDeclineInternal()")
            sipConnectionListener.onCallDeclineInternal(callId)
        }

        override fun onCallReInvite(accountId: String?, callId: String?, remoteSdp: String?, hasVideo: Boolean, hold: Boolean): String? {
            RtuLog.i(LIBRE_TAG, "SipConnection.onCallReInvite()")
            sipConnectionListener.onCallReInvite(callId, remoteSdp, hold)
            // The native side gets an empty string whatever the listener does.
            return ""
        }
    }

    private fun isLibreRestartAttemptAvailable() = libreRestartAttemptCount < LIBRE_MAX_RESTART_ATTEMPTS

    /**
     * Resolves the host name on the calling thread, so it may block; no account, an unresolved
     * name or any exception all give false.
     */
    fun isSipConnectionAvailable(): Boolean =
            try {
                val webrtcToSipAddr = sipAccount?.webrtcToSipAddr
                webrtcToSipAddr != null && !Utils.resolveIp(webrtcToSipAddr).isNullOrEmpty()
            } catch (e: Exception) {
                false
            }

    /**
     * When the stack is down, arms a restart with a fresh count, so a later onLibreStopped starts
     * it again instead of only marking it stopped.
     */
    fun initBeforeCall() {
        if (!isLibreStarted) {
            needLibreRestart = true
            libreRestartAttemptCount = 0
        }
    }

    /**
     * If the stack is up, this only re-registers; otherwise it starts the stack on a new thread
     * because name resolution can block, and success continues in onLibreInitCompletion.
     */
    fun startLibre() {
        if (isLibreStarted) {
            RtuLog.i(LIBRE_TAG, "SipConnection.startLibre(), libre already started")
            sipAccount?.let { sipRegister(it) }
        } else {
            RtuLog.i(LIBRE_TAG, "SipConnection.startLibre(), libre not started yet")
            Thread {
                try {
                    sipAccount?.let { account ->
                        RtuLog.i(LIBRE_TAG, "SipConnection.startLibre() thread name = ${Thread.currentThread().name}")
                        webrtcIp = Utils.resolveIp(account.webrtcToSipAddr) ?: ""
                        // An unresolved host becomes UnknownHostException, so the catch below
                        // reports a registration error instead of starting the stack.
                        if (webrtcIp.isEmpty()) {
                            RtuLog.i(LIBRE_TAG, "Cannot resolve ${account.webrtcToSipAddr}")
                            throw UnknownHostException()
                        }
                        LibreNative.setUserAgent(userAgent)
                        LibreNative.start(libreListener, webrtcIp, account.webrtcToSipPort, account.webrtcToSipTransport)
                    } ?: RtuLog.i(LIBRE_TAG, "SipConnection.startLibre() failed, sipAccount unavailable")
                } catch (e: UnknownHostException) {
                    RtuLog.i(LIBRE_TAG, "SipConnection.startLibre() exception = $e")
                    sipConnectionListener.onRegistrationError()
                }
            }.start()
        }
    }

    val audioCodecs: List<PayloadType> get() = listOf<PayloadType>().toMutableList()

    fun enablePayloadType(payload: PayloadType, value: Boolean) {
    }

    /**
     * needLibreRestart is not changed here, so onLibreStopped restarts only if a restart was
     * already pending.
     */
    fun stop() {
        if (isLibreStarted) {
            LibreNative.stop()
        }
    }

    /**
     * Native logging runs only with diagnostics enabled, and writes to the signaling log path.
     */
    fun startLogging() {
        if (settingsRepository.enableDiagnostic) {
            LibreNative.startLogging(RtuLog.getSignalingLogFilePath(context),
                    SoftphoneApplication.isDebug || settingsRepository.enableDiagnostic)
        }
    }

    /**
     * Uses webrtcIp from the last startLibre as the server address and passes the port as text.
     */
    private fun sipRegister(sipAccount: SipAccount) {
        RtuLog.i(LIBRE_TAG, "SipConnection.sipRegister")
        RtuLog.d(LIBRE_TAG, "sip register as ${sipAccount.sipLogin} on $webrtcIp")
        LibreNative.register(sipAccount.sipId, sipAccount.sipLogin, sipAccount.sipPassword, webrtcIp,
                sipAccount.webrtcToSipPort.toString(), sipAccount.sipDomain)
    }

    /**
     * Receives events forwarded from the native stack with the account id dropped; a registration
     * error arrives only when no restart is tried.
     */
    interface SipConnectionListener {
        fun onRegistrationSuccess()
        fun onRegistrationError()
        fun onUpdateOutgoingCall(sourceCallId: String?, updatedCallId: String?)
        fun onIncomingCall(callId: String?, remotePhone: String?, remoteSdp: String?, displayName: String?)
        fun onCallRinging(callId: String?, remoteSdp: String?)
        fun onCallAnswer(callId: String?, remoteSdp: String?)
        fun onCallEnded(callId: String?)
        fun onCallCancelled(callId: String?)
        fun onCallDeclineInternal(callId: String?)
        fun onCallReInvite(callId: String?, remoteSdp: String?, hold: Boolean)
    }

    companion object {
        /**
         * Upper bound for libreRestartAttemptCount, compared with a strict less-than.
         */
        private const val LIBRE_MAX_RESTART_ATTEMPTS = 3
        private const val LIBRE_TAG = "libre"
    }
}
