/*
 * Wraps login, password and domain with a Get command for the User table under one commands
 * element.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class GetUserRequest(login: String, password: String, domain: String) {
    @Element
    val authorize = RequestAuthData(login, password, domain)

    @Element
    val command = RequestCommand("Get", "User")
}
