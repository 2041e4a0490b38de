/*
 * Reports whether the device has a connected active network, logs that network's type, and turns
 * connectivity broadcasts into a LiveData stream of NetworkState values. One-shot checks and
 * logging query ConnectivityManager directly. The inner NetworkStateLiveData registers a broadcast
 * receiver only while it is observed. On each broadcast the receiver logs the state, compares the
 * active network with the one stored in currentNetworkInfo, overwrites that field, and posts the
 * result.
 */
package ru.bralelix.rtuclient.data.providers.network_state

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import androidx.lifecycle.LiveData
import java.net.NetworkInterface
import java.net.SocketException
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.extensions.TAG

class AndroidNetworkStateProvider(
        private val context: Context) : NetworkStateProvider
{
    // Created on first use and shared by the check, the logging and the receiver code.
    private val connectivityManager by lazy { context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager}
    override val networkStateEvents = NetworkStateLiveData()

    // Holds the last active network the receiver saw. Reading it here forces connectivityManager
    // during construction, so the first broadcast is compared against the network active at
    // creation.
    private var currentNetworkInfo : NetworkInfo? = connectivityManager.activeNetworkInfo

    override fun isNetworkConnected(): Boolean {
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo?.state == NetworkInfo.State.CONNECTED
    }

    override fun logNetworkState(tag: String?) {
        // A null tag falls back to TAG; the receiver's no-argument call relies on this.
        val logTag = tag ?: TAG
        RtuLog.i(logTag, "NetworkState:")

        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        if (activeNetworkInfo == null) {
            RtuLog.i(logTag, "NetworkState: active network not found")
            return
        }

        when (activeNetworkInfo.type) {
            ConnectivityManager.TYPE_MOBILE -> {
                RtuLog.i(logTag, "NetworkState: type: Mobile")
            }

            ConnectivityManager.TYPE_WIFI -> {
                // If the cast fails or there is no connection info, rssi is null and is logged as
                // "null".
                val wifiManager =
                        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                RtuLog.i(logTag, "NetworkState: type: WiFi")
                val rssi = wifiManager?.connectionInfo?.rssi
                RtuLog.i(logTag, "NetworkState: rssi: $rssi")
            }

            else -> {
                // Any other type is logged by its raw integer value.
                RtuLog.i(logTag, "NetworkState: type: other (${activeNetworkInfo.type})")
            }
        }
    }

    // LiveData calls onActive on gaining its first active observer and onInactive on losing its
    // last, so the receiver exists only while observed.
    inner class NetworkStateLiveData() : LiveData<NetworkState>() {
        private var mNetworkStateReceiver: BroadcastReceiver? = null

        override fun onActive() {
            mNetworkStateReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                        RtuLog.i("Received ACTION_NETWORK_STATE_CHANGED")
                        logNetworkState()
                        logIpAddress()

                        val networkInfo = connectivityManager.activeNetworkInfo
                        val isConnected = networkInfo?.state == NetworkInfo.State.CONNECTED
                        // This must run before currentNetworkInfo is overwritten, or both sides of
                        // the comparison would be the new network.
                        val networkChanged = isNetworkChanged(currentNetworkInfo, networkInfo)
                        currentNetworkInfo = networkInfo

                        RtuLog.i("ConnectionStatus", "connectivity changed to $networkInfo, isConnected = $isConnected, " +
                                "networkChanged = $networkChanged")
                        // postValue hands the value to the main thread; if several broadcasts post
                        // before it runs, observers see only the latest.
                        postValue(NetworkState(isConnected, networkChanged))
                    }
                }
            }
            context.registerReceiver(mNetworkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }

        override fun onInactive() {
            // The null check avoids unregistering a receiver that is not registered, which Android
            // rejects with an exception.
            if (mNetworkStateReceiver != null) {
                context.unregisterReceiver(mNetworkStateReceiver)
                mNetworkStateReceiver = null
            }
        }

        /**
         * Both null means no change and one null means a change. Otherwise a change of type or
         * connected flag counts: Wi-Fi connected to mobile connected gives true, Wi-Fi connected
         * to Wi-Fi connected gives false.
         */
        private fun isNetworkChanged(oldState: NetworkInfo?, newState: NetworkInfo?): Boolean {
            return when {
                oldState == null && newState == null -> false
                oldState == null || newState == null -> true
                else -> {
                    if (oldState.type != newState.type)
                        true
                    else
                        oldState.isConnected != newState.isConnected
                }
            }
        }

        /**
         * Logs every non-loopback address on every interface. A SocketException is logged and
         * swallowed, so the receiver still posts its state.
         */
        private fun logIpAddress() {
            RtuLog.d(TAG, "getting current IP address")
            try {
                val netInterfaces = NetworkInterface.getNetworkInterfaces()
                while (netInterfaces.hasMoreElements()) {
                    val inetAddresses = netInterfaces.nextElement().inetAddresses
                    while (inetAddresses.hasMoreElements()) {
                        val ipAddress = inetAddresses.nextElement()
                        if (!ipAddress.isLoopbackAddress) {
                            val ip = ipAddress.hostAddress
                            RtuLog.d("ipAddress: $ip")
                        }
                    }
                }
            } catch (ex: SocketException) {
                RtuLog.e("error: ", ex)
            }
        }
    }
}
