/*
 * Holds one SIP address as separate user, server and port strings, and rebuilds a sip: URI from
 * them on demand. It is built either from parts directly or by parsing a URI, whose domain is
 * split at colons into server and port. Server, port and user are fixed after construction; only
 * the display name can change.
 */
package org.bralelix.webrtc.sip.impl;

import android.text.TextUtils;

import org.bralelix.webrtc.sip.SipAddress;
import org.bralelix.webrtc.sip.SipUriParser;

public class SipAddressImpl implements SipAddress {
    private final String mSipServer;
    private final String mSipServerPort;
    private final String mNumber;
    private String mDisplayName;

    public SipAddressImpl(String sipServer, String sipServerPort, String number) {
        mSipServer = sipServer;
        mSipServerPort = sipServerPort;
        mNumber = number;
    }

    /**
     * A parsed domain of pbx:5060 gives server pbx and port 5060. A domain without a colon leaves
     * the port empty, an empty domain leaves both empty, and tokens after a second colon are
     * dropped.
     */
    public SipAddressImpl(String uri) {
        SipUriParser.SipContact parsed = SipUriParser.parseSipUri(uri);
        if (TextUtils.isEmpty(parsed.domain)) {
            mSipServer = "";
            mSipServerPort = "";
        } else {
            final String[] toks = parsed.domain.split(":");
            // Reached when the domain consists only of colons, because split drops trailing empty
            // strings and returns an empty array.
            if (toks.length < 1) {
                mSipServer = "";
                mSipServerPort = "";
            } else if (toks.length == 1) {
                mSipServer = toks[0];
                mSipServerPort = "";
            } else {
                mSipServer = toks[0];
                mSipServerPort = toks[1];
            }
        }

        mDisplayName = parsed.displayName;
        mNumber = parsed.userName;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Returns the same user part as getUserName.
     */
    @Override
    public String getClearUserName() {
        return mNumber;
    }

    @Override
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;

    }

    public String asString() {
        return createSipUri(mSipServer, mSipServerPort, mNumber);
    }

    public String getServer() {
        return mSipServer;
    }

    public String getPort() {
        return mSipServerPort;
    }

    public String toString() {
        return this.asString();
    }

    public String getUserName() {
        return this.mNumber;
    }

    /**
     * Leaves out the user part and the @ when number is null or empty, and leaves out the colon
     * when the port is empty. For example, 100, pbx and 5060 give sip:100@pbx:5060, while pbx
     * alone gives sip:pbx.
     */
    private static String createSipUri(String sipServer, String sipServerPort, String number) {
        StringBuilder builder = new StringBuilder();
        builder.append("sip:");
        if (number != null && !number.isEmpty()) {
            builder.append(number);
            builder.append("@");
        }

        builder.append(sipServer);
        if (sipServerPort != null && !sipServerPort.isEmpty()) {
            builder.append(":");
            builder.append(sipServerPort);
        }

        return builder.toString();
    }



}
