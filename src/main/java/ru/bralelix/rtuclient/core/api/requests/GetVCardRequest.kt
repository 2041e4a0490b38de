/*
 * Requests a VCard by guid: an anonymous RequestCommand subclass adds a guid child element beneath
 * the Get command's attributes.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class GetVCardRequest(login: String, password: String, domain: String, guid: String) {
    @Element
    val authorize = RequestAuthData(login, password, domain)

    @Element
    val command = object : RequestCommand("Get", "VCard") {
        @Element
        var guid = guid
    }
}
