/*
 * Describes one terminal: its credentials, device identity, kind, client platform and audio and
 * video codec lists. Video counts as enabled whenever any video codec is listed, and toString
 * masks the password and device token.
 */
package ru.bralelix.rtuclient.model

class RtuTerminalInfo(
    val id: String,
    val user: String,
    val password: String,
    val deviceId: String,
    val deviceToken: String,
    val description: String,
    val kind: TerminalKind,
    val clientType: ClientType,
    val audioCodecs: List<Codec>,
    val videoCodecs: List<Codec>
) {
    /**
     * True for any non-empty videoCodecs list, whatever each codec's Type says.
     */
    val isVideoEnabled: Boolean
        get() = videoCodecs.isNotEmpty()

    enum class TerminalKind {
        UNKNOWN,
        LATENT_RTU_CLIENT,
        RTU_CLIENT,
        GENERIC_SIP_TERMINAL
    }

    enum class ClientType {
        UNKNOWN,
        ANDROID,
        IOS
    }

    data class Codec(val name: String, val type: Type) {
        enum class Type {
            AUDIO,
            VIDEO,
            UNKNOWN
        }
    }

    override fun toString(): String {
        return "{ id = $id, username = $user, password = ***, desc = $description, " +
                "kind = $kind, clientType = $clientType, deviceId = $deviceId, deviceToken: *** }"
    }

}
