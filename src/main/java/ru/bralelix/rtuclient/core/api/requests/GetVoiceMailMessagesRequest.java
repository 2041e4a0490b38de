/*
 * Builds a commands request body that asks for the VoiceMailMessageList table with a Get command.
 * Login, password and domain go into the authorize element, with no new password. Both parts are
 * final and set only in the constructor, so each set of credentials needs its own instance.
 */
package ru.bralelix.rtuclient.core.api.requests;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * @param login    имя учетной записи
 * @param password пароль от учетной записи
 */
@Root(name = "commands")
@Keep
public final class GetVoiceMailMessagesRequest {

    @Element
    private final RequestAuthData authorize;

    @Element
    private final RequestCommand command;

    public GetVoiceMailMessagesRequest(@NotNull String login, @NotNull String password, @NotNull String domain) {
        authorize = new RequestAuthData(login, password, domain, null);
        command = new RequestCommand("Get", "VoiceMailMessageList", null);
    }

    @NotNull
    public final RequestAuthData getAuthorize() {
        return authorize;
    }

    @NotNull
    public final RequestCommand getCommand() {
        return command;
    }
}
