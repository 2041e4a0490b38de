/*
 * Turns a system info API entity into an RtuSystemInfo by running five separate parsers over the
 * same entity.command. That command must be non-null, since each parser reads it with !!. Server
 * addresses arrive as "host:port" strings split on ':'. The IM server, WSS proxy and RTU version
 * are required and raise RtuApiParserException when unusable, while the awake and selector servers
 * may come back null. Arguments are evaluated left to right, so a version failure stops the other
 * parsers from running.
 */
package ru.bralelix.rtuclient.core.api.mapper

import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.entity.RtuSystemInfoApiEntity
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiParserException
import ru.bralelix.rtuclient.model.RtuSystemInfo
import ru.bralelix.rtuclient.model.RtuSystemInfo.RtuServer
import ru.bralelix.rtuclient.model.RtuSystemInfo.RtuVersion
import ru.bralelix.rtuclient.model.WssProxy

class RtuSystemInfoMapper {

    fun map(entity: RtuSystemInfoApiEntity): RtuSystemInfo {
        return RtuSystemInfo(
            parseRtuVersion(entity),
            parseAwakeServer(entity),
            parseSelectorServer(entity),
            parseImServer(entity),
            parseWssProxy(entity)
        )
    }

    private fun parseWssProxy(entity: RtuSystemInfoApiEntity): WssProxy {
        entity.command!!.activeSIPListenersInfo.forEach {
            val parts = it.split(":")
            val protocol = parts[0]
            // The protocol is matched in any case but stored as written, so "WSS:host" keeps "WSS"
            // in the result.
            if ("wss".equals(protocol, ignoreCase = true)
                || "ws".equals(protocol, ignoreCase = true)
            ) {
                try {
                    val port = when {
                        // Port 443 is used when there is no third part or it is empty. For
                        // example, "ws:host" and "ws:host:" both give 443.
                        parts.size > 2 && parts[2].isNotEmpty() -> parts[2].toInt()
                        else -> 443
                    }
                    val ip = parts[1]
                    return WssProxy(protocol, ip, port)
                } catch (e: NumberFormatException) {
                    RtuLog.e("Cannot parse WSS proxy", e)
                }
            }
        }
        throw RtuApiParserException(
            "Cannot parse WSS proxy",
            entity.command!!.activeSIPListenersInfo.toString()
        )
    }

    private fun parseAwakeServer(entity: RtuSystemInfoApiEntity): RtuServer? {
        val staticProxy = entity.command!!.awakeServerAddress
        if (staticProxy != null) {
            val proxyParts = staticProxy.split(":")
            if (proxyParts.size > 1) {
                try {
                    val ip = proxyParts[0]
                    val port = proxyParts[1].toInt()
                    return RtuServer(ip, port)
                } catch (e: NumberFormatException) {
                    RtuLog.e("Cannot parse awake server", e)
                    throw RtuApiParserException("Cannot parse awake server", staticProxy)
                }
            }
        }
        return null
    }

    /**
     * Uses the same "host:port" split as the awake server, but every failure, including a bad
     * port, yields null after logging, so this field never stops the mapping.
     */
    private fun parseSelectorServer(entity: RtuSystemInfoApiEntity): RtuServer? {
        val proxy = entity.command!!.selectorServerAddress
        if (proxy != null) {
            val proxyParts = proxy.split(":")
            if (proxyParts.size > 1) {
                try {
                    val ip = proxyParts[0]
                    val port = proxyParts[1].toInt()
                    return RtuServer(ip, port)
                } catch (e: NumberFormatException) {
                    RtuLog.e("Cannot parse Selector server", e)
                }
            }
        }
        return null
    }

    private fun parseImServer(entity: RtuSystemInfoApiEntity): RtuServer {
        val proxy = entity.command!!.imServer
        val proxyParts = proxy.split(":")
        if (proxyParts.size > 1) {
            try {
                val ip = proxyParts[0]
                val port = proxyParts[1].toInt()
                return RtuServer(ip, port)
            } catch (e: NumberFormatException) {
                RtuLog.e("Cannot parse IM server", e)
            }
        }
        throw RtuApiParserException("Cannot parse IM server", entity.command!!.imServer)
    }

    /**
     * Picks the first versionsInfoList entry whose component is exactly "Product" and whose
     * version is non-empty. The split keeps at most three parts and drops any '-' suffix from the
     * third, so "5.2.17-rc1" gives major 5, minor 2, build 17, and "5.2" gives build 0.
     */
    private fun parseRtuVersion(entity: RtuSystemInfoApiEntity): RtuVersion {
        val productVersion = entity.command!!.versionsInfoList.firstOrNull {
            VALUE_VERSION_INFO_COMPONENT_PRODUCT == it.component && it.version.isNotEmpty()
        }
        // No matching entry leaves productVersion null, which falls through to the throw below
        // with the whole list as context.
        if (productVersion?.version != null) {
            try {
                val parts = productVersion.version.split(".", limit = 3)
                val versionMajor = parts[0].toInt()
                val versionMinor = parts[1].toInt()
                val versionBuild = if (parts.size > 2) {
                    parts[2].split("-")[0].toInt()
                } else {
                    0
                }
                // The constructor takes build first, then major and minor.
                return RtuVersion(versionBuild, versionMajor, versionMinor)
            } catch (e: NumberFormatException) {
                RtuLog.e("Cannot parse RTU version", e)
                throw RtuApiParserException("Cannot parse RTU version", productVersion.version)
            }
        }
        throw RtuApiParserException(
            "Cannot parse RTU version",
            entity.command!!.versionsInfoList.toString()
        )
    }

    companion object {
        /**
         * Compared with ==, so the component name must match in exact case.
         */
        private const val VALUE_VERSION_INFO_COMPONENT_PRODUCT = "Product"
    }
}
