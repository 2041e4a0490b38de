/*
 * Holds the authorize element used by the request bodies: login, password and domain as required
 * child elements, plus an optional new_password. All fields are final and set only by the single
 * constructor.
 */
package ru.bralelix.rtuclient.core.api.requests;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.simpleframework.xml.Element;

@Keep
public final class RequestAuthData {

    @Element
    @NotNull
    private final String login;

    @Element
    @NotNull
    private final String password;

    @Element
    @NotNull
    private final String domain;

    /**
     * Because required is false, the serializer skips this element when the value is null, which
     * is how the requests that pass null leave it out.
     */
    @Element(name = "new_password", required = false)
    @Nullable
    private final String newPassword;

    public RequestAuthData(@NotNull String login, @NotNull String password, @NotNull String domain, @Nullable String newPassword)
    {
        this.login = login;
        this.password = password;
        this.domain = domain;
        this.newPassword = newPassword;
    }

    @NotNull
    public final String getLogin() {
        return login;
    }
    @NotNull
    public final String getPassword() {
        return password;
    }
    @NotNull
    public final String getDomain() {
        return domain;
    }
    @Nullable
    public final String getNewPassword() {
        return newPassword;
    }
}
