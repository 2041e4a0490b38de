/*
 * Declares per-call flags: whether video is on and whether the call is tracked.
 */
package org.bralelix.webrtc.sip;

public interface SipCallParams {

    boolean getVideoEnabled();

    boolean getTracked();
}
