/*
 * Serializes a Get on the User table whose auth block also carries newPassword, written as the
 * new_password element.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class GetUserWithNewPasswordRequest(
    login: String,
    password: String,
    domain: String,
    newPassword: String
) {
    @Element
    val authorize = RequestAuthData(login, password, domain, newPassword)

    @Element
    val command = RequestCommand("Get", "User")
}
