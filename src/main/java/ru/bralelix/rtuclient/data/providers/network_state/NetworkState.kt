/*
 * Immutable pair of flags posted by NetworkStateLiveData on each connectivity broadcast.
 */
package ru.bralelix.rtuclient.data.providers.network_state

data class NetworkState(
        val isConnected: Boolean,
        val isNetworkChanged: Boolean)
