/*
 * Converts a user-terminals API entity into RtuTerminals: a map from terminal id to
 * RtuTerminalInfo, plus the available terminal count. Each listed terminal's description is split
 * into a name and a device id, and its kind and client type strings are matched to enums. Only
 * terminals where both of these are known are kept. A null command or list yields an empty map and
 * a count of 0.
 */
package ru.bralelix.rtuclient.core.api.mapper

import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.entity.RtuUserTerminalApiEntity
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiParserException
import ru.bralelix.rtuclient.model.RtuTerminalInfo
import ru.bralelix.rtuclient.model.RtuTerminals

class RtuTerminalsMapper {

    fun map(entity: RtuUserTerminalApiEntity): RtuTerminals {
        // Keyed by terminal id, so a repeated id keeps the last entry in list order.
        val list = HashMap<String, RtuTerminalInfo>()
        val availableTerminalsCount = entity.command?.terminals?.availableTerminalsCount ?: 0

        entity.command?.terminals?.terminalsList?.forEach { rtuClientTerminal ->

            val terminalParts = rtuClientTerminal.terminalDescription.split("@")
            val index1 = 0
            val index2 = 1
            val deviceId: String
            val name: String

            // "Phone@ab12" gives name "Phone" and deviceId "ab12". "Phone@", "Phone" or "a@b@c"
            // keep the whole description as the name, with deviceId "".
            if (terminalParts.size == 2 && terminalParts[index2].isNotEmpty()) {
                name = terminalParts[index1]
                deviceId = terminalParts[index2]
            } else {
                name = rtuClientTerminal.terminalDescription
                deviceId = ""
            }

            // Matching is exact and case-sensitive, so "rtuclient" maps to UNKNOWN.
            val kind = when (rtuClientTerminal.terminalKind) {
                "RTUClient" -> RtuTerminalInfo.TerminalKind.RTU_CLIENT
                "LatentRTUClient" -> RtuTerminalInfo.TerminalKind.LATENT_RTU_CLIENT
                "GenericSIPTerminal" -> RtuTerminalInfo.TerminalKind.GENERIC_SIP_TERMINAL
                else -> RtuTerminalInfo.TerminalKind.UNKNOWN
            }

            val platform = when (rtuClientTerminal.rtuClientType) {
                "Android" -> RtuTerminalInfo.ClientType.ANDROID
                "iOS" -> RtuTerminalInfo.ClientType.IOS
                else -> RtuTerminalInfo.ClientType.UNKNOWN
            }
            // Terminals with an unrecognized kind or client type, e.g. a "Desktop" client, are
            // dropped silently rather than treated as errors.
            if (kind != RtuTerminalInfo.TerminalKind.UNKNOWN && platform != RtuTerminalInfo.ClientType.UNKNOWN) {

                val audioCodecs = rtuClientTerminal.codecs.audio.map { audioCodec ->
                    RtuTerminalInfo.Codec(
                        audioCodec,
                        RtuTerminalInfo.Codec.Type.AUDIO
                    )
                }
                val videoCodecs = rtuClientTerminal.codecs.video.map { videoCodec ->
                    RtuTerminalInfo.Codec(
                        videoCodec,
                        RtuTerminalInfo.Codec.Type.VIDEO
                    )
                }
                // A missing device token becomes an empty string.
                val devToken = rtuClientTerminal.deviceToken ?: ""

                val terminal = RtuTerminalInfo(
                    rtuClientTerminal.terminalId,
                    rtuClientTerminal.login,
                    rtuClientTerminal.password,
                    deviceId,
                    devToken,
                    name,
                    kind,
                    platform,
                    audioCodecs,
                    videoCodecs
                )
                // A kept terminal with an empty id, login or password aborts the whole mapping
                // with RtuApiParserException instead of being skipped, so no partial result is
                // returned.
                if (
                    terminal.id.isNotEmpty()
                    && terminal.user.isNotEmpty()
                    && terminal.password.isNotEmpty()
                    && terminal.kind != RtuTerminalInfo.TerminalKind.UNKNOWN
                ) {
                    list[terminal.id] = terminal
                } else {
                    RtuLog.e("Wrong terminal params have been received or parsing error has occurred")
                    throw RtuApiParserException(
                        "Wrong terminal params have been received or parsing error has occurred",
                        terminal.toString()
                    )
                }
            }
        }
        return RtuTerminals(list, availableTerminalsCount)
    }
}
