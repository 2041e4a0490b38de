/*
 * Builds a commands request body for a Get on the VCard table for one guid. Credentials go into
 * authorize without a new password. The command field is declared as RequestCommand but holds a
 * VCardCommand, which adds the guid.
 */
package ru.bralelix.rtuclient.core.api.requests;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "commands")
@Keep
public final class GetVCardRequest {

    @Element
    private final RequestAuthData authorize;

    @Element
    private final RequestCommand command;

    public GetVCardRequest(@NotNull String login, @NotNull String password, @NotNull String domain, @NotNull String guid) {
        authorize = new RequestAuthData(login, password, domain, null);
        command = new VCardCommand(guid);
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
