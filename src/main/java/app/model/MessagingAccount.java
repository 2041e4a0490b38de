/*
 * Immutable connection record made of a username, a terminal id, a password, a server address and
 * a port. Equality compares all five fields and hashing combines all five. Only the three string
 * fields are null-checked; the two ints accept any value, including zero or negative numbers.
 */
package app.model;

import runtime.Checks;

public final class MessagingAccount {
    private final String password;
    private final String serverAddress;
    private final int serverPort;
    private final int terminalId;
    private final String username;

    /**
     * The parameter order (username, terminalId, password, serverAddress, serverPort) differs from
     * the field declaration order, so callers must pass arguments positionally as listed here.
     */
    public MessagingAccount(String username, int terminalId, String password, String serverAddress, int serverPort) {
        Checks.checkNotNullParameter(username, "username");
        Checks.checkNotNullParameter(password, "password");
        Checks.checkNotNullParameter(serverAddress, "serverAddress");
        this.username = username;
        this.terminalId = terminalId;
        this.password = password;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getServerAddress() {
        return this.serverAddress;
    }

    public final int getServerPort() {
        return this.serverPort;
    }

    public final int getTerminalId() {
        return this.terminalId;
    }

    public final String getUsername() {
        return this.username;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MessagingAccount)) {
            return false;
        }
        MessagingAccount other = (MessagingAccount) obj;
        if (!Checks.areEqual(this.username, other.username)) {
            return false;
        }
        // The cheap int comparison runs between the string checks; the order does not change the
        // result, only how soon a mismatch returns.
        if (this.terminalId != other.terminalId) {
            return false;
        }
        if (!Checks.areEqual(this.password, other.password)) {
            return false;
        }
        if (!Checks.areEqual(this.serverAddress, other.serverAddress)) {
            return false;
        }
        return this.serverPort == other.serverPort;
    }

    @Override
    public int hashCode() {
        // Folds username, terminalId, password, serverAddress and serverPort in that order with
        // factor 31; the ints are added as-is, and int arithmetic wraps on overflow, which is
        // harmless for a hash.
        int result = ((this.username.hashCode() * 31) + this.terminalId) * 31;
        return ((((result + this.password.hashCode()) * 31) + this.serverAddress.hashCode()) * 31) + this.serverPort;
    }

    @Override
    public String toString() {
        return "MessagingAccount(username=" + this.username + ", terminalId=" + this.terminalId + ", password=" + this.password + ", serverAddress=" + this.serverAddress + ", serverPort=" + this.serverPort + ")";
    }
}
