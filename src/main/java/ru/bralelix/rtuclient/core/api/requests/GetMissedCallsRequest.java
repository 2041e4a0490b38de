/*
 * Builds the XML body of a commands request that asks for the MissedCall table with a Get command
 * and no version. The constructor packs login, password and domain into an authorize element with
 * no new password. Both elements are final once created.
 */
package ru.bralelix.rtuclient.core.api.requests;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "commands")
@Keep
public final class GetMissedCallsRequest {

    @Element
    private final RequestAuthData authorize;

    @Element
    private final RequestCommand command;

    public GetMissedCallsRequest(@NotNull String login, @NotNull String password, @NotNull String domain) {
        authorize = new RequestAuthData(login, password, domain, null);
        command = new RequestCommand("Get", "MissedCall", null);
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
