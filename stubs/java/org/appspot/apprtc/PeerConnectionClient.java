/* Stand-in for the AppRTC example client (org.appspot.apprtc) as customised for this app, because AppRTC is not published as a library and real WebRTC media needs Android natives. Only the members the app calls. */
package org.appspot.apprtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

/**
 * Peer connection client without a media engine. As in AppRTC, every operation runs on one
 * executor thread and the results come back through PeerConnectionEvents from that thread:
 * createOffer / createAnswer write a local session description (audio, plus video when the call
 * has video and, for an answer, the offer has it) and gather one host candidate per media.
 * Once both descriptions are set the connection counts as connected.
 */
public class PeerConnectionClient {
    private static final String LOCAL_HOST = "127.0.0.2";
    private static final int FIRST_PORT = 40000;
    private static final AtomicInteger clientCount = new AtomicInteger();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PeerConnectionClient");
        thread.setDaemon(true);
        return thread;
    });
    private final EglBase rootEglBase;
    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents events;
    private final int audioPort;
    private final long sessionId;

    private boolean factoryCreated;
    private boolean peerConnectionCreated;
    private boolean isError;
    private boolean closed;
    private boolean connected;
    private VideoSink localRender;
    private VideoSink remoteSink;
    private VideoCapturer videoCapturer;
    private boolean videoCapturerStopped;
    private boolean localVideoEnabled = true;
    private SignalingParameters signalingParameters;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();

    /**
     * Peer connection parameters.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean disableWebRtcAGCAndHPF;
        public final boolean enableLevelControl;
        public final boolean enableNetworkOverride;
        public final Object dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES,
                                        boolean disableBuiltInAEC, boolean disableBuiltInAGC, boolean disableBuiltInNS,
                                        boolean disableWebRtcAGCAndHPF, boolean enableLevelControl, boolean enableNetworkOverride,
                                        Object dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableLevelControl = enableLevelControl;
            this.enableNetworkOverride = enableNetworkOverride;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /**
     * Peer connection events.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(final SessionDescription sdp);

        void onIceCandidate(final IceCandidate candidate);

        void onIceCandidatesRemoved(final IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onConnected();

        void onDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(final RTCStatsReport report);

        void onPeerConnectionError(final String description);
    }

    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters peerConnectionParameters,
                                PeerConnectionEvents events) {
        this.rootEglBase = eglBase;
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
        // each client gets its own pair of ports: audio, then video
        this.audioPort = FIRST_PORT + 4 * (clientCount.getAndIncrement() % 1000);
        this.sessionId = System.currentTimeMillis();
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        // Only a flag is set here. The options are ignored and no native PeerConnectionFactory is
        // built, whereas AppRTC's client creates the factory at this point.
        run(() -> factoryCreated = true);
    }

    public void createPeerConnection(final VideoSink localRender, final VideoSink remoteSink,
                                     final VideoCapturer videoCapturer, final SignalingParameters signalingParameters) {
        run(() -> {
            if (!factoryCreated || closed) return;
            this.localRender = localRender;
            this.remoteSink = remoteSink;
            this.videoCapturer = videoCapturer;
            this.signalingParameters = signalingParameters;
            if (isVideoCallEnabled() && videoCapturer != null) {
                videoCapturer.startCapture(peerConnectionParameters.videoWidth, peerConnectionParameters.videoHeight,
                        peerConnectionParameters.videoFps);
            }
            // No native peer connection or media tracks exist in this stub. The sinks, capturer
            // and signaling parameters are only stored, and capture is the one thing started.
            peerConnectionCreated = true;
        });
    }

    public EglBase.Context getRenderContext() {
        return rootEglBase.getEglBaseContext();
    }

    private boolean isVideoCallEnabled() {
        return peerConnectionParameters.videoCallEnabled;
    }

    public void createOffer() {
        run(() -> {
            if (!peerConnectionCreated || isError || closed) return;
            createLocalDescription(SessionDescription.Type.OFFER, isVideoCallEnabled(), "audio", "video");
        });
    }

    public void createAnswer() {
        run(() -> {
            if (!peerConnectionCreated || isError || closed || remoteDescription == null) return;
            final String offer = remoteDescription.description;
            final boolean video = isVideoCallEnabled() && offer.contains("m=video");
            createLocalDescription(SessionDescription.Type.ANSWER, video,
                    midOf(offer, "m=audio", "audio"), midOf(offer, "m=video", "video"));
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        run(() -> {
            if (!peerConnectionCreated || isError || closed) return;
            remoteDescription = sdp;
            checkConnected();
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        run(() -> {
            if (!peerConnectionCreated || isError || closed) return;
            // Remote candidates are only collected in this list. AppRTC instead adds them to the
            // native peer connection, or queues them until the remote description is set.
            remoteCandidates.add(candidate);
        });
    }

    /**
     * Sends the remote video to another sink.
     */
    public void bindVideo(final VideoSink remoteSink) {
        run(() -> this.remoteSink = remoteSink);
    }

    /**
     * Turns the local video track on or off.
     */
    public void switchLocalVideo(final boolean enable) {
        run(() -> {
            // This only changes the direction written into video sections created later (sendrecv
            // or recvonly). AppRTC instead enables or disables the existing local video track.
            localVideoEnabled = enable;
        });
    }

    public void switchCamera() {
        run(() -> {
            if (!isVideoCallEnabled() || isError || closed) return;
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(null);
            }
        });
    }

    public void stopVideoSource() {
        run(() -> {
            if (videoCapturer != null && !videoCapturerStopped) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videoCapturerStopped = true;
            }
        });
    }

    public void close() {
        run(() -> {
            if (closed) return;
            closed = true;
            if (videoCapturer != null) {
                videoCapturer.dispose();
                videoCapturer = null;
            }
            localRender = null;
            remoteSink = null;
            remoteCandidates.clear();
            connected = false;
            events.onPeerConnectionClosed();
        });
        executor.shutdown();
    }

    /** Work after close() is dropped, as the closed connection has nothing left to do. */
    private void run(Runnable task) {
        if (!executor.isShutdown()) executor.execute(task);
    }

    /**
     * The session description is assembled here from fixed lines rather than produced by the
     * native engine's createOffer or createAnswer. It has no ICE credentials, fingerprint or SSRC
     * lines.
     */
    private void createLocalDescription(SessionDescription.Type type, boolean video, String audioMid, String videoMid) {
        final String crlf = "\r\n";
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0").append(crlf);
        sdp.append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1").append(crlf);
        sdp.append("s=-").append(crlf);
        sdp.append("t=0 0").append(crlf);
        sdp.append("a=group:BUNDLE ").append(audioMid).append(video ? " " + videoMid : "").append(crlf);
        final int audioPayload = 111;
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF ").append(audioPayload).append(crlf);
        sdp.append("c=IN IP4 0.0.0.0").append(crlf);
        sdp.append("a=rtcp:9 IN IP4 0.0.0.0").append(crlf);
        sdp.append("a=mid:").append(audioMid).append(crlf);
        sdp.append("a=sendrecv").append(crlf);
        sdp.append("a=rtcp-mux").append(crlf);
        sdp.append("a=rtpmap:").append(audioPayload).append(' ').append(audioRtpMap()).append(crlf);
        if (peerConnectionParameters.audioStartBitrate > 0) {
            sdp.append("a=fmtp:").append(audioPayload).append(" maxaveragebitrate=")
                    .append(peerConnectionParameters.audioStartBitrate * 1000).append(crlf);
        }
        if (video) {
            final int videoPayload = 96;
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF ").append(videoPayload).append(crlf);
            sdp.append("c=IN IP4 0.0.0.0").append(crlf);
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0").append(crlf);
            sdp.append("a=mid:").append(videoMid).append(crlf);
            sdp.append(localVideoEnabled ? "a=sendrecv" : "a=recvonly").append(crlf);
            sdp.append("a=rtcp-mux").append(crlf);
            sdp.append("a=rtpmap:").append(videoPayload).append(' ').append(videoRtpMap()).append(crlf);
        }
        localDescription = new SessionDescription(type, sdp.toString());
        events.onLocalDescription(localDescription);

        // host candidates: component 1, one per media
        events.onIceCandidate(new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 " + LOCAL_HOST + " " + audioPort + " typ host generation 0"));
        if (video) {
            events.onIceCandidate(new IceCandidate("video", 1,
                    "candidate:2 1 udp 2122260223 " + LOCAL_HOST + " " + (audioPort + 2) + " typ host generation 0"));
        }
        checkConnected();
    }

    private void checkConnected() {
        // Connected is declared as soon as both descriptions are present, with no ICE checks.
        // AppRTC instead reports onIceConnected and onConnected from the native connection's state
        // changes.
        if (!connected && localDescription != null && remoteDescription != null) {
            connected = true;
            events.onIceConnected();
            events.onConnected();
        }
    }

    private String audioRtpMap() {
        final String codec = peerConnectionParameters.audioCodec == null ? "" : peerConnectionParameters.audioCodec.toUpperCase();
        if (codec.equals("ISAC")) return "ISAC/16000";
        return "opus/48000/2";
    }

    private String videoRtpMap() {
        final String codec = peerConnectionParameters.videoCodec == null ? "" : peerConnectionParameters.videoCodec.toUpperCase();
        if (codec.startsWith("VP9")) return "VP9/90000";
        if (codec.startsWith("H264")) return "H264/90000";
        return "VP8/90000";
    }

    /**
     * The a=mid of the first section starting with mLinePrefix, or fallback.
     */
    private static String midOf(String sdp, String mLinePrefix, String fallback) {
        boolean inSection = false;
        for (String line : sdp.split("\\r?\\n")) {
            if (line.startsWith("m=")) {
                if (inSection) break;
                inSection = line.startsWith(mLinePrefix);
            } else if (inSection && line.startsWith("a=mid:")) {
                return line.substring("a=mid:".length()).trim();
            }
        }
        return fallback;
    }
}
