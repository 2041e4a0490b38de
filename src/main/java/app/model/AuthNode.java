/*
 * Immutable value that holds a server address, a domain and a manual-domain flag, with equality,
 * hashing and text form over all three fields. The five-argument constructor fills in a default:
 * when the mask has value 4 set, the flag is forced to true.
 */
package app.model;

import runtime.Checks;
import runtime.SyntheticMarker;

public final class AuthNode {
    private final String domain;
    private final boolean isManualDomainEnabled;
    private final String server;

    public AuthNode(String server, String domain, boolean isManualDomainEnabled) {
        // A null server or domain is rejected here, before any field is set.
        Checks.checkNotNullParameter(server, "server");
        Checks.checkNotNullParameter(domain, "domain");
        this.server = server;
        this.domain = domain;
        this.isManualDomainEnabled = isManualDomainEnabled;
    }

    public final String getDomain() {
        return this.domain;
    }

    public final String getServer() {
        return this.server;
    }

    public final boolean isManualDomainEnabled() {
        return this.isManualDomainEnabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthNode)) {
            return false;
        }
        AuthNode other = (AuthNode) obj;
        if (!Checks.areEqual(this.server, other.server)) {
            return false;
        }
        if (!Checks.areEqual(this.domain, other.domain)) {
            return false;
        }
        return this.isManualDomainEnabled == other.isManualDomainEnabled;
    }

    @Override
    public int hashCode() {
        // Computes (server hash * 31 + domain hash) * 31 plus 1 for true or 0 for false; e.g.
        // hashes 2 and 3 with true give (2*31+3)*31+1 = 2016.
        int result = ((this.server.hashCode() * 31) + this.domain.hashCode()) * 31;
        return result + (this.isManualDomainEnabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return "AuthNode(server=" + this.server + ", domain=" + this.domain + ", isManualDomainEnabled=" + this.isManualDomainEnabled + ")";
    }

    // Bit 4 of the mask selects the default (true) for isManualDomainEnabled
    public AuthNode(String server, String domain, boolean isManualDomainEnabled, int mask, SyntheticMarker marker) {
        // Example: mask 4 with false yields true; mask 0 keeps the given flag; other mask bits
        // have no effect and marker is not used.
        this(server, domain, (mask & 4) != 0 ? true : isManualDomainEnabled);
    }
}
