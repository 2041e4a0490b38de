/*
 * A checked exception, with no message, for address failures.
 */
package org.bralelix.webrtc.sip.impl;

public class SipAddressException  extends Exception{
    public SipAddressException() {
        super();
    }
}
