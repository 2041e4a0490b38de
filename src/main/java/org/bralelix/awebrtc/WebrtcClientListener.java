/*
 * Callbacks through which WebrtcClient delivers local SDP and connection errors.
 */
package org.bralelix.awebrtc;

public interface WebrtcClientListener {

    void onLocalSdp(String sdp);
    void onWebRtcPeerConnectionError(String description);

}
