package ru.bralelix.rtuclient.data.providers.network_state

import androidx.lifecycle.LiveData

interface NetworkStateProvider {
    /**
     * Emits one NetworkState per connectivity broadcast, and only while observed.
     */
    val networkStateEvents: LiveData<NetworkState>

    /**
     * Check if network is currently active and connected.
     *
     * @return `true` if network currently active and connected, otherwise `false`
     */
    fun isNetworkConnected(): Boolean

    /**
     * Log current network state.
     *
     * @param tag optional tag
     */
    fun logNetworkState(tag: String? = null)
}
