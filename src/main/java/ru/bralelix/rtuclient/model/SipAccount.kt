/*
 * Holds SIP credentials and a WebRTC-to-SIP gateway, deriving an account key and URI.
 */
package ru.bralelix.rtuclient.model

data class SipAccount(val sipId: String,
                      val sipLogin: String,
                      val sipPassword: String,
                      val sipDomain: String,
                      val webrtcToSipAddr: String,
                      val webrtcToSipPort: Int,
                      val webrtcToSipTransport: String) {
    /**
     * Equal to sipId itself, with no hashing.
     */
    val accountHash = sipId
    /**
     * Built once at construction; sipId 100, address gw, port 443 gives wss:100@gw:443.
     */
    val uri = "wss:$sipId@$webrtcToSipAddr:$webrtcToSipPort"
}
