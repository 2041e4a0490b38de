/*
 * Part of the RTU server stand-in (stubs/rtu-server): the operator's RTU server cannot be had here,
 * so this small HTTPS server answers the app's RTU requests from its own in-memory state.
 * This file: the in-memory state (users, terminals, contacts, forwarding rules, missed calls,
 * voicemail, system info, IM logins) and its loading from the seed file (seed.xml).
 */
package rtustub;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class RtuState {

    static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    static final class Service {
        final String command;
        final String number;

        Service(String command, String number) {
            this.command = command;
            this.number = number;
        }
    }

    static final class Terminal {
        String id;
        String login;
        String password;
        String clientType;
        String description;
        String kind;
        String deviceToken;
        boolean enabledReceivingCall;
        final List<String> audio = new ArrayList<>();
        final List<String> video = new ArrayList<>();
    }

    static final class Group {
        String guid;
        String name;
        String type;
        /** Contacts created without a group land in the default group. */
        boolean isDefault;
    }

    static final class Contact {
        String guid;
        String name;
        String number;
        String email;
        String vcard;
        long changeTime;
        final Set<String> groups = new LinkedHashSet<>();
    }

    static final class Schedule {
        boolean timeEnabled;
        String timeFrom = "";
        String timeTo = "";
        boolean daysEnabled;
        final Map<String, String> days = new LinkedHashMap<>();

        Schedule() {
            for (String d : DAYS) {
                days.put(d, "");
            }
        }
    }

    static final class Forwarding {
        String guid;
        String service;
        String source = "";
        String forward = "";
        String state = "Unconditional";
        int priority;
        boolean enabled;
        int isDefault;
        Integer timeout;
        Schedule schedule;
    }

    static final class MissedCall {
        String guid;
        String callId;
        String number;
        /** yyyy-MM-dd HH:mm:ss */
        String date;
    }

    static final class Voicemail {
        String guid;
        String sender;
        /** yyyy.MM.dd HH:mm:ss */
        String date;
        int duration;
        String folder;
    }

    static final class User {
        String login;
        String password;
        /** null: any domain is accepted. */
        String domain;
        String id;
        String servedUser;
        boolean passwordExpired;
        int availableTerminals;
        final List<String> oldPasswords = new ArrayList<>();
        final List<Service> services = new ArrayList<>();
        final Map<String, Terminal> terminals = new LinkedHashMap<>();
        final Map<String, Group> groups = new LinkedHashMap<>();
        final Map<String, Contact> contacts = new LinkedHashMap<>();
        final Map<String, Forwarding> forwardings = new LinkedHashMap<>();
        final Map<String, MissedCall> missedCalls = new LinkedHashMap<>();
        final Map<String, Voicemail> voicemails = new LinkedHashMap<>();

        Group defaultGroup() {
            for (Group g : groups.values()) {
                if (g.isDefault) {
                    return g;
                }
            }
            return null;
        }

        /** The client names the favourites group by its name ("Favorite"), so a guid may also be a name. */
        Group findGroup(String guidOrName) {
            if (guidOrName == null) {
                return null;
            }
            Group g = groups.get(guidOrName);
            if (g != null) {
                return g;
            }
            for (Group x : groups.values()) {
                if (x.name.equals(guidOrName)) {
                    return x;
                }
            }
            return null;
        }
    }

    // System info
    final List<String[]> versions = new ArrayList<>();
    String imServer;
    final List<String> sipListeners = new ArrayList<>();
    String awakeServer;
    String selectorServer;

    final Map<String, User> users = new LinkedHashMap<>();
    /** number -> IM login, e.g. "1002" -> "<sip:1002@127.0.0.1>" */
    final Map<String, String> imLogins = new LinkedHashMap<>();

    private final AtomicLong nextId = new AtomicLong(1000);
    private long nextTerminalId = 100;

    String newGuid(String prefix) {
        return prefix + "-" + nextId.incrementAndGet();
    }

    synchronized String newTerminalId() {
        return Long.toString(nextTerminalId++);
    }

    User findUser(String login) {
        return users.get(login);
    }

    static RtuState load(Path seed) throws Exception {
        try (InputStream in = Files.newInputStream(seed)) {
            return load(in);
        }
    }

    static RtuState load(InputStream in) throws Exception {
        Document doc = Xml.parse(in);
        Element root = doc.getDocumentElement();
        RtuState s = new RtuState();

        Element sys = Xml.child(root, "system");
        if (sys != null) {
            for (Element v : Xml.children(sys, "version")) {
                s.versions.add(new String[]{Xml.attr(v, "component", "Product"), v.getTextContent().trim()});
            }
            s.imServer = Xml.text(sys, "im-server");
            for (Element l : Xml.children(sys, "sip-listener")) {
                s.sipListeners.add(l.getTextContent().trim());
            }
            s.awakeServer = Xml.text(sys, "awake-server");
            s.selectorServer = Xml.text(sys, "selector-server");
        }

        for (Element ue : Xml.children(root, "user")) {
            User u = new User();
            u.login = ue.getAttribute("login");
            u.password = ue.getAttribute("password");
            u.domain = ue.hasAttribute("domain") ? ue.getAttribute("domain") : null;
            u.id = ue.getAttribute("id");
            u.servedUser = Xml.attr(ue, "served-user", u.login);
            u.passwordExpired = Boolean.parseBoolean(Xml.attr(ue, "password-expired", "false"));
            u.availableTerminals = Integer.parseInt(Xml.attr(ue, "available-terminals", "1"));

            for (Element se : Xml.children(ue, "service")) {
                u.services.add(new Service(se.getAttribute("command"), se.hasAttribute("number") ? se.getAttribute("number") : null));
            }
            for (Element te : Xml.children(ue, "terminal")) {
                Terminal t = new Terminal();
                t.id = te.getAttribute("id");
                t.login = te.getAttribute("login");
                t.password = te.getAttribute("password");
                t.clientType = Xml.attr(te, "client-type", "Android");
                t.kind = Xml.attr(te, "kind", "RTUClient");
                t.description = Xml.attr(te, "description", "");
                t.deviceToken = te.hasAttribute("device-token") ? te.getAttribute("device-token") : null;
                for (Element c : Xml.children(te, "audio")) {
                    t.audio.add(c.getTextContent().trim());
                }
                for (Element c : Xml.children(te, "video")) {
                    t.video.add(c.getTextContent().trim());
                }
                u.terminals.put(t.id, t);
                try {
                    s.nextTerminalId = Math.max(s.nextTerminalId, Long.parseLong(t.id) + 1);
                } catch (NumberFormatException ignored) {
                    // a non-numeric seed id only breaks the client's IM terminal id, not the server
                }
            }
            for (Element ge : Xml.children(ue, "group")) {
                Group g = new Group();
                g.guid = ge.getAttribute("guid");
                g.name = ge.getAttribute("name");
                g.type = Xml.attr(ge, "type", "");
                g.isDefault = Boolean.parseBoolean(Xml.attr(ge, "default", "false"));
                u.groups.put(g.guid, g);
            }
            for (Element ce : Xml.children(ue, "contact")) {
                Contact c = new Contact();
                c.guid = ce.getAttribute("guid");
                c.name = ce.getAttribute("name");
                c.number = Xml.attr(ce, "number", "");
                c.email = Xml.attr(ce, "email", "");
                // The seed holds the vCard as text; the client sends and reads it Base64-encoded.
                String vcard = Xml.text(ce, "vcard");
                c.vcard = vcard == null ? null : java.util.Base64.getEncoder().encodeToString(vcard.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                c.changeTime = System.currentTimeMillis();
                for (String g : Xml.attr(ce, "groups", "").trim().split("\\s+")) {
                    if (!g.isEmpty()) {
                        c.groups.add(g);
                    }
                }
                if (c.groups.isEmpty() && u.defaultGroup() != null) {
                    c.groups.add(u.defaultGroup().guid);
                }
                u.contacts.put(c.guid, c);
            }
            for (Element fe : Xml.children(ue, "forwarding")) {
                Forwarding f = new Forwarding();
                f.guid = fe.getAttribute("guid");
                f.service = fe.getAttribute("service");
                f.source = Xml.attr(fe, "source", "");
                f.forward = Xml.attr(fe, "forward", "");
                f.state = Xml.attr(fe, "state", "Unconditional");
                f.priority = Integer.parseInt(Xml.attr(fe, "priority", "0"));
                f.enabled = Boolean.parseBoolean(Xml.attr(fe, "enabled", "false"));
                f.isDefault = Integer.parseInt(Xml.attr(fe, "default", "0"));
                f.timeout = fe.hasAttribute("timeout") ? Integer.valueOf(fe.getAttribute("timeout")) : null;
                Element sch = Xml.child(fe, "schedule");
                if (sch != null) {
                    f.schedule = readSchedule(sch);
                }
                u.forwardings.put(f.guid, f);
            }
            for (Element me : Xml.children(ue, "missed-call")) {
                MissedCall m = new MissedCall();
                m.guid = me.getAttribute("guid");
                m.callId = Xml.attr(me, "call-id", m.guid);
                m.number = me.getAttribute("number");
                m.date = me.getAttribute("date");
                u.missedCalls.put(m.guid, m);
            }
            for (Element ve : Xml.children(ue, "voicemail")) {
                Voicemail v = new Voicemail();
                v.guid = ve.getAttribute("guid");
                v.sender = ve.getAttribute("sender");
                v.date = ve.getAttribute("date");
                v.duration = Integer.parseInt(Xml.attr(ve, "duration", "0"));
                v.folder = Xml.attr(ve, "folder", "Unread");
                u.voicemails.put(v.guid, v);
            }
            s.users.put(u.login, u);
        }

        for (Element ie : Xml.children(root, "im-login")) {
            s.imLogins.put(ie.getAttribute("number"), ie.getTextContent().trim());
        }
        return s;
    }

    /** Reads a schedule given as attributes (seed) or as child elements (client request). */
    static Schedule readSchedule(Element e) {
        Schedule s = new Schedule();
        s.timeEnabled = Boolean.parseBoolean(value(e, "time_enabled", "false"));
        s.timeFrom = value(e, "time_from", "");
        s.timeTo = value(e, "time_to", "");
        s.daysEnabled = Boolean.parseBoolean(value(e, "days_enabled", "false"));
        for (String d : DAYS) {
            s.days.put(d, value(e, d, ""));
        }
        return s;
    }

    private static String value(Element e, String name, String def) {
        if (e.hasAttribute(name)) {
            return e.getAttribute(name);
        }
        String t = Xml.text(e, name);
        return t == null ? def : t;
    }
}
