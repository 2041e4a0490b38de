/*
 * Missed-call record; callDuration starts at 0 and only this class can change it.
 */
package ru.bralelix.rtuclient.model

data class RtuServerMissedCall(val callId: String, val number: String, val timestamp: Long, val guid: String) {
    var callDuration: Int = 0
        private set
}
