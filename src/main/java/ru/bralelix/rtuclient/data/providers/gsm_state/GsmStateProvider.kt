/*
 * Contract for observing cellular call state and for checking synchronously whether such a call is
 * active.
 */
package ru.bralelix.rtuclient.data.providers.gsm_state

import androidx.lifecycle.LiveData

interface GsmStateProvider {
    val gsmStateEvents: LiveData<GsmState>
    fun isInGsmCall(): Boolean
}
