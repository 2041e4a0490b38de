/*
 * Immutable value holding an availability flag, an enabled flag and a guid string. Equality,
 * hashing and the text form all use the three fields.
 */
package app.model;

import runtime.Checks;

public final class DoNotDisturbSettings {
    private final boolean available;
    private final boolean enabled;
    private final String guid;

    public DoNotDisturbSettings(boolean available, boolean enabled, String guid) {
        // Only guid is null-checked; both flags accept any value.
        Checks.checkNotNullParameter(guid, "guid");
        this.available = available;
        this.enabled = enabled;
        this.guid = guid;
    }

    public final String getGuid() {
        return this.guid;
    }

    public final boolean isAvailable() {
        return this.available;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DoNotDisturbSettings)) {
            return false;
        }
        DoNotDisturbSettings other = (DoNotDisturbSettings) obj;
        if (this.available != other.available) {
            return false;
        }
        if (this.enabled != other.enabled) {
            return false;
        }
        return Checks.areEqual(this.guid, other.guid);
    }

    @Override
    public int hashCode() {
        // Booleans count as 1 or 0 and are folded as (available*31 + enabled)*31 + guid hash; e.g.
        // true, false and guid hash 5 give (31+0)*31+5 = 966.
        int result = this.available ? 1 : 0;
        int result2 = (result * 31) + (this.enabled ? 1 : 0);
        return (result2 * 31) + this.guid.hashCode();
    }

    @Override
    public String toString() {
        return "DoNotDisturbSettings(isAvailable=" + this.available + ", isEnabled=" + this.enabled + ", guid=" + this.guid + ")";
    }
}
