/*
 * Passes the credentials to BaseRequest and itself adds only the Get command on the UserTerminal
 * table.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class GetUserTerminalRequest(login: String, password: String, domain: String) :
    BaseRequest(login, password, domain) {

    @Element
    val command = RequestCommand("Get", "UserTerminal")
}
