/*
 * Declares the configuration the client reads: the registration switch and link, the default auth
 * node, the video flag and a per-codec default check.
 */
package ru.bralelix.rtuclient.data.providers.app_config

import org.bralelix.webrtc.sip.PayloadType
import ru.bralelix.rtuclient.model.AuthNode

interface AppConfigProvider {

    val useRegistration: Boolean
    val registrationLink: String
    val defaultAuthNode: AuthNode
    val isVideoEnabledInConfig: Boolean
    fun isCodecEnabledByDefault(payload: PayloadType): Boolean
}
