/*
 * Gives each subclass the commands root's authorize element, built from the login, password and
 * domain the subclass passes.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
abstract class BaseRequest(
    login: String,
    password: String,
    domain: String
) {
    @Element
    val authorize = RequestAuthData(login, password, domain)
}
