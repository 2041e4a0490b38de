/*
 * Account made of an id, a served-user string, a list of UserService entries and a SystemInfo.
 * Every query scans the service list from the start. findService matches by number,
 * getVoiceMailBoxAccessNumber takes the first voice-mail-box-access entry, and each has* method
 * reports whether any entry has one given type. hashCode uses the list's own hashCode, which for a
 * standard List depends on element order.
 */
package app.model;

import java.util.Iterator;
import java.util.List;

import runtime.Checks;

public final class RtuAccount {
    private final String id;
    private final String pServedUser;
    private final List services;
    private SystemInfo systemInfo;

    public RtuAccount(String id, String pServedUser, List services, SystemInfo systemInfo) {
        Checks.checkNotNullParameter(id, "id");
        Checks.checkNotNullParameter(pServedUser, "pServedUser");
        // All four constructor arguments must be non-null; the services list itself may be empty.
        Checks.checkNotNullParameter(services, "services");
        Checks.checkNotNullParameter(systemInfo, "systemInfo");
        this.id = id;
        this.pServedUser = pServedUser;
        this.services = services;
        this.systemInfo = systemInfo;
    }

    /**
     * Returns the first service whose number equals the argument, or null when none matches or the
     * list is empty. Each element is cast to UserService, so the list must hold only that type.
     */
    public final UserService findService(String number) {
        Checks.checkNotNullParameter(number, "number");
        Iterator it = this.services.iterator();
        do {
            if (!it.hasNext()) {
                return null;
            }
            UserService next = (UserService) it.next();
            if (Checks.areEqual(next.getNumber(), number)) {
                return next;
            }
        } while (true);
    }

    public final String getId() {
        return this.id;
    }

    public final String getPServedUser() {
        return this.pServedUser;
    }

    public final SystemInfo getSystemInfo() {
        return this.systemInfo;
    }

    /**
     * Only the first VOICE_MAIL_BOX_ACCESS service counts, and the result is never null: "" is
     * returned when no such service exists or when its number is null.
     */
    public final String getVoiceMailBoxAccessNumber() {
        UserService service;
        String voiceMailBoxAccessNumber;
        Iterator<UserService> it = this.services.iterator();
        do {
            if (!it.hasNext()) {
                service = null;
                break;
            }
            service = it.next();
            if (service.getType() == UserService.ServiceType.VOICE_MAIL_BOX_ACCESS) {
                break;
            }
        } while (true);
        // Example: services [CALL_FORWARD "100", VOICE_MAIL_BOX_ACCESS "555"] skip the first,
        // break on the second and return "555"; an empty list leaves service null and returns "".
        return (service == null || (voiceMailBoxAccessNumber = service.getNumber()) == null) ? "" : voiceMailBoxAccessNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RtuAccount)) {
            return false;
        }
        RtuAccount other = (RtuAccount) obj;
        if (!Checks.areEqual(this.id, other.id)) {
            return false;
        }
        if (!Checks.areEqual(this.pServedUser, other.pServedUser)) {
            return false;
        }
        if (!Checks.areEqual(this.services, other.services)) {
            return false;
        }
        return Checks.areEqual(this.systemInfo, other.systemInfo);
    }

    /**
     * Returns true at the first CALL_FORWARD entry; an empty list gives false.
     */
    public final boolean hasCallForward() {
        for (Object element : this.services) {
            if (((UserService) element).getType() == UserService.ServiceType.CALL_FORWARD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasCallForward, for DO_NOT_DISTURB.
     */
    public final boolean hasDoNotDisturb() {
        for (Object element : this.services) {
            if (((UserService) element).getType() == UserService.ServiceType.DO_NOT_DISTURB) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan, for INSTANT_MESSAGING.
     */
    public final boolean hasInstantMessaging() {
        for (Object element : this.services) {
            if (((UserService) element).getType() == UserService.ServiceType.INSTANT_MESSAGING) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds id, pServedUser, the list hash and the SystemInfo hash with factor 31, so two
        // accounts with the same services in a different order usually hash differently.
        return (((((this.id.hashCode() * 31) + this.pServedUser.hashCode()) * 31) + this.services.hashCode()) * 31) + this.systemInfo.hashCode();
    }

    /**
     * Same scan, for VOICE_MAIL_FORWARDING.
     */
    public final boolean hasVoiceMailForwarding() {
        for (Object element : this.services) {
            if (((UserService) element).getType() == UserService.ServiceType.VOICE_MAIL_FORWARDING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as the loop in getVoiceMailBoxAccessNumber, but without reading the number.
     */
    public final boolean hasVoiceMailBoxAccess() {
        for (Object element : this.services) {
            if (((UserService) element).getType() == UserService.ServiceType.VOICE_MAIL_BOX_ACCESS) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "RtuAccount(id=" + this.id + ", pServedUser=" + this.pServedUser + ", services=" + this.services + ", systemInfo=" + this.systemInfo + ")";
    }
}
