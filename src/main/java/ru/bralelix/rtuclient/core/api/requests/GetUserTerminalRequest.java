/*
 * Builds a commands request body for a Get on the UserTerminal table. The credentials and domain
 * are handed to the AuthRequest constructor, and this class adds only the command element.
 */
package ru.bralelix.rtuclient.core.api.requests;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import auth.AuthRequest;

@Root(name = "commands")
@Keep
public final class GetUserTerminalRequest extends AuthRequest {

    @Element
    private final RequestCommand command;

    public GetUserTerminalRequest(@NotNull String login, @NotNull String password, @NotNull String domain) {
        super(login, password, domain);
        command = new RequestCommand("Get", "UserTerminal", null);
    }

    @NotNull
    public final RequestCommand getCommand() {
        return command;
    }
}
