package org.bralelix.webrtc.sip;

/**
 * Splits a SIP-like URI such as {@code "Name" <sip:100@host:5060;transport=ws>} or
 * {@code wss:100@host:443} into display name, user name and domain. The domain keeps the port
 * ("host:5060"); URI parameters and headers are dropped. Never returns null: missing parts are "".
 */
public class SipUriParser {

    public static class SipContact {
        public String userName = "";
        public String domain = "";
        public String displayName = "";
    }

    public static SipContact parseSipUri(String uri) {
        SipContact contact = new SipContact();
        if (uri == null) return contact;

        String rest = uri.trim();

        // display name and <uri> form
        final int lt = rest.indexOf('<');
        if (lt >= 0) {
            String name = rest.substring(0, lt).trim();
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            contact.displayName = name;
            final int gt = rest.indexOf('>', lt);
            rest = gt > lt ? rest.substring(lt + 1, gt) : rest.substring(lt + 1);
        }

        // parameters and headers
        final int semi = rest.indexOf(';');
        if (semi >= 0) rest = rest.substring(0, semi);
        final int question = rest.indexOf('?');
        if (question >= 0) rest = rest.substring(0, question);

        // scheme ("sip:", "sips:", "wss:", ...), but not a bare "host:port"
        final int colon = rest.indexOf(':');
        if (colon > 0) {
            final String scheme = rest.substring(0, colon);
            final int at = rest.indexOf('@');
            if (scheme.matches("[A-Za-z][A-Za-z0-9+.-]*") && (at < 0 ? !rest.substring(colon + 1).matches("[0-9]+") : colon < at)) {
                rest = rest.substring(colon + 1);
            }
        }
        if (rest.startsWith("//")) rest = rest.substring(2);

        final int at = rest.lastIndexOf('@');
        if (at >= 0) {
            String user = rest.substring(0, at);
            // user:password
            final int userColon = user.indexOf(':');
            if (userColon >= 0) user = user.substring(0, userColon);
            contact.userName = user;
            contact.domain = rest.substring(at + 1);
        } else {
            contact.domain = rest;
        }
        return contact;
    }
}
