/*
 * Extends BaseRequest with an Edit UserTerminal command. It updates the terminal named by
 * terminal_id with a new description and, optionally, a push token and call flag. Unlike the
 * create request, it sends no client type.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class EditUserTerminalRequest(
    login: String,
    password: String,
    domain: String,
    id: String,
    title: String,
    enabledReceivingCall: Boolean,
    deviceToken: String
) : BaseRequest(login, password, domain) {
    @Element
    val command = object : RequestCommand("Edit", "UserTerminal") {
        @Element(name = "terminal_id")
        var id = id
        @Element(name = "terminal_description")
        var title = title
        // Token and call flag are sent only when a device token is present
        @Element(name = "device_token", required = false)
        var deviceToken: String? = if (deviceToken.isNotEmpty()) deviceToken else null
        // This is null whenever the token is empty, whatever the flag, so the element is then
        // omitted.
        @Element(name = "enabled_receiving_call", required = false)
        var enabledReceivingCall: Boolean? = if (deviceToken.isNotEmpty()) enabledReceivingCall else null
    }
}
