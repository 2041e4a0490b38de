/*
 * Declares a codec payload with its MIME type, its rate and writable received format parameters.
 */
package org.bralelix.webrtc.sip;

public interface PayloadType {
    String getMime();

    String getRate();

    void setRecvFmtp(String fmtp);
}
