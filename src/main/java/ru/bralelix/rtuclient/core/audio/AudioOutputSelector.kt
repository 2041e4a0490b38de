/*
 * Routes call audio to the loudspeaker, the earpiece, a wired headset or a Bluetooth headset by
 * tracking two connection flags, a speaker flag and the last device it applied. start() saves the
 * AudioManager speakerphone and SCO settings, reads the current headset state, applies a route,
 * and then registers broadcast receivers. stop() unregisters the receivers and writes the saved
 * settings back. Each receiver updates a connection flag and calls switchAudioOutput, which picks
 * a device by fixed priority and passes it to setAudioDevice. setAudioDevice changes AudioManager
 * only when the device differs from the last one, then reports the new device to the optional
 * listener.
 */
package ru.bralelix.rtuclient.core.audio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.extensions.TAG

/**
 *
 * 1) Изначально настраивает звуковой выход на динамик телефона, либо на громкую связь, если она включена.
 * 2) Если подключена проводная или Bluetooth-гарнитура - переключает звук на неё.
 * 3) После извлечения гарнитуры - возвращает звук на динамик телефона.
 */
class AudioOutputSelector(private val context: Context, private val onStateChangeListener: ((device: AudioDevice) -> Unit)? = null) {

    enum class AudioDevice {
        PHONE_LOUD_SPEAKER, PHONE_EARPIECE, HEADSET_WIRED, HEADSET_BLUETOOTH
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * These are read in start() and written back in stop(), so routing changes made while running
     * do not outlast stop().
     */
    private var savedIsSpeakerPhoneOn = false
    private var savedIsBluetoothScoOn = false

    /**
     * The receivers keep these flags current, and switchAudioOutput reads them to choose the
     * route.
     */
    private var isWiredHeadsetConnected = false
    private var isBluetoothHeadsetConnected = false

    private var wiredHeadsetReceiver: BroadcastReceiver? = null
    private var bluetoothAdapterReceiver: BroadcastReceiver? = null
    private var bluetoothHeadsetReceiver: BroadcastReceiver? = null
    private var bluetoothScoReceiver: BroadcastReceiver? = null

    /**
     * Holds the device last applied by setAudioDevice. It stays null until the first start.
     */
    var currentAudioDevice: AudioDevice? = null
        private set

    private var started = false

    /**
     * Between start and stop, setting this value changes the route at once. Before start, the
     * value is only stored, and the first switchAudioOutput call in start() uses it.
     */
    var speakerOn = false
        set(value) {
            field = value
            if (started) {
                switchAudioOutput()
            }
        }

    val isHeadsetConnected: Boolean
        get() = isBluetoothHeadsetConnected || isWiredHeadsetConnected


    /**
     * The initial route is applied before any receiver is registered, and started is set only at
     * the end. A second call returns early, so receivers are never registered twice.
     */
    fun start() {
        if (started) return

        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn
        savedIsBluetoothScoOn = audioManager.isBluetoothScoOn

        isWiredHeadsetConnected = isWiredHeadsetOn()
        isBluetoothHeadsetConnected = isBluetoothHeadsetConnected()

        // stop() does not clear currentAudioDevice, so it is cleared here. Otherwise the equality
        // check in setAudioDevice could skip applying a route that matches the device from the
        // previous start/stop cycle.
        currentAudioDevice = null
        switchAudioOutput()

        registerWiredHeadsetBroadcastReceiver()
        registerBluetoothAdapterBroadcastReceiver()
        registerBluetoothHeadsetBroadcastReceiver()
        registerBluetoothScoReceiver()

        started = true
    }

    fun stop() {
        if (!started) return

        unregisterWiredHeadsetBroadcastReceiver()
        unregisterBluetoothAdapterBroadcastReceiver()
        unregisterBluetoothHeadsetBroadcastReceiver()
        unregisterBluetoothScoReceiver()

        // Only the Bluetooth branch of setAudioDevice starts SCO, so SCO is stopped here only when
        // that was the applied route.
        if (currentAudioDevice == AudioDevice.HEADSET_BLUETOOTH) {
            audioManager.stopBluetoothSco()
        }

        audioManager.isSpeakerphoneOn  = savedIsSpeakerPhoneOn
        audioManager.isBluetoothScoOn  = savedIsBluetoothScoOn

        started = false
    }

    /**
     * Priority runs from speaker, to Bluetooth, to wired, to earpiece. Example: with both headsets
     * connected and speakerOn false, the result is HEADSET_BLUETOOTH. After Bluetooth disconnects,
     * the result becomes HEADSET_WIRED.
     */
    private fun switchAudioOutput() {
        if (speakerOn) {
            setAudioDevice(AudioDevice.PHONE_LOUD_SPEAKER)
        } else if (isBluetoothHeadsetConnected) {
            setAudioDevice(AudioDevice.HEADSET_BLUETOOTH)
        } else if (isWiredHeadsetConnected) {
            setAudioDevice(AudioDevice.HEADSET_WIRED)
        } else {
            setAudioDevice(AudioDevice.PHONE_EARPIECE)
        }
    }

    private fun setAudioDevice(device: AudioDevice) {
        // Repeated broadcasts that lead to the same device do not restart SCO or notify the
        // listener again.
        if (device == currentAudioDevice) return

        when (device) {
            AudioDevice.PHONE_LOUD_SPEAKER -> {

                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false

                audioManager.isSpeakerphoneOn = true
            }
            AudioDevice.PHONE_EARPIECE -> {
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false

                audioManager.isSpeakerphoneOn = false
            }
            // This branch uses the same AudioManager settings as PHONE_EARPIECE. The two differ
            // only in the device stored and reported.
            AudioDevice.HEADSET_WIRED -> {

                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false

                audioManager.isSpeakerphoneOn = false
            }
            AudioDevice.HEADSET_BLUETOOTH -> {
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true

                audioManager.isSpeakerphoneOn = false
            }
        }

        RtuLog.d(TAG, "setAudioDevice($device)")

        // The field is updated before the listener runs, so a listener that reads
        // currentAudioDevice sees the new value.
        currentAudioDevice = device
        onStateChangeListener?.invoke(device)
    }

    /**
     * Returns false on a device without a Bluetooth adapter, when the adapter is disabled, or when
     * the headset profile is in any state other than connected.
     */
    private fun isBluetoothHeadsetConnected(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return (bluetoothAdapter != null && (bluetoothAdapter.isEnabled)
                        && (bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED))
    }

    private fun isWiredHeadsetOn(): Boolean {

        // getDevices needs API 23, so older versions use the single AudioManager flag instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn
        }

        val audioDevices: Array<out AudioDeviceInfo> = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Returns on the first output whose type is wired headphones or a wired headset. No other
        // output type counts as wired.
        audioDevices.forEach{ device ->
            if (  (device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
                ||(device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET)    ) {
                return true
            }
        }
        return false
    }

    private fun registerWiredHeadsetBroadcastReceiver() {
        wiredHeadsetReceiver = object : BroadcastReceiver() {
            private val STATE_HEADSET_UNPLUGGED = 0 // wired headset is now unplugged
            private val STATE_HEADSET_PLUGGED   = 1 // wired headset is now plugged
            private val EXTRA_STATE = "state" // = 1 => plugged; = 0 => unplugged.

            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent or null extras gives null, and the broadcast is ignored. If extras
                // exist without the key, Bundle.getInt returns 0, which counts as unplugged. Any
                // value other than 0 or 1 changes nothing.
                val headsetPlugState = intent?.extras?.getInt(EXTRA_STATE)
                if (headsetPlugState != null && headsetPlugState == STATE_HEADSET_PLUGGED) {
                    isWiredHeadsetConnected = true
                    switchAudioOutput()
                } else
                    if (headsetPlugState != null && headsetPlugState == STATE_HEADSET_UNPLUGGED) {
                        isWiredHeadsetConnected = false
                        switchAudioOutput()
                    }
            }
        }
        // ACTION_HEADSET_PLUG is a sticky broadcast, so onReceive can run soon after registration
        // with the current plug state. The equality check keeps this from rerouting when nothing
        // changed.
        context.registerReceiver(wiredHeadsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
    }

    private fun unregisterWiredHeadsetBroadcastReceiver() {
        // unregisterReceiver throws if the receiver is not registered. The started guard in stop()
        // limits this call to once per start.
        context.unregisterReceiver(wiredHeadsetReceiver)
        wiredHeadsetReceiver = null
    }

    private fun registerBluetoothAdapterBroadcastReceiver() {
        bluetoothAdapterReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only STATE_OFF is handled here. When the adapter turns on, a headset connection
                // arrives through the headset receiver instead.
                val bluetoothState =
                    intent?.extras?.getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_OFF
                if (bluetoothState) {
                    isBluetoothHeadsetConnected = false
                    switchAudioOutput()
                }
            }
        }
        context.registerReceiver(bluetoothAdapterReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    private fun unregisterBluetoothAdapterBroadcastReceiver() {
        context.unregisterReceiver(bluetoothAdapterReceiver)
        bluetoothAdapterReceiver = null
    }

    private fun registerBluetoothHeadsetBroadcastReceiver() {
        bluetoothHeadsetReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only the connected and disconnected states change the flag. Connecting,
                // disconnecting and a missing extra leave it as it is.
                val bondState = intent?.extras?.getInt(BluetoothHeadset.EXTRA_STATE)
                if (bondState != null && bondState == BluetoothHeadset.STATE_CONNECTED) {
                    isBluetoothHeadsetConnected = true
                    switchAudioOutput()
                } else
                if (bondState != null && bondState == BluetoothHeadset.STATE_DISCONNECTED) {
                    isBluetoothHeadsetConnected = false
                    switchAudioOutput()
                }
            }
        }
        context.registerReceiver(bluetoothHeadsetReceiver, IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
    }

    private fun unregisterBluetoothHeadsetBroadcastReceiver() {
        context.unregisterReceiver(bluetoothHeadsetReceiver)
        bluetoothHeadsetReceiver = null
    }

    private fun registerBluetoothScoReceiver() {
        bluetoothScoReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // When the intent or its extras are missing, the value is -1, which the check
                // below skips.
                val scoState: Int = intent?.extras?.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE) ?: -1
                when {
                    scoState >= 0 -> {
                        when (scoState) {
                            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {}
                            AudioManager.SCO_AUDIO_STATE_CONNECTING -> {}
                            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {}
                        }
                    }
                }
            }
        }
        context.registerReceiver(bluetoothScoReceiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
    }

    private fun unregisterBluetoothScoReceiver() {
        context.unregisterReceiver(bluetoothScoReceiver)
        bluetoothScoReceiver = null
    }
}
