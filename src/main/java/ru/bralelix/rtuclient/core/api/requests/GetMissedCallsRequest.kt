/*
 * Serializes the credentials and a Get MissedCall command with no further elements, so only the
 * authorize data accompanies it.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class GetMissedCallsRequest(
        login: String,
        password: String,
        domain: String
) {
    @Element
    val authorize = RequestAuthData(login, password, domain)
    @Element
    val command = RequestCommand("Get", "MissedCall")
}
