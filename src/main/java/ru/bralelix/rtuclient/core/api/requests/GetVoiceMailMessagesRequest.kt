/*
 * Builds a commands document that asks for the VoiceMailMessageList table via Get, using the given
 * login, password and domain.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "commands")
class GetVoiceMailMessagesRequest(login: String, password: String, domain: String) {

    @Element
    val authorize = RequestAuthData(login, password, domain)

    @Element
    val command = RequestCommand("Get", "VoiceMailMessageList")
}
