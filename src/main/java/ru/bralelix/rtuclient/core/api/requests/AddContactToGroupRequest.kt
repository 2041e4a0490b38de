/*
 * Builds a commands XML document for Simple XML. It holds an authorize element with the
 * credentials and a Create Contact command that names the group and the contact by guid.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class AddContactToGroupRequest(
        login: String,
        password: String,
        domain: String,
        groupGuid: String,
        contactGuid: String
) {
    @Element
    val authorize = RequestAuthData(login, password, domain)

    /**
     * The anonymous subclass adds group_guid and guid elements to the generic command.
     */
    @Element
    val command = object : RequestCommand("Create", "Contact") {
        @Element(name = "group_guid")
        var groupGuid = groupGuid
        @Element(name = "guid")
        var contactGuid = contactGuid
    }
}
