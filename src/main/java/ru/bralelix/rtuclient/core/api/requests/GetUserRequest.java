/*
 * Builds a commands request body for a Get on the User table, with login, password and domain in
 * the authorize element and no new password. For the same arguments it produces the same body as
 * GetTokenRequest.
 */
package ru.bralelix.rtuclient.core.api.requests;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "commands")
@Keep
public final class GetUserRequest {

    @Element
    private final RequestAuthData authorize;

    @Element
    private final RequestCommand command;

    public GetUserRequest(@NotNull String login, @NotNull String password, @NotNull String domain) {
        authorize = new RequestAuthData(login, password, domain, null);
        command = new RequestCommand("Get", "User", null);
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
