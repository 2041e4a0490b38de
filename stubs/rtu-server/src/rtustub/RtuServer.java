/*
 * A stand-in for the operator's RTU server, because that server cannot be had here.
 *
 * A small HTTPS server (JDK only: com.sun.net.httpserver) on 127.0.0.1 that answers the requests of
 * the app's RTU API layer (core/api: RtuRequestBuilder and the Simple XML token requests) from its
 * own in-memory state, seeded from seed.xml, and changes that state on Create/Edit/Delete.
 *
 *   POST /mobile_request/get2.aspx?authorize   login          -> access and refresh token
 *   POST /mobile_request/get2.aspx?userToken   token refresh  (header "Authorize: <refresh token>")
 *   POST /mobile_request/get2.aspx?user        every other command (header "Authorize: <access token>"),
 *                                              picked by <command name="..." table="...">
 *
 * Errors follow the table of the client's RetrofitCallAdapter (core/api/RetrofitCallAdapter.kt):
 *   <Errors><error code="2" reason="Password expired"/>   -> RtuApiPasswordExpiredException
 *   code 3 "Password too easy"                             -> RtuApiPasswordTooEasyException
 *   code 4 "Password in use"                               -> RtuApiPasswordInUseException
 *   any other code                                         -> RtuApiCommandException
 * Codes used here besides those: 1 "Authentication failed" (bad login, unknown or expired token; the
 * client's RtuAuthErrorFixInterceptor turns it into HTTP 401), 5 current password incorrect,
 * 10 no free terminal slot, 11 no such terminal, 12 no such contact, 13 no such group,
 * 14 no such rule, 100 unknown command.
 *
 * Settings (system properties, or arguments: [port] [seed file]):
 *   rtu.port (8447), rtu.seed (stubs/rtu-server/seed.xml), rtu.keystore (stubs/rtu-server/keystore.jks),
 *   rtu.keystorePassword (changeit), rtu.accessTokenTtl (seconds, 3600).
 */
package rtustub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rtustub.RtuState.Contact;
import rtustub.RtuState.Forwarding;
import rtustub.RtuState.Group;
import rtustub.RtuState.MissedCall;
import rtustub.RtuState.Service;
import rtustub.RtuState.Terminal;
import rtustub.RtuState.User;
import rtustub.RtuState.Voicemail;

public final class RtuServer {

    static final int ERR_AUTH = 1;
    static final int ERR_PASSWORD_EXPIRED = 2;
    static final int ERR_PASSWORD_TOO_EASY = 3;
    static final int ERR_PASSWORD_IN_USE = 4;
    static final int ERR_WRONG_CURRENT_PASSWORD = 5;
    static final int ERR_NO_TERMINAL_SLOT = 10;
    static final int ERR_NO_SUCH_TERMINAL = 11;
    static final int ERR_NO_SUCH_CONTACT = 12;
    static final int ERR_NO_SUCH_GROUP = 13;
    static final int ERR_NO_SUCH_RULE = 14;
    static final int ERR_UNKNOWN_COMMAND = 100;

    private static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

    private static final class Session {
        final String login;
        final String access;
        final String refresh;
        final long expiresAt;

        Session(String login, String access, String refresh, long expiresAt) {
            this.login = login;
            this.access = access;
            this.refresh = refresh;
            this.expiresAt = expiresAt;
        }
    }

    private final RtuState state;
    private final HttpsServer server;
    private final ExecutorService executor;
    private volatile boolean unavailable;
    private final long accessTtlMillis;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();

    private RtuServer(RtuState state, int port, Path keystore, char[] password, long accessTtlMillis) throws Exception {
        this.state = state;
        this.accessTtlMillis = accessTtlMillis;

        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/mobile_request/get2.aspx", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rtu-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with the given seed and keystore. */
    public static RtuServer start(int port, Path seed, Path keystore, String keystorePassword) throws Exception {
        long ttl = Long.getLong("rtu.accessTokenTtl", 3600L) * 1000L;
        RtuServer s = new RtuServer(RtuState.load(seed), port, keystore, keystorePassword.toCharArray(), ttl);
        s.server.start();
        return s;
    }

    /** Starts a server on 127.0.0.1:port with the seed and keystore named by the settings. */
    public static RtuServer start(int port) throws Exception {
        return start(port, locate("rtu.seed", "seed.xml"), locate("rtu.keystore", "keystore.jks"),
                System.getProperty("rtu.keystorePassword", "changeit"));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** For tests: a user's contacts as guid -> {name, number, group names joined by ",", vCard text}. */
    public Map<String, String[]> contacts(String login) {
        synchronized (state) {
            Map<String, String[]> out = new java.util.LinkedHashMap<>();
            for (Contact c : state.findUser(login).contacts.values()) {
                StringBuilder groups = new StringBuilder();
                for (String g : c.groups) {
                    Group group = state.findUser(login).groups.get(g);
                    groups.append(groups.length() > 0 ? "," : "").append(group != null ? group.name : g);
                }
                String vcard = c.vcard == null ? null : new String(java.util.Base64.getMimeDecoder().decode(c.vcard), StandardCharsets.UTF_8);
                out.put(c.guid, new String[]{c.name, c.number, groups.toString(), vcard});
            }
            return out;
        }
    }

    /** For tests: creates or changes a user's contact (vCard as text) in the default group, as another client would. */
    public void putContact(String login, String guid, String name, String number, String vcard) {
        synchronized (state) {
            User u = state.findUser(login);
            Contact c = u.contacts.get(guid);
            if (c == null) {
                c = new Contact();
                c.guid = guid;
                c.email = "";
                c.groups.add(defaultGroup(u).guid);
                u.contacts.put(guid, c);
            }
            c.name = name;
            c.number = number;
            c.vcard = java.util.Base64.getEncoder().encodeToString(vcard.getBytes(StandardCharsets.UTF_8));
            c.changeTime = System.currentTimeMillis();
        }
    }

    /** For tests: removes a user's contact, as another client would. */
    public void removeContact(String login, String guid) {
        synchronized (state) {
            state.findUser(login).contacts.remove(guid);
        }
    }

    /** For tests: while true every request is answered 503, as a server down for maintenance. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** For tests: takes a service (e.g. "Forward") from a user's account, as the operator would. */
    public void removeService(String login, String command) {
        synchronized (state) {
            state.findUser(login).services.removeIf(s -> s.command.equals(command));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("rtu.port", 8447);
        if (args.length > 1) {
            System.setProperty("rtu.seed", args[1]);
        }
        RtuServer s = start(port);
        System.out.println("RTU stand-in listening on https://127.0.0.1:" + s.getPort() + "/mobile_request/");
    }

    /** The setting's path if given, else stubs/rtu-server/<name> below the working directory, else <name>. */
    private static Path locate(String property, String name) {
        String p = System.getProperty(property);
        if (p != null) {
            return Paths.get(p);
        }
        Path inTree = Paths.get("stubs", "rtu-server", name);
        return Files.exists(inTree) ? inTree : Paths.get(name);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "Only POST");
                return;
            }
            if (unavailable) {
                send(ex, 503, "Service unavailable");
                return;
            }
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            Element root;
            try {
                Document doc = Xml.parse(body);
                root = doc.getDocumentElement();
            } catch (Exception e) {
                log(query, "-", "bad XML: " + e.getMessage());
                send(ex, 400, "Bad XML: " + e.getMessage());
                return;
            }
            Element auth = Xml.child(root, "authorize");
            Element cmd = Xml.child(root, "command");
            String header = ex.getRequestHeaders().getFirst("Authorize");
            String reply;
            synchronized (state) {
                if ("authorize".equals(query)) {
                    reply = login(auth);
                } else if ("userToken".equals(query)) {
                    reply = refresh(header);
                } else if ("user".equals(query)) {
                    reply = user(header, auth, cmd);
                } else {
                    send(ex, 404, "Unknown request " + query);
                    return;
                }
            }
            log(query, cmd == null ? "-" : cmd.getAttribute("name") + " " + cmd.getAttribute("table"),
                    reply.contains("<Errors>") ? reply.substring(reply.indexOf("<Errors>")) : "ok");
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "Internal error: " + e);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    private static void log(String query, String command, String outcome) {
        System.err.println("[rtu-stand-in] " + query + " " + command + " -> " + outcome);
    }

    // ---------------------------------------------------------------------------------------------
    // Envelopes

    private static String errors(int code, String reason) {
        return PROLOG + "<Root><Errors><error code=\"" + code + "\" reason=\"" + Xml.escape(reason) + "\"/></Errors></Root>";
    }

    private static String authFailed() {
        return errors(ERR_AUTH, "Authentication failed");
    }

    private static String command(String name, String table, CharSequence payload) {
        return PROLOG + "<Root><command name=\"" + Xml.escape(name) + "\" table=\"" + Xml.escape(table) + "\">"
                + payload + "</command></Root>";
    }

    private static String result(String name, String table, boolean ok) {
        return command(name, table, "<result>" + ok + "</result>");
    }

    /** For the forwarding and missed-call results, which the client reads from exactly one <item>. */
    private static String itemResult(String name, String table, boolean ok, String guid) {
        StringBuilder b = new StringBuilder("<item>");
        Xml.el(b, "result", ok);
        if (guid != null) {
            Xml.el(b, "guid", guid);
        }
        return command(name, table, b.append("</item>"));
    }

    // ---------------------------------------------------------------------------------------------
    // Tokens

    private String login(Element auth) {
        if (auth == null) {
            return authFailed();
        }
        String login = Xml.text(auth, "login");
        String password = Xml.text(auth, "password");
        String domain = Xml.text(auth, "domain");
        User u = login == null ? null : state.findUser(login);
        if (u == null || !u.password.equals(password)
                || (u.domain != null && !u.domain.equalsIgnoreCase(domain == null ? "" : domain))) {
            return authFailed();
        }
        // A user whose password has expired still gets tokens, so that it can change the password.
        return tokens(newSession(u.login));
    }

    private String refresh(String refreshToken) {
        Session old = refreshToken == null ? null : byRefresh.remove(refreshToken);
        if (old == null) {
            return authFailed();
        }
        byAccess.remove(old.access);
        return tokens(newSession(old.login));
    }

    private Session newSession(String login) {
        Session s = new Session(login, token(), token(), System.currentTimeMillis() + accessTtlMillis);
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        return s;
    }

    private String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static String tokens(Session s) {
        StringBuilder b = new StringBuilder();
        Xml.el(b, "access_token", s.access);
        Xml.el(b, "refresh_token", s.refresh);
        return command("Get", "Token", b);
    }

    // ---------------------------------------------------------------------------------------------
    // Commands

    private String user(String accessToken, Element auth, Element cmd) {
        Session s = accessToken == null ? null : byAccess.get(accessToken);
        if (s == null || s.expiresAt < System.currentTimeMillis()) {
            return authFailed();
        }
        User u = state.findUser(s.login);
        if (u == null || cmd == null) {
            return authFailed();
        }
        String name = cmd.getAttribute("name");
        String table = cmd.getAttribute("table");
        String newPassword = auth == null ? null : Xml.text(auth, "new_password");

        if ("Get".equals(name) && "User".equals(table) && newPassword != null) {
            return changePassword(u, Xml.text(auth, "password"), newPassword);
        }
        if (u.passwordExpired) {
            return errors(ERR_PASSWORD_EXPIRED, "Password expired");
        }
        switch (name + " " + table) {
            case "Get User": return command(name, table, userPayload(u));
            case "Get SystemInfo": return command(name, table, systemInfoPayload());
            case "Get UserTerminal": return command(name, table, terminalsPayload(u));
            case "Create UserTerminal": return createTerminal(u, cmd);
            case "Edit UserTerminal": return editTerminal(u, cmd);
            case "Delete UserTerminal": return deleteTerminal(u, cmd);
            case "Get ContactList": return command(name, table, contactListPayload(u));
            case "Get VCard": return getVCard(u, cmd);
            case "Create Contact": return createContact(u, cmd);
            case "Edit Contact": return editContact(u, cmd);
            case "Delete Contact": return deleteContact(u, cmd);
            case "Create GroupContact": return createGroup(u, cmd);
            case "Edit GroupContact": return editGroup(u, cmd);
            case "Delete GroupContact": return deleteGroup(u, cmd);
            case "Get AdditionalForwarding": return command(name, table, forwardingPayload(u));
            case "Create AdditionalForwarding": return createForwarding(u, cmd);
            case "Edit AdditionalForwarding": return editForwarding(u, cmd);
            case "Delete AdditionalForwarding": return deleteForwarding(u, cmd);
            case "Get MissedCall": return command(name, table, missedCallsPayload(u));
            case "Delete MissedCall": return deleteMissedCalls(u, cmd);
            case "Get VoiceMailMessageList": return command(name, table, voicemailPayload(u));
            case "Get IMLogin": return command(name, table, imLoginPayload(cmd));
            default: return errors(ERR_UNKNOWN_COMMAND, "Unknown command " + name + " " + table);
        }
    }

    private String changePassword(User u, String currentPassword, String newPassword) {
        if (!u.password.equals(currentPassword)) {
            return errors(ERR_WRONG_CURRENT_PASSWORD, "Current password is incorrect");
        }
        if (newPassword.length() < 6 || newPassword.equalsIgnoreCase(u.login)) {
            return errors(ERR_PASSWORD_TOO_EASY, "Password too easy");
        }
        if (newPassword.equals(u.password) || u.oldPasswords.contains(newPassword)) {
            return errors(ERR_PASSWORD_IN_USE, "Password in use");
        }
        u.oldPasswords.add(u.password);
        u.password = newPassword;
        u.passwordExpired = false;
        return command("Get", "User", userPayload(u));
    }

    private static StringBuilder userPayload(User u) {
        StringBuilder b = new StringBuilder("<User>");
        Xml.el(b, "id", u.id);
        Xml.el(b, "p_served_user", u.servedUser);
        b.append("<services>");
        for (Service s : u.services) {
            b.append("<service>");
            Xml.el(b, "command", s.command);
            if (s.number != null) {
                Xml.el(b, "number", s.number);
            }
            b.append("</service>");
        }
        return b.append("</services></User>");
    }

    private StringBuilder systemInfoPayload() {
        StringBuilder b = new StringBuilder();
        for (String[] v : state.versions) {
            b.append("<VersionInfo>");
            Xml.el(b, "component", v[0]);
            Xml.el(b, "version", v[1]);
            b.append("</VersionInfo>");
        }
        if (state.awakeServer != null) {
            Xml.el(b, "AwakeServerAddress", state.awakeServer);
        }
        if (state.selectorServer != null) {
            Xml.el(b, "SelectorServer", state.selectorServer);
        }
        Xml.el(b, "IMServer", state.imServer);
        for (String l : state.sipListeners) {
            Xml.el(b, "ActiveSIPListenersInfo", l);
        }
        return b;
    }

    // --- terminals

    private static StringBuilder terminalsPayload(User u) {
        StringBuilder b = new StringBuilder("<terminals>");
        Xml.el(b, "available_terminals_count", u.availableTerminals);
        for (Terminal t : u.terminals.values()) {
            b.append("<terminal>");
            Xml.el(b, "terminal_id", t.id);
            Xml.el(b, "login", t.login);
            Xml.el(b, "password", t.password);
            Xml.el(b, "rtu_client_type", t.clientType);
            Xml.el(b, "terminal_description", t.description);
            Xml.el(b, "terminal_kind", t.kind);
            if (t.deviceToken != null && !t.deviceToken.isEmpty()) {
                Xml.el(b, "device_token", t.deviceToken);
            }
            b.append("<codecs><audio>");
            for (String c : t.audio) {
                Xml.el(b, "codec", c);
            }
            b.append("</audio><video>");
            for (String c : t.video) {
                Xml.el(b, "codec", c);
            }
            b.append("</video></codecs></terminal>");
        }
        return b.append("</terminals>");
    }

    private String createTerminal(User u, Element cmd) {
        StringBuilder b = new StringBuilder();
        if (u.availableTerminals <= 0) {
            // The client reads terminal_id, login and password even from a refusal.
            Xml.el(b, "result", false);
            Xml.el(b, "terminal_id", "");
            Xml.el(b, "login", "");
            Xml.el(b, "password", "");
            Xml.el(b, "code", ERR_NO_TERMINAL_SLOT);
            Xml.el(b, "reason", "No free terminal slot");
            return command("Create", "UserTerminal", b);
        }
        Terminal t = new Terminal();
        t.id = state.newTerminalId();
        t.login = u.login + "-t" + t.id;
        t.password = token().substring(0, 12);
        t.clientType = orDefault(Xml.text(cmd, "rtu_client_type"), "Android");
        t.kind = "RTUClient";
        t.description = orDefault(Xml.text(cmd, "terminal_description"), "");
        t.deviceToken = Xml.text(cmd, "device_token");
        t.enabledReceivingCall = Boolean.parseBoolean(Xml.text(cmd, "enabled_receiving_call"));
        t.audio.add("opus");
        t.audio.add("PCMA");
        t.audio.add("PCMU");
        t.video.add("VP8");
        u.terminals.put(t.id, t);
        u.availableTerminals--;
        Xml.el(b, "result", true);
        Xml.el(b, "terminal_id", t.id);
        Xml.el(b, "login", t.login);
        Xml.el(b, "password", t.password);
        return command("Create", "UserTerminal", b);
    }

    private String editTerminal(User u, Element cmd) {
        Terminal t = u.terminals.get(Xml.text(cmd, "terminal_id"));
        if (t == null) {
            return result("Edit", "UserTerminal", false);
        }
        String description = Xml.text(cmd, "terminal_description");
        if (description != null) {
            t.description = description;
        }
        String token = Xml.text(cmd, "device_token");
        if (token != null) {
            t.deviceToken = token;
            t.enabledReceivingCall = Boolean.parseBoolean(Xml.text(cmd, "enabled_receiving_call"));
        }
        return result("Edit", "UserTerminal", true);
    }

    private String deleteTerminal(User u, Element cmd) {
        Terminal t = u.terminals.remove(Xml.text(cmd, "terminal_id"));
        StringBuilder b = new StringBuilder();
        if (t == null) {
            Xml.el(b, "result", false);
            Xml.el(b, "code", ERR_NO_SUCH_TERMINAL);
            Xml.el(b, "reason", "No such terminal");
        } else {
            u.availableTerminals++;
            Xml.el(b, "result", true);
        }
        return command("Delete", "UserTerminal", b);
    }

    // --- contacts

    private static StringBuilder contactListPayload(User u) {
        StringBuilder b = new StringBuilder();
        Xml.el(b, "last_time", System.currentTimeMillis());
        for (Group g : u.groups.values()) {
            b.append("<group guid=\"").append(Xml.escape(g.guid))
                    .append("\" name=\"").append(Xml.escape(g.name))
                    .append("\" type=\"").append(Xml.escape(g.type)).append("\">");
            for (Contact c : u.contacts.values()) {
                if (c.groups.contains(g.guid)) {
                    b.append("<contact guid=\"").append(Xml.escape(c.guid))
                            .append("\" name=\"").append(Xml.escape(c.name))
                            .append("\" number=\"").append(Xml.escape(c.number))
                            .append("\" email=\"").append(Xml.escape(c.email))
                            .append("\" rc_change_time=\"").append(c.changeTime).append("\"/>");
                }
            }
            b.append("</group>");
        }
        return b;
    }

    private String getVCard(User u, Element cmd) {
        Contact c = u.contacts.get(Xml.text(cmd, "guid"));
        if (c == null) {
            return errors(ERR_NO_SUCH_CONTACT, "No such contact");
        }
        StringBuilder b = new StringBuilder();
        if (c.vcard != null && !c.vcard.isEmpty()) {
            Xml.el(b, "vcard", c.vcard);
        }
        return command("Get", "VCard", b);
    }

    private Group defaultGroup(User u) {
        Group g = u.defaultGroup();
        if (g == null) {
            g = new Group();
            g.guid = state.newGuid("group");
            g.name = "Personal";
            g.type = "Personal";
            g.isDefault = true;
            u.groups.put(g.guid, g);
        }
        return g;
    }

    private String createContact(User u, Element cmd) {
        String guid = Xml.text(cmd, "guid");
        String groupGuid = Xml.text(cmd, "group_guid");
        String name = Xml.text(cmd, "name");
        if (name == null) {
            // Only group_guid and guid: add an existing contact to a group.
            Contact c = u.contacts.get(guid);
            if (c == null) {
                return errors(ERR_NO_SUCH_CONTACT, "No such contact");
            }
            Group g = u.findGroup(groupGuid);
            if (g == null) {
                return errors(ERR_NO_SUCH_GROUP, "No such group");
            }
            c.groups.add(g.guid);
            c.changeTime = System.currentTimeMillis();
            return result("Create", "Contact", true);
        }
        Contact c = guid == null ? null : u.contacts.get(guid);
        if (c == null) {
            c = new Contact();
            c.guid = guid != null ? guid : state.newGuid("contact");
            u.contacts.put(c.guid, c);
        }
        c.name = name;
        c.number = orDefault(Xml.text(cmd, "number"), "");
        c.email = orDefault(Xml.text(cmd, "email"), "");
        String vcard = Xml.text(cmd, "vcard");
        if (vcard != null) {
            c.vcard = vcard;
        }
        c.groups.add(defaultGroup(u).guid);
        Group g = u.findGroup(groupGuid);
        if (g != null) {
            c.groups.add(g.guid);
        }
        c.changeTime = System.currentTimeMillis();
        StringBuilder b = new StringBuilder();
        Xml.el(b, "result", true);
        Xml.el(b, "guid", c.guid);
        return command("Create", "Contact", b);
    }

    private String editContact(User u, Element cmd) {
        Contact c = u.contacts.get(Xml.text(cmd, "guid"));
        if (c == null) {
            return result("Edit", "Contact", false);
        }
        String v;
        if ((v = Xml.text(cmd, "name")) != null) {
            c.name = v;
        }
        if ((v = Xml.text(cmd, "number")) != null) {
            c.number = v;
        }
        if ((v = Xml.text(cmd, "email")) != null) {
            c.email = v;
        }
        if ((v = Xml.text(cmd, "vcard")) != null) {
            c.vcard = v;
        }
        c.changeTime = System.currentTimeMillis();
        return result("Edit", "Contact", true);
    }

    private String deleteContact(User u, Element cmd) {
        String guid = Xml.text(cmd, "guid");
        String groupGuid = Xml.text(cmd, "group_guid");
        Contact c = u.contacts.get(guid);
        if (c == null) {
            return result("Delete", "Contact", false);
        }
        if (groupGuid != null) {
            // With a group: take the contact out of that group only (the client's un-favourite).
            Group g = u.findGroup(groupGuid);
            boolean removed = g != null && c.groups.remove(g.guid);
            c.changeTime = System.currentTimeMillis();
            return result("Delete", "Contact", removed);
        }
        u.contacts.remove(guid);
        return result("Delete", "Contact", true);
    }

    private String createGroup(User u, Element cmd) {
        Group g = new Group();
        g.guid = state.newGuid("group");
        g.name = orDefault(Xml.text(cmd, "name"), "");
        g.type = "Personal";
        u.groups.put(g.guid, g);
        StringBuilder b = new StringBuilder();
        Xml.el(b, "result", true);
        Xml.el(b, "guid", g.guid);
        return command("Create", "GroupContact", b);
    }

    private String editGroup(User u, Element cmd) {
        Group g = u.groups.get(Xml.text(cmd, "guid"));
        if (g == null) {
            return result("Edit", "GroupContact", false);
        }
        String name = Xml.text(cmd, "name");
        if (name != null) {
            g.name = name;
        }
        return result("Edit", "GroupContact", true);
    }

    private String deleteGroup(User u, Element cmd) {
        Group g = u.groups.remove(Xml.text(cmd, "guid"));
        if (g == null) {
            return result("Delete", "GroupContact", false);
        }
        for (Contact c : u.contacts.values()) {
            c.groups.remove(g.guid);
        }
        return result("Delete", "GroupContact", true);
    }

    // --- forwarding and do-not-disturb

    private static StringBuilder forwardingPayload(User u) {
        StringBuilder b = new StringBuilder();
        for (Forwarding f : u.forwardings.values()) {
            b.append("<AdditionalForwarding>");
            Xml.el(b, "guid", f.guid);
            Xml.el(b, "service", f.service);
            Xml.el(b, "source", f.source);
            Xml.el(b, "forward", f.forward);
            Xml.el(b, "state", f.state);
            Xml.el(b, "priority", f.priority);
            Xml.el(b, "enabled", f.enabled);
            Xml.el(b, "is_default", f.isDefault);
            if (f.timeout != null) {
                Xml.el(b, "timeout", f.timeout);
            }
            if (f.schedule != null) {
                RtuState.Schedule s = f.schedule;
                b.append("<schedule>");
                Xml.el(b, "time_enabled", s.timeEnabled);
                Xml.el(b, "time_from", s.timeFrom);
                Xml.el(b, "time_to", s.timeTo);
                Xml.el(b, "days_enabled", s.daysEnabled);
                for (Map.Entry<String, String> d : s.days.entrySet()) {
                    Xml.el(b, d.getKey(), d.getValue());
                }
                b.append("</schedule>");
            }
            b.append("</AdditionalForwarding>");
        }
        return b;
    }

    private String createForwarding(User u, Element cmd) {
        String firstGuid = null;
        for (Element item : Xml.children(cmd, "item")) {
            Forwarding f = new Forwarding();
            f.guid = state.newGuid("fwd");
            f.service = orDefault(Xml.text(item, "service"), "Forward");
            f.isDefault = 0;
            applyForwarding(f, item);
            u.forwardings.put(f.guid, f);
            if (firstGuid == null) {
                firstGuid = f.guid;
            }
        }
        return itemResult("Create", "AdditionalForwarding", firstGuid != null, firstGuid);
    }

    private String editForwarding(User u, Element cmd) {
        boolean ok = true;
        for (Element item : Xml.children(cmd, "item")) {
            Forwarding f = u.forwardings.get(Xml.text(item, "guid"));
            if (f == null) {
                ok = false;
                continue;
            }
            // Only the fields present change: the do-not-disturb edit sends just guid, priority and enabled.
            applyForwarding(f, item);
        }
        return itemResult("Edit", "AdditionalForwarding", ok, null);
    }

    private static void applyForwarding(Forwarding f, Element item) {
        String v;
        if ((v = Xml.text(item, "source")) != null) {
            f.source = v;
        }
        if ((v = Xml.text(item, "forward")) != null) {
            f.forward = v;
        }
        if ((v = Xml.text(item, "state")) != null) {
            f.state = v;
        }
        if ((v = Xml.text(item, "priority")) != null) {
            f.priority = Integer.parseInt(v);
        }
        if ((v = Xml.text(item, "timeout")) != null) {
            f.timeout = Integer.valueOf(v);
        }
        if ((v = Xml.text(item, "enabled")) != null) {
            f.enabled = Boolean.parseBoolean(v);
        }
        Element schedule = Xml.child(item, "schedule");
        if (schedule != null) {
            f.schedule = RtuState.readSchedule(schedule);
        }
    }

    private String deleteForwarding(User u, Element cmd) {
        boolean ok = true;
        for (Element item : Xml.children(cmd, "item")) {
            String guid = Xml.text(item, "guid");
            Forwarding f = u.forwardings.get(guid);
            if (f == null || f.isDefault == 1) {
                // The default rules (do-not-disturb) belong to the account and cannot be deleted.
                ok = false;
                continue;
            }
            u.forwardings.remove(guid);
        }
        return itemResult("Delete", "AdditionalForwarding", ok, null);
    }

    // --- missed calls, voicemail, IM login

    private static StringBuilder missedCallsPayload(User u) {
        StringBuilder b = new StringBuilder();
        for (MissedCall m : u.missedCalls.values()) {
            b.append("<MissedCall>");
            Xml.el(b, "guid", m.guid);
            Xml.el(b, "call_id", m.callId);
            Xml.el(b, "number", m.number);
            Xml.el(b, "date", m.date);
            b.append("</MissedCall>");
        }
        return b;
    }

    private String deleteMissedCalls(User u, Element cmd) {
        List<String> missing = new ArrayList<>();
        for (Element item : Xml.children(cmd, "item")) {
            String guid = Xml.text(item, "guid");
            if (u.missedCalls.remove(guid) == null) {
                missing.add(guid);
            }
        }
        return itemResult("Delete", "MissedCall", missing.isEmpty(), null);
    }

    private static StringBuilder voicemailPayload(User u) {
        StringBuilder b = new StringBuilder();
        for (Voicemail v : u.voicemails.values()) {
            b.append("<VoiceMail>");
            Xml.el(b, "sender", v.sender);
            Xml.el(b, "date", v.date);
            Xml.el(b, "duration", v.duration);
            Xml.el(b, "folder", v.folder);
            Xml.el(b, "guid", v.guid);
            b.append("</VoiceMail>");
        }
        return b;
    }

    private StringBuilder imLoginPayload(Element cmd) {
        String number = orDefault(Xml.text(cmd, "number"), "");
        String login = state.imLogins.get(number);
        if (login == null) {
            // Numbers may come with spaces, dashes or a leading +.
            String digits = number.replaceAll("[^0-9*#]", "");
            for (Iterator<Map.Entry<String, String>> it = state.imLogins.entrySet().iterator(); it.hasNext() && login == null; ) {
                Map.Entry<String, String> e = it.next();
                if (e.getKey().replaceAll("[^0-9*#]", "").equals(digits) && !digits.isEmpty()) {
                    login = e.getValue();
                }
            }
        }
        // Always present: "\n" (written for an empty value) means "no IM login".
        return Xml.el(new StringBuilder(), "im_login", login);
    }

    private static String orDefault(String v, String def) {
        return v == null ? def : v;
    }
}
