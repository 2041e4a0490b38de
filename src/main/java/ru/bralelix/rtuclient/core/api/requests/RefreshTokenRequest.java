/*
 * Builds a commands request body for a Get on the Token table where only the domain is supplied.
 * The constructor sets login and password to empty strings and passes no new password.
 */
package ru.bralelix.rtuclient.core.api.requests;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Обновление авторизацинного токена
 */
@Root(name = "commands")
@Keep
public final class RefreshTokenRequest{

    @Element
    private RequestAuthData authorize;

    @Element
    private RequestCommand command;

    public RefreshTokenRequest(@NotNull String domain) {
        this.authorize = new RequestAuthData("","", domain,null );
        this.command = new RequestCommand("Get", "Token", null);
    }

    @NotNull
    public final RequestAuthData getAuthorize() {
        return this.authorize;
    }

    /**
     * Unlike the other request classes, both elements have setters, so a caller can replace
     * authorize or command after construction.
     */
    public final void setAuthorize(@NotNull RequestAuthData p) {
        this.authorize = p;
    }

    @NotNull
    public final RequestCommand getCommand() {
        return this.command;
    }

    public final void setCommand(@NotNull RequestCommand p) {
        this.command = p;
    }
}
