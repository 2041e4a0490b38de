/*
 * Serializes the credentials and an Edit GroupContact command. The command carries the target
 * group's guid and its replacement name, which is written under a name element.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class EditContactsGroupRequest(
        login: String,
        password: String,
        domain: String,
        guid: String,
        groupName: String
) {
    @Element
    val authorize = RequestAuthData(login, password, domain)

    @Element
    val command = object : RequestCommand("Edit", "GroupContact") {
        @Element
        var guid = guid
        @Element(name = "name")
        var groupName = groupName
    }
}
