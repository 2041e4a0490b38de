/*
 * Serializes the credentials and a Create GroupContact command. The command's name element carries
 * the name for the new contacts group.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class CreateContactsGroupRequest(
        login: String,
        password: String,
        domain: String,
        groupName: String
) {
    @Element
    val authorize = RequestAuthData(login, password, domain)

    @Element
    val command = object : RequestCommand("Create", "GroupContact") {
        @Element(name = "name")
        var groupName = groupName
    }
}
