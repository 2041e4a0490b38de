/*
 * Reports the phone's cellular call state in two ways. isInGsmCall polls TelephonyManager
 * synchronously, while gsmStateEvents is a LiveData that listens for phone-state broadcasts only
 * while it has active observers. Each broadcast's EXTRA_STATE is mapped to a GsmState and posted
 * to observers.
 */
package ru.bralelix.rtuclient.data.providers.gsm_state

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager
import androidx.lifecycle.LiveData
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.extensions.getTAG

class AndroidGsmStateProvider(context: Context) : GsmStateProvider {

    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    override val gsmStateEvents = GsmStateLiveData(context)

    /**
     * Ringing and off-hook both count as being in a call; only idle does not.
     */
    override fun isInGsmCall() = telephonyManager.callState != TelephonyManager.CALL_STATE_IDLE

    class GsmStateLiveData(private val context: Context) : LiveData<GsmState>() {

        private var gsmStateReceiver: BroadcastReceiver? = null

        /**
         * Runs when the first observer becomes active and registers a new receiver each time;
         * onInactive undoes this, so the receiver lives only while someone observes.
         */
        override fun onActive() {
            gsmStateReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
                        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                        when (state) {
                            TelephonyManager.EXTRA_STATE_IDLE -> {
                                RtuLog.i(getTAG(), "GSM_CALL_STATE_IDLE")
                                // postValue hands the value to the main thread; if several arrive
                                // before it runs, observers may see only the latest.
                                postValue(GsmState.IDLE)
                            }
                            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                                RtuLog.i(getTAG(), "GSM_CALL_STATE_OFFHOOK")
                                postValue(GsmState.OFFHOOK)
                            }
                            else -> {
                                RtuLog.i(getTAG(), "GSM_CALL_STATE_RINGING")
                                postValue(GsmState.RINGING)
                            }
                        }
                    }
                }
            }
            val intentFilter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            context.registerReceiver(gsmStateReceiver, intentFilter)
        }

        override fun onInactive() {
            // The null check and reset mean unregisterReceiver runs at most once per registration.
            gsmStateReceiver?.let {
                context.unregisterReceiver(it)
                gsmStateReceiver = null
            }
        }
    }
}
