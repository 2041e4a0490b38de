/*
 * Contract for user and app settings: toggles for calls, notifications, logging and video, the
 * codec choice, the contacts sync period and the general ringtone. Most entries are read-write
 * properties. isFirstStart and generalRingtone are read-only, and the ringtone changes only
 * through its store and remove methods.
 */
package ru.bralelix.rtuclient.data.repositories.settings

import android.net.Uri
import org.bralelix.webrtc.sip.PayloadType
import ru.bralelix.rtuclient.model.CodecSelectionMode
import ru.bralelix.rtuclient.sync.ContactsSyncPeriod

interface SettingsRepository {
    val isFirstStart: Boolean

    val generalRingtone: Uri?

    var isDNDEnabled: Boolean

    var isNeedToRequestEnableContactsSync: Boolean

    var ongoingStatusEnabled: Boolean

    var isDNDNotificationClosedManually: Boolean

    var alwaysShowState: Boolean

    var crashNotifications: Int

    var codecSelectionMode: CodecSelectionMode

    var autostart: Boolean

    var silentModeInCall: Boolean

    var useAlternativeContactsSort: Boolean

    var enableVideo: Boolean

    var enableExtendedLogging: Boolean

    var enableDiagnostic: Boolean

    var echoLimiterEnabled: Boolean

    var unheardVoicemailStatusEnabled: Boolean

    var contactsSyncPeriod: ContactsSyncPeriod

    var doNotDisturbOption: Boolean

    fun isEnabledCodec(payload: PayloadType): Boolean

    fun removeGeneralRingtone()

    fun storeGeneralRingtone(uri: Uri)

}
