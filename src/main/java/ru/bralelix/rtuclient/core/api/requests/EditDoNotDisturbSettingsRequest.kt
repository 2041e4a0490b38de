/*
 * Sends an Edit AdditionalForwarding command that turns one entry, picked by guid, on or off.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root

@Root(name = "commands")
class EditDoNotDisturbSettingsRequest (
    login: String,
    password: String,
    domain: String,
    guid: String,
    enabled: Boolean
) : BaseRequest(login, password, domain) {
    @Element
    val command = object : RequestCommand("Edit", "AdditionalForwarding") {
        // Both fields share @Path("item"), so guid and enabled are nested together in an item
        // element inside the command.
        @Element
        @Path("item")
        var guid = guid
        @Element
        @Path("item")
        var enabled = enabled
    }
}
