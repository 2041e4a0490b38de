/*
 * Builds a commands request body whose authorize element holds login, password and domain, and
 * whose command is a Get on the User table with no version attribute. Both parts are set once in
 * the constructor and are final.
 */
package ru.bralelix.rtuclient.core.api.requests;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "commands")
@Keep
public final class GetTokenRequest {

    @Element
    private final RequestAuthData authorize;

    @Element
    private final RequestCommand command;

    public GetTokenRequest(@NotNull String login, @NotNull String password, @NotNull String domain) {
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
