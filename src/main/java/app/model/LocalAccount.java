/*
 * Immutable record of a login, its AuthNode, a logged-in flag and a web-access string. copy builds
 * a new instance from four explicit values. copyDefault uses a mask to keep chosen fields from an
 * existing account and then calls copy. Equality and hashing cover all four fields and use the
 * nested AuthNode's own equals and hashCode.
 */
package app.model;

import runtime.Checks;

public final class LocalAccount {
    private final AuthNode authNode;
    private final boolean isLoggedIn;
    private final String login;
    private final String webAccess;

    public LocalAccount(String login, AuthNode authNode, boolean isLoggedIn, String webAccess) {
        Checks.checkNotNullParameter(login, "login");
        Checks.checkNotNullParameter(authNode, "authNode");
        Checks.checkNotNullParameter(webAccess, "webAccess");
        this.login = login;
        this.authNode = authNode;
        this.isLoggedIn = isLoggedIn;
        this.webAccess = webAccess;
    }

    // Fields whose bit is set in the mask are taken from the source account
    public static LocalAccount copyDefault(LocalAccount localAccount, String login, AuthNode authNode, boolean isLoggedIn, String webAccess, int mask, Object marker) {
        // Value 1 keeps login, 2 authNode, 4 isLoggedIn and 8 webAccess; e.g. mask 13 (1+4+8)
        // keeps login, isLoggedIn and webAccess from the source, so only the passed authNode is
        // used. marker is ignored.
        if ((mask & 1) != 0) {
            login = localAccount.login;
        }
        if ((mask & 2) != 0) {
            authNode = localAccount.authNode;
        }
        if ((mask & 4) != 0) {
            isLoggedIn = localAccount.isLoggedIn;
        }
        if ((mask & 8) != 0) {
            webAccess = localAccount.webAccess;
        }
        // Delegating to copy applies the same null checks to whatever values remain after the
        // mask; the source account is not modified.
        return localAccount.copy(login, authNode, isLoggedIn, webAccess);
    }

    public final LocalAccount copy(String login, AuthNode authNode, boolean isLoggedIn, String webAccess) {
        Checks.checkNotNullParameter(login, "login");
        Checks.checkNotNullParameter(authNode, "authNode");
        Checks.checkNotNullParameter(webAccess, "webAccess");
        // Always returns a new object, even when every value equals this one.
        return new LocalAccount(login, authNode, isLoggedIn, webAccess);
    }

    public final AuthNode getAuthNode() {
        return this.authNode;
    }

    public final String getLogin() {
        return this.login;
    }

    public final String getWebAccess() {
        return this.webAccess;
    }

    public final boolean isLoggedIn() {
        return this.isLoggedIn;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocalAccount)) {
            return false;
        }
        LocalAccount other = (LocalAccount) obj;
        if (!Checks.areEqual(this.login, other.login)) {
            return false;
        }
        if (!Checks.areEqual(this.authNode, other.authNode)) {
            return false;
        }
        if (this.isLoggedIn != other.isLoggedIn) {
            return false;
        }
        return Checks.areEqual(this.webAccess, other.webAccess);
    }

    @Override
    public int hashCode() {
        // Folds fields in declaration order, login, authNode, isLoggedIn (1 or 0), then webAccess,
        // each step multiplied by 31, so a change in any field changes the hash input.
        int result = ((this.login.hashCode() * 31) + this.authNode.hashCode()) * 31;
        return ((result + (this.isLoggedIn ? 1 : 0)) * 31) + this.webAccess.hashCode();
    }

    @Override
    public String toString() {
        return "LocalAccount(login=" + this.login + ", authNode=" + this.authNode + ", isLoggedIn=" + this.isLoggedIn + ", webAccess=" + this.webAccess + ")";
    }
}
