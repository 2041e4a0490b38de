/*
 * Builds a Get request on the Token table whose auth data takes only the domain from the caller.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class RefreshTokenRequest(domain: String) {

    @Element
    var authorize = RequestAuthData("", "", domain)

    @Element
    var command = RequestCommand("Get", "Token")
}
