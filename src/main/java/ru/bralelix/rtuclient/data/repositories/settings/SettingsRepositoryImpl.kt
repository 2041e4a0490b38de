/*
 * Implements the settings contract on one private shared preferences file, where most properties
 * map directly to one stored boolean or int with a fixed default. A single editor, created once,
 * is shared by every setter. Most setters call commit for a synchronous write, while the ringtone
 * and sync-request writes use apply. The contacts sync period is not kept in preferences at all:
 * it is read from and written to the Android sync settings of the first account of the app's
 * account type. isNeedToRequestEnableContactsSync combines a stored flag with that live sync
 * state.
 */
package ru.bralelix.rtuclient.data.repositories.settings

import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import org.bralelix.webrtc.sip.PayloadType
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.R
import ru.bralelix.rtuclient.model.CodecSelectionMode
import ru.bralelix.rtuclient.sync.ContactsSyncPeriod

class SettingsRepositoryImpl(
        private val context: Context
): SettingsRepository {

    private val preferences: SharedPreferences = context.getSharedPreferences(SETTINGS_PREF_STORAGE, Context.MODE_PRIVATE)
    /**
     * This editor is reused by every writer, so anything put but not yet written is flushed by
     * whichever setter commits or applies next.
     */
    private val editor: SharedPreferences.Editor = preferences.edit()

    override val isFirstStart: Boolean
        get() {
            val isFirst = preferences.getBoolean(IS_FIRST_START, true)
            // Reading consumes the flag: the first read returns true and stores false, and every
            // later read returns false.
            if (isFirst) {
                editor.putBoolean(IS_FIRST_START, false)
                editor.commit()
            }
            return isFirst
        }

    /**
     * Video, echo limiter, autostart and always-show-state default to true when unset. The other
     * stored toggles default to false, apart from isFirstStart.
     */
    override var enableExtendedLogging: Boolean
        get() = preferences.getBoolean(ENABLE_EXTENDED_LOGGING, false)
        set(param) {
            editor.putBoolean(ENABLE_EXTENDED_LOGGING, param)
            editor.commit()
        }

    override var silentModeInCall: Boolean
        get() = preferences.getBoolean(DND_MODE_IN_CALL, false)
        set(param) {
            editor.putBoolean(DND_MODE_IN_CALL, param)
            editor.commit()
        }

    override var enableVideo: Boolean
        get() = preferences.getBoolean(ENABLE_VIDEO_KEY, true)
        set(param) {
            editor.putBoolean(ENABLE_VIDEO_KEY, param)
            editor.commit()
        }

    override var echoLimiterEnabled: Boolean
        get() = preferences.getBoolean(ECHO_LIMITER_ENABLED_KEY, true)
        set(param) {
            editor.putBoolean(ECHO_LIMITER_ENABLED_KEY, param)
            editor.commit()
        }

    override var autostart: Boolean
        get() = preferences.getBoolean(AUTOSTART, true)
        set(param) {
            editor.putBoolean(AUTOSTART, param)
            editor.commit()
        }

    override var enableDiagnostic: Boolean
        get() {
            // диагностика включена всегда
            return true
        }
        set(param) {
            editor.putBoolean(ENABLE_DIAGNOSTIC, param)
            editor.commit()
        }

    override var crashNotifications: Int
        get() = preferences.getInt(CRASH_NOTIFICATION_KEY, 1)
        set(param) {
            editor.putInt(CRASH_NOTIFICATION_KEY, param)
            editor.commit()
        }

    override var codecSelectionMode: CodecSelectionMode
        get() {
            // The mode is stored as its enum ordinal, with AUTO's ordinal as the default.
            // Reordering the CodecSelectionMode constants changes which mode a saved number maps
            // to, and a number past the last constant makes values()[typeCode] throw.
            val typeCode = preferences.getInt(CODEC_SELECTION_TYPE, CodecSelectionMode.AUTO.ordinal)
            return CodecSelectionMode.values()[typeCode]
        }
        set(value) {
            editor.putInt(CODEC_SELECTION_TYPE, value.ordinal)
            editor.commit()
        }

    override var useAlternativeContactsSort: Boolean
        get() = preferences.getBoolean(USE_ALTERNATIVE_DISPLAY_NAME_KEY, false)
        set(param) {
            editor.putBoolean(USE_ALTERNATIVE_DISPLAY_NAME_KEY, param)
            editor.commit()
        }

    override var doNotDisturbOption: Boolean
        get() = preferences.getBoolean(DO_NOT_DISTURB_OPTION_KEY, false)
        set(param) {
            editor.putBoolean(DO_NOT_DISTURB_OPTION_KEY, param)
            editor.commit()
        }

    override var alwaysShowState: Boolean
        get() = preferences.getBoolean(ALWAYS_SHOW_STATE_KEY, true)
        set(param) {
            editor.putBoolean(ALWAYS_SHOW_STATE_KEY, param)
            editor.commit()
        }

    override var isDNDNotificationClosedManually: Boolean
        get() = preferences.getBoolean(DND_NOTIFICATION_CLOSED_MANUALLY_KEY, false)
        set(param) {
            editor.putBoolean(DND_NOTIFICATION_CLOSED_MANUALLY_KEY, param)
            editor.commit()
        }

    override var ongoingStatusEnabled: Boolean
        get() = preferences.getBoolean(ONGOING_STATUS_KEY, false)
        set(param) {
            editor.putBoolean(ONGOING_STATUS_KEY, param)
            editor.commit()
        }

    override var isDNDEnabled: Boolean
        get() = preferences.getBoolean(DND_ENABLED_KEY, false)
        set(param) {
            editor.putBoolean(DND_ENABLED_KEY, param)
            editor.commit()
        }

    override var unheardVoicemailStatusEnabled: Boolean
        get() = preferences.getBoolean(VOICEMAIL_SHOW_UNHEARD_KEY, false)
        set(param) {
            editor.putBoolean(VOICEMAIL_SHOW_UNHEARD_KEY, param)
            editor.commit()
        }

    /**
     * Looks up a per-codec flag whose key joins the prefix, the MIME name and the rate. For
     * example, mime "opus" with rate 48000 gives "codec:opus48000". Codecs that were never stored
     * count as disabled.
     */
    override fun isEnabledCodec(payload: PayloadType): Boolean {
        return preferences.getBoolean("$CODEC_CONSTANT${payload.mime}${payload.rate}", false)
    }

    override val generalRingtone: Uri?
        get() {
            // A missing key yields null rather than a parsed empty Uri.
            val uriString = preferences.getString(GENERAL_RINGTONE_RINGTONE_URL, null)
                    ?: return null
            return Uri.parse(uriString)
        }

    /**
     * Uses apply, so the removal reaches disk asynchronously.
     */
    override fun removeGeneralRingtone() {
        editor.remove(GENERAL_RINGTONE_RINGTONE_URL).apply()
    }

    override fun storeGeneralRingtone(uri: Uri) {
        editor.putString(GENERAL_RINGTONE_RINGTONE_URL, uri.toString()).apply()
    }

    /**
     * True only when the stored request flag is set and the sync getter currently reports NEVER.
     * Because of that, each read also queries the account manager and the sync settings.
     */
    override var isNeedToRequestEnableContactsSync: Boolean
        get() = preferences.getBoolean(NEED_TO_REQUEST_AUTO_SYNC, false) && contactsSyncPeriod == ContactsSyncPeriod.NEVER
        set(param) {
            editor.putBoolean(NEED_TO_REQUEST_AUTO_SYNC, param)
            editor.apply()
        }

    override var contactsSyncPeriod: ContactsSyncPeriod
        get() {
            // Only the first account of the app's account type is consulted. When there is none,
            // sync is reported as NEVER.
            val manager = AccountManager.get(context)
            val accounts = manager.getAccountsByType(context.getString(R.string.account_type))
            if (accounts.isEmpty()) {
                RtuLog.e("VendorAccount.isAutoSyncEnabled(): Retrieved empty account list")
                return ContactsSyncPeriod.NEVER
            }
            val currentAccount = accounts[0]
            // With automatic sync off the result is NEVER. With it on, the period of the first
            // periodic sync is parsed, falling back to BY_SYSTEM when parseLong gives null or when
            // no periodic sync exists.
            return if (ContentResolver.getSyncAutomatically(currentAccount, ContactsContract.AUTHORITY)) {
                val adapters = ContentResolver.getPeriodicSyncs(currentAccount, ContactsContract.AUTHORITY)
                if (adapters.isNotEmpty()) {
                    val period = ContactsSyncPeriod.parseLong(adapters[0].period)
                    period ?: ContactsSyncPeriod.BY_SYSTEM
                } else {
                    ContactsSyncPeriod.BY_SYSTEM
                }
            }
            else {
                ContactsSyncPeriod.NEVER
            }
        }
        set(period) {
            val manager = AccountManager.get(context)
            val accounts = manager.getAccountsByType(context.getString(R.string.account_type))
            // With no account the change is dropped after logging, so a later read still reports
            // NEVER.
            if (accounts.isEmpty()) {
                RtuLog.e("VendorAccount.setAutoSync(): Retrieved empty account list")
                return
            }
            val currentAccount = accounts[0]
            RtuLog.d("setAutoSync for ${currentAccount.name} : $period")
            // Any period other than NEVER turns automatic sync on, BY_SYSTEM included.
            val isEnabled = period != ContactsSyncPeriod.NEVER
            ContentResolver.setSyncAutomatically(currentAccount, ContactsContract.AUTHORITY, isEnabled)
            // The existing periodic sync with empty extras is removed first, so an old period
            // cannot remain beside the new one. For NEVER, no periodic sync is left at all.
            ContentResolver.removePeriodicSync(currentAccount, ContactsContract.AUTHORITY, Bundle.EMPTY)
            // BY_SYSTEM keeps automatic sync on without a periodic entry, which the getter reads
            // back as BY_SYSTEM. Other periods add an entry with period.period as the interval,
            // which addPeriodicSync takes in seconds.
            if (isEnabled && period != ContactsSyncPeriod.BY_SYSTEM) {
                ContentResolver.addPeriodicSync(currentAccount, ContactsContract.AUTHORITY, Bundle.EMPTY, period.period)
            }
        }



    /**
     * These strings are the stored key names. Renaming one makes previously saved values
     * unreadable, so those settings fall back to their defaults.
     */
    companion object {
        private const val ENABLE_EXTENDED_LOGGING = "extended_logging"
        private const val CODEC_CONSTANT = "codec:"
        private const val DND_MODE_IN_CALL = "dnd_mode_in_call"
        private const val ENABLE_VIDEO_KEY = "enable_video_key"
        private const val USE_ALTERNATIVE_DISPLAY_NAME_KEY = "use_alternative_display_name"
        private const val ECHO_LIMITER_ENABLED_KEY = "echo_limiter_enabled_key"
        private const val ENABLE_DIAGNOSTIC = "ENABLE_DIAGNOSTIC"
        private const val AUTOSTART = "autostart"
        private const val CRASH_NOTIFICATION_KEY = "crash_notification_key"
        private const val ONGOING_STATUS_KEY = "ONGOING_STATUS_KEY"
        private const val DO_NOT_DISTURB_OPTION_KEY = "DO_NOT_DISTURB_OPTION_KEY"
        private const val ALWAYS_SHOW_STATE_KEY = "ALWAYS_SHOW_STATE_KEY"
        private const val DND_ENABLED_KEY = "DND_ENABLED_KEY"
        private const val GENERAL_RINGTONE_RINGTONE_URL = "GENERAL_RINGTONE_RINGTONE_URL"
        private const val VOICEMAIL_SHOW_UNHEARD_KEY = "VOICEMAIL_SHOW_UNHEARD_KEY"
        private const val NEED_TO_REQUEST_AUTO_SYNC = "NEED_TO_REQUEST_AUTO_SYNC"
        private const val CODEC_SELECTION_TYPE = "codec_selection"
        private const val IS_FIRST_START = "is_first_start"
        private const val DND_NOTIFICATION_CLOSED_MANUALLY_KEY = "DND_NOTIFICATION_CLOSED_MANUALLY_KEY"
        private const val SETTINGS_PREF_STORAGE = "SETTINGS_PREF_STORAGE"
        private const val SILENT_MODE_IN_CALL = "silent_mode_in_call"
    }
}
