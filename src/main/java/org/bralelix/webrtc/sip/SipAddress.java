/*
 * Declares a SIP address split into user name, server and port, with an editable display name.
 */
package org.bralelix.webrtc.sip;

public interface SipAddress {
    String asString();

    String getUserName();

    String getServer();

    String getPort();

    String getClearUserName();

    String getDisplayName();

    void setDisplayName(String displayName);
}
