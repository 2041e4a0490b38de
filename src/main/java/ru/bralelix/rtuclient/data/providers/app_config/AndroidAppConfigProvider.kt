/*
 * Supplies client configuration from Android resources. The registration switch, registration link
 * and video flag are read once at construction. The codec list is read again on every check, and
 * the default auth node comes from AuthConfig on each access.
 */
package ru.bralelix.rtuclient.data.providers.app_config

import android.content.Context
import org.bralelix.webrtc.sip.PayloadType
import ru.bralelix.rtuclient.core.R
import ru.bralelix.rtuclient.model.AuthConfig
import ru.bralelix.rtuclient.model.AuthNode

class AndroidAppConfigProvider(private val context: Context) : AppConfigProvider {

    override val useRegistration: Boolean =
        context.resources.getBoolean(R.bool.use_registration)
    override val registrationLink: String =
        context.resources.getString(R.string.registration_link)
    override val defaultAuthNode: AuthNode
        get() = AuthConfig.getAuthNode()

    override fun isCodecEnabledByDefault(payload: PayloadType): Boolean {
        val enabledCodecs = context.resources.getStringArray(R.array.enabled_codecs)
        // The codec matches only if its mime string equals an array entry exactly.
        return payload.mime in enabledCodecs
    }

    override val isVideoEnabledInConfig: Boolean =
        context.resources.getBoolean(R.bool.video_enabled)
}
