/*
 * Serializes the credentials and a Delete GroupContact command that names the group by guid.
 * Unlike BaseRequest subclasses, it declares its own authorize element.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class DeleteContactsGroupRequest(
        login: String,
        password: String,
        domain: String,
        guid: String
) {
    @Element
    val authorize = RequestAuthData(login, password, domain)

    @Element
    val command = object : RequestCommand("Delete", "GroupContact") {
        @Element
        var guid = guid
    }
}
