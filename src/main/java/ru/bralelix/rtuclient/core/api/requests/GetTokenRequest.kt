/*
 * Serializes the credentials and a Get command on the User table under one commands root element.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class GetTokenRequest(login: String, password: String, domain: String) {

    @Element
    val authorize = RequestAuthData(login, password, domain)

    @Element
    val command = RequestCommand("Get", "User")
}
