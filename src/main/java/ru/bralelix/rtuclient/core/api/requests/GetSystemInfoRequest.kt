/*
 * Builds a Simple XML commands document that pairs login, password and domain with a Get command
 * on SystemInfo.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class GetSystemInfoRequest(login: String, password: String, domain: String) {
    @Element
    val authorize = RequestAuthData(login, password, domain)

    @Element
    val command = RequestCommand("Get", "SystemInfo")
}
