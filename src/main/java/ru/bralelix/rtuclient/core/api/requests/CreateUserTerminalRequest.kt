/*
 * Extends BaseRequest, so authorize comes from the superclass. It adds a Create UserTerminal
 * command that registers this device with a description and a fixed Android client type.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class CreateUserTerminalRequest(
    login: String,
    password: String,
    domain: String,
    title: String,
    enabledReceivingCall: Boolean,
    deviceToken: String
) : BaseRequest(login, password, domain) {
    @Element
    val command = object : RequestCommand("Create", "UserTerminal") {
        @Element(name = "terminal_description")
        var title = title
        // This is a constant, and no constructor argument can change it.
        @Element(name = "rtu_client_type")
        var clientType = "Android"
        // Token and call flag are sent only when a device token is present
        @Element(name = "device_token", required = false)
        var deviceToken: String? = if (deviceToken.isNotEmpty()) deviceToken else null
        // This depends on the token, not on the flag: an empty token with true still gives null,
        // so the element is left out.
        @Element(name = "enabled_receiving_call", required = false)
        var enabledReceivingCall: Boolean? = if (deviceToken.isNotEmpty()) enabledReceivingCall else null
    }
}
