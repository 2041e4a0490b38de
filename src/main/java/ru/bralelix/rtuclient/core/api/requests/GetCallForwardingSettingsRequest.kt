/*
 * Serializes the credentials and a bare Get AdditionalForwarding command. A plain RequestCommand
 * is enough because no extra elements are needed.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class GetCallForwardingSettingsRequest(
    login: String,
    password: String,
    domain: String
) {
    @Element
    val authorize = RequestAuthData(login, password, domain)
    @Element
    val command = RequestCommand("Get", "AdditionalForwarding")
}
