/*
 * Handles the audio side of calls: ringing and vibration for incoming calls, audio focus, speaker
 * routing, muting of system ringing, and short tones for a second incoming call or a call end.
 * onStartCall and onTerminateCall bracket a call. The first starts the output selector, takes
 * exclusive transient focus, mutes the ring sounds and listens for cellular calls. The second
 * undoes all of this only when hasAnotherCall is false, and it plays the end sound in every case.
 * startRinging and stopRinging are a separate pair for incoming alerts. The nullable fields and
 * flags record what was changed, so repeated starts for concurrent calls do nothing and restoring
 * undoes only what was changed.
 */
package ru.bralelix.rtuclient.core.audio

import android.app.NotificationManager
import android.content.Context
import android.database.Cursor
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.ContactsContract
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.net.toUri

import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.common.Utils
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository
import ru.bralelix.rtuclient.extensions.TAG

/**
 * The deprecation warning is suppressed because the branches for older API levels use
 * vibrate(pattern, repeat), requestAudioFocus with a stream type, setStreamMute and
 * PhoneStateListener.
 */
@Suppress("DEPRECATION")
class AudioController(private val context: Context,
                      private val settingsRepository: SettingsRepository) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /**
     * Speaker state and headset detection go through this selector. It is started in onStartCall
     * and stopped only when the last call ends.
     */
    private val audioOutputSelector = AudioOutputSelector(context, null)

    /**
     * Holds the ringtone started by playCallRingtone so stopCallRingtone can stop it. It is null
     * when nothing is ringing.
     */
    private var ringtone: Ringtone? = null
    /**
     * Is non-null exactly while the listener is registered with telephonyManager, so registering
     * and unregistering twice have no effect.
     */
    private var phoneStateListener: PhoneStateListener? = null

    /**
     * A non-null listener also marks focus as held, which is what the early return in getVoipFocus
     * checks.
     */
    private var onVoipAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * Set only on API 26 and later. abandonVoipFocus must pass this same object back.
     */
    private var voipAudioFocusRequest: AudioFocusRequest? = null

    /**
     * Stays true from a successful mute until unMuteSystemSounds. This stops a second call from
     * overwriting the saved interruptionFilter.
     */
    private var systemSoundsWasMuted = false

    /**
     * The filter in effect before muteSystemSounds ran on API 23 and later. It is restored only if
     * interruptionFilterWasChanged is true.
     */
    private var interruptionFilter: Int = NotificationManager.INTERRUPTION_FILTER_ALL

    /**
     * Set when muteSystemSounds changed the interruption filter rather than the ring stream.
     */
    private var interruptionFilterWasChanged = false

    /**
     * Включить/выключить беззвучный режим во время звонка
     */
    var silentModeInCall: Boolean = false

    /**
     * Включить/выключить микрофон
     */
    var microphoneMute: Boolean
        get() = audioManager.isMicrophoneMute
        set(mute) {
            // The comparison skips the system call when the state already matches.
            if (audioManager.isMicrophoneMute != mute)
                audioManager.isMicrophoneMute = mute
        }

    /**
     * Включить/выключить громкую связь
     */
    var speakerOn: Boolean
        get() = audioOutputSelector.speakerOn
        set(on) {
            audioOutputSelector.speakerOn = on
        }

    fun onStartCall(withVideo: Boolean) {
        audioOutputSelector.start()

        // The speaker turns on only for a video call with no headset. A video call with a headset
        // gives false, and an audio call always gives false.
        speakerOn = withVideo && !audioOutputSelector.isHeadsetConnected
        getVoipFocus()

        muteSystemSounds()
        registerPhoneStateListener()
    }

    fun onTerminateCall(hasAnotherCall: Boolean) {
        // With hasAnotherCall true, focus, routing, muting and the phone listener stay in place
        // for the call that remains.
        if (!hasAnotherCall) {
            abandonVoipFocus()
            audioOutputSelector.stop()

            unMuteSystemSounds()
            unregisterPhoneStateListener()
        }

        playCallEndSound()
    }

    /**
     * The number is used to find the contact's own ringtone. If hasAnotherCall is true, only the
     * call-waiting tone plays, with no ringtone or vibration.
     */
    fun startRinging(number: String, hasAnotherCall: Boolean) {
        if (hasAnotherCall) {
            playCallWaitingSound()
        } else {
            var lookupUri = PhoneLookup.CONTENT_FILTER_URI
            // Encoding keeps characters such as '+' or '#' from breaking the URI path.
            lookupUri = Uri.withAppendedPath(lookupUri, Uri.encode(number))
            val cursor: Cursor? = context.contentResolver.query(
                    lookupUri, arrayOf(PhoneLookup.LOOKUP_KEY), null, null, null
            )
            val lookupKey: String?
            try {
                // Only the first match is used. lookupKey is null when no contact matches or the
                // query returns no cursor.
                lookupKey = if (cursor != null && cursor.moveToFirst()) cursor.getString(0) else null
            } finally {
                // The finally block closes the cursor even if reading the column throws.
                Utils.closeCursor(cursor)
            }

            var ringtoneUri: String? = null

            // Ringtone priority is the contact's personal ringtone, then the app's general
            // ringtone from settings, then the system default. A candidate whose content URI no
            // longer exists is dropped.
            if (lookupKey != null) {
                val contactUri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                        lookupKey
                )
                ringtoneUri = Utils.getPersonalRingtone(context, contactUri)
                if (ringtoneUri != null) {
                    if (Utils.contentUriNotExists(context, ringtoneUri)) {
                        ringtoneUri = null
                    }
                }
            }

            if (ringtoneUri == null) {
                val uri = settingsRepository.generalRingtone
                ringtoneUri = uri?.toString()

                if (ringtoneUri != null && Utils.contentUriNotExists(context, ringtoneUri)) {
                    ringtoneUri = null
                }
            }

            // This try covers only the choice of sound and playback. Exceptions from the contact
            // query above reach the caller.
            try {
                val sound: Uri?
                if (ringtoneUri == null) {
                    // If this returns null, the !! below throws, the catch logs it, and no
                    // ringtone plays.
                    sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                } else {
                    sound = ringtoneUri.toUri()
                }

                RtuLog.d(TAG, "set ringtone: $sound")
                // Vibration is skipped only in silent mode. It starts before the ringtone, so it
                // keeps going if playback fails, until stopRinging cancels it.
                if (audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT) {
                    startCallVibration()
                }

                playCallRingtone(sound!!)
            } catch (e: Exception) {
                RtuLog.e(TAG, "cannot handle incoming call", e)
            }
        }
    }

    /**
     * All three stop calls run no matter what was started. The tone and ringtone stops do nothing
     * when their field is null.
     */
    fun stopRinging() {
        stopCallWaitingSound()
        stopCallRingtone()
        stopCallVibration()
    }
    private fun getVoipFocus() {
        RtuLog.d(TAG, "getVoipFocus()")

        // Focus is already held for an earlier concurrent call.
        if (onVoipAudioFocusChangeListener != null) return

        // The callback only logs focus changes. It does not pause or mute anything.
        @Suppress("DEPRECATION")
        onVoipAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            val focus = when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> "AUDIOFOCUS_GAIN"
                AudioManager.AUDIOFOCUS_LOSS -> "AUDIOFOCUS_LOSS"
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "AUDIOFOCUS_LOSS_TRANSIENT"
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"
                else -> ""
            }
            RtuLog.d(TAG, "Voip focus change - $focus")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            // Exclusive transient gain asks other apps to pause rather than duck while the call
            // lasts.
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(playbackAttributes)
                    .setOnAudioFocusChangeListener(onVoipAudioFocusChangeListener!!)
                    .build()
            voipAudioFocusRequest = focusRequest
        }

        // The result is only logged. The listener stays set even if the request failed, so the
        // guard above skips later requests until abandonVoipFocus clears it.
        val res = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(voipAudioFocusRequest!!)
        } else {
            audioManager.requestAudioFocus(onVoipAudioFocusChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        }

        val focus = when (res) {
            AudioManager.AUDIOFOCUS_REQUEST_FAILED -> "AUDIOFOCUS_REQUEST_FAILED"
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> "AUDIOFOCUS_REQUEST_GRANTED"
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> "AUDIOFOCUS_REQUEST_DELAYED"
            else -> ""
        }

        RtuLog.d(TAG, "getVoipFocus() - $focus")
    }

    private fun abandonVoipFocus() {
        RtuLog.d(TAG, "abandonVoipFocus()")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val focusRequest = voipAudioFocusRequest
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest)
                voipAudioFocusRequest = null
            }
        } else {
            // Before API 26, focus is released by passing the same listener instance used in
            // requestAudioFocus.
            audioManager.abandonAudioFocus(onVoipAudioFocusChangeListener)
        }

        // Clearing the listener lets the next onStartCall request focus again.
        onVoipAudioFocusChangeListener = null
    }

    private fun startCallVibration() {
        // The pattern is no delay, 1000 ms on, then 1000 ms off. Repeat index 1 loops from the on
        // segment, so the phone vibrates 1 s on and 1 s off until cancel().
        val pattern = longArrayOf(0, 1000, 1000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 1))
        } else {
            vibrator.vibrate(pattern, 1)
        }
    }

    private fun stopCallVibration() {
        vibrator.cancel()
    }

    private fun playCallRingtone(ringtoneUri: Uri) {
        RtuLog.d(TAG, "playCallRingtone() - device name: ${Utils.getDeviceName()}")

        val ringtone = RingtoneManager.getRingtone(context, ringtoneUri)

        // Looping exists only on API 28 and later. On older versions the ringtone plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.isLooping = true
        }

        // Ringtone usage lets the system route this sound as an incoming call alert.
        val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        ringtone.audioAttributes = attributes

        ringtone.play()

        this.ringtone = ringtone
    }

    private fun stopCallRingtone() {
        val ringtone = this.ringtone
        if (ringtone != null) {
            ringtone.stop()
            this.ringtone = null
        }
    }

    private fun playCallEndSound() {
        // Plays the app's bundled raw resource call_ended. It is not kept in a field, so it plays
        // to its end and cannot be stopped.
        val ringtoneUri = "android.resource://${context.packageName}/raw/call_ended".toUri()
        val ringtone = RingtoneManager.getRingtone(context, ringtoneUri)

        val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ringtone.audioAttributes = attributes

        ringtone.play()
    }

    private var toneGenerator: ToneGenerator? = null

    private fun playCallWaitingSound() {
        RtuLog.d(TAG, "playCallWaitingSound() - device name: ${Utils.getDeviceName()}")

        // The stream depends on the API level: the music stream on 28 and later, the voice-call
        // stream before that.
        val streamType =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AudioManager.STREAM_MUSIC
                } else {
                    AudioManager.STREAM_VOICE_CALL
                }

        // Any earlier generator is stopped and released first, so at most one is held.
        stopCallWaitingSound()
        val toneGenerator = ToneGenerator(streamType, ToneGenerator.MAX_VOLUME)
        this.toneGenerator = toneGenerator

        // startTone is given no duration, so the tone plays until stopCallWaitingSound calls
        // stopTone.
        toneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING)
    }

    private fun stopCallWaitingSound() {
        val toneGenerator = this.toneGenerator
        if (toneGenerator != null) {
            toneGenerator.stopTone()
            toneGenerator.release()
            this.toneGenerator = null
        }
    }

    private fun muteSystemSounds() {
        // Already muted by an earlier concurrent call.
        if (systemSoundsWasMuted) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            interruptionFilter = notificationManager.currentInterruptionFilter
            // If Do Not Disturb already blocks everything, the method returns without setting
            // systemSoundsWasMuted, so unMuteSystemSounds changes nothing.
            if (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE) {
                return
            }
            // Do Not Disturb is used only when the app has notification policy access and
            // silentModeInCall is set. Otherwise only the ring stream is muted. unMuteSystemSounds
            // restores whichever of the two was changed here.
            if (notificationManager.isNotificationPolicyAccessGranted && silentModeInCall) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
                interruptionFilterWasChanged = true
                systemSoundsWasMuted = true
            } else {
                // This mutes only the ring stream. The flag stops the volume change itself from
                // making a sound or vibration.
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                        AudioManager.ADJUST_MUTE,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                interruptionFilterWasChanged = false
                systemSoundsWasMuted = true
            }
        } else {
            // Before API 23, setStreamMute is the only mute used. unMuteSystemSounds reverses it
            // with the same call.
            audioManager.setStreamMute(AudioManager.STREAM_RING, true)
            systemSoundsWasMuted = true
        }

        RtuLog.d(TAG, "muteSystemSounds() - sounds was muted")
    }

    private fun unMuteSystemSounds() {
        if (systemSoundsWasMuted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The saved filter is put back only if policy access is still granted at this
                // point. Otherwise the restore is skipped.
                if (interruptionFilterWasChanged) {
                    if (notificationManager.isNotificationPolicyAccessGranted)
                        notificationManager.setInterruptionFilter(interruptionFilter)
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                            AudioManager.ADJUST_UNMUTE, 0)
                }
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_RING, false)
            }

            // The flag is cleared even when the filter restore was skipped, so the next call mutes
            // again from scratch.
            systemSoundsWasMuted = false

            RtuLog.d(TAG, "unMuteSystemSounds() - sounds was un-muted")
        }
    }

    private fun registerPhoneStateListener() {
        if (phoneStateListener == null) {
            phoneStateListener = object : PhoneStateListener() {
                // This reacts to cellular calls during a call. Ringing starts the call-waiting
                // tone, and any other state, idle or off-hook, stops it.
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        playCallWaitingSound()
                    } else {
                        stopCallWaitingSound()
                    }
                }
            }

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    private fun unregisterPhoneStateListener() {
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            phoneStateListener = null
        }
    }
}
