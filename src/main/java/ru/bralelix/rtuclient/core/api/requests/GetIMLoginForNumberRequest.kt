/*
 * Serializes the credentials and a Get IMLogin command whose number element carries the number to
 * look up.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class GetIMLoginForNumberRequest(
        login: String,
        password: String,
        domain: String,
        number: String
) {
    @Element
    val authorize = RequestAuthData(login, password, domain)

    @Element
    val command = object : RequestCommand("Get", "IMLogin") {
        @Element
        var number = number
    }
}
