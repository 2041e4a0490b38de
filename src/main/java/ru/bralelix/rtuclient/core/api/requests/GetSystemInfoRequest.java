/*
 * Builds the commands request body that reads the SystemInfo table with a Get command. Login,
 * password and domain go into the authorize element, with no new password. The fields are final,
 * so different credentials need a new instance.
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
public final class GetSystemInfoRequest {

    @Element
    private final RequestAuthData authorize;

    @Element
    private final RequestCommand command;

    public GetSystemInfoRequest(@NotNull String login, @NotNull String password, @NotNull String domain) {
        authorize = new RequestAuthData(login, password, domain, null);
        command = new RequestCommand("Get", "SystemInfo", null);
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
