/*
 * Builds a commands request body for a Get on the User table that also carries a new password. The
 * constructor places the new password in the optional new_password child of the authorize element.
 * The other requests leave that child out by passing null.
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
public final class GetUserWithNewPasswordRequest {

    @Element
    private final RequestAuthData authorize;

    @Element
    private final RequestCommand command;

    public GetUserWithNewPasswordRequest(@NotNull String login, @NotNull String password, @NotNull String domain, @NotNull String newPassword) {
        authorize = new RequestAuthData(login, password, domain, newPassword);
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
