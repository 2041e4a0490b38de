/*
 * Adds a Delete UserTerminal command to BaseRequest's authorize element. The command's terminal_id
 * element names the terminal to remove.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class DeleteUserTerminalRequest(
    login: String,
    password: String,
    domain: String,
    id: String
) : BaseRequest(login, password, domain) {
    @Element
    val command = object : RequestCommand("Delete", "UserTerminal") {
        @Element(name = "terminal_id")
        var id = id
    }
}
