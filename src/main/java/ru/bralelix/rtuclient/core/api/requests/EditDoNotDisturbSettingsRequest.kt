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
    @Path("item")
    val command = object : RequestCommand("Edit", "AdditionalForwarding") {
        @Element
        var guid = guid
        @Element
        var enabled = enabled
    }
}
