/*
 * Asks for the contact list with a Get ContactList command that passes "2.0" as its third
 * argument. It adds a last_time element taken from the timestamp argument.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class GetContactsV2Request(
        login: String,
        password: String,
        domain: String,
        timestamp: Long
) {
    @Element
    val authorize = RequestAuthData(login, password, domain)

    @Element
    val command = object : RequestCommand("Get", "ContactList", "2.0") {
        @Element(name = "last_time")
        val timestamp = timestamp
    }
}
