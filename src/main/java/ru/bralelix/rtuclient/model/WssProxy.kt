/*
 * Formats a proxy endpoint as text, empty when no server is given.
 */
package ru.bralelix.rtuclient.model

class WssProxy(val transport: String, val server: String, val port: Int) {

    /**
     * Fixed at construction; wss, gw, 8080 gives wss:gw:8080.
     */
    private val url = if (server.isEmpty()) "" else "$transport:$server:$port"

    override fun toString(): String {
        return url
    }

}
