/* Stand-in for the WebRTC Android SDK (org.webrtc), because its Maven artifacts are not served here and its native media engine runs only on Android. Only the members the app calls. */
package org.webrtc;

public class MediaCodecVideoEncoder {

    /** No hardware encoder exists on this host, so there is nothing to turn off. */
    public static void disableVp8HwCodec() {
    }
}
