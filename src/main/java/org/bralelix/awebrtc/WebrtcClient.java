/*
 * Runs a WebRTC call through PeerConnectionClient and hands SDP exchange to the caller through
 * WebrtcClientListener. init builds the peer connection and must come first, because the setup,
 * surface and camera methods use it. Then setupOutgoingCall creates an offer, or setupIncomingCall
 * applies a remote offer and creates an answer. The local description is held until ICE_WAIT_TIME
 * has passed and enough local candidates from onIceCandidate exist. Those candidates are then
 * written into the SDP given to onLocalSdp. For remote SDP, candidate lines are taken out and
 * added separately. Retries run on a main-looper Handler, and close cancels them before tearing
 * the connection down.
 */
package org.bralelix.awebrtc;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

import org.appspot.apprtc.PeerConnectionClient;
import org.appspot.apprtc.SignalingParameters;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

public class WebrtcClient implements PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = "webrtc_client";
    /**
     * Minimum milliseconds after setup before the local SDP may be sent, giving candidates time to
     * arrive.
     */
    private static final long ICE_WAIT_TIME = 1000;

    private final Context mContext;
    private WebrtcClientListener mListener;

    private PeerConnectionClient mPeerConnectionClient;

    private final Handler mHandler;
    private long mStartTime;

    /**
     * Local candidates sorted by sdpMid. They are cleared on each initPeerConnection and written
     * into the outgoing SDP by buildSdp.
     */
    private final LinkedList<IceCandidate> mIceAudio = new LinkedList<>();
    private final LinkedList<IceCandidate> mIceVideo = new LinkedList<>();

    /**
     * Controls the video codec, whether a video candidate is required before sending, and whether
     * close tears down video.
     */
    private boolean mEnableVideo;

    /**
     * Targets are switched by setSwappedFeeds and cleared in close; the local sink is passed to
     * createPeerConnection when video is on.
     */
    private final ProxyVideoSink mRemoteProxyRenderer = new ProxyVideoSink();
    private final ProxyVideoSink mLocalProxyVideoSink = new ProxyVideoSink();
    private SurfaceViewRenderer mPipRenderer;
    private SurfaceViewRenderer mFullscreenRenderer;

    /**
     * Built once by getSignalingParams and reused when resumeStreams rebuilds the connection.
     */
    private SignalingParameters mSignalingParams;

    /**
     * Kept so resumeStreams can rebuild the connection with the same tracing setting.
     */
    private boolean withTrace = false ;

    public WebrtcClient(Context context, WebrtcClientListener listener) {
        mContext = context;
        mListener = listener;

        // Bound to the main looper, so delayed processLocalSdp retries run on the main thread.
        mHandler = new Handler(context.getMainLooper());
    }

    public void setupOutgoingCall() {
        mPeerConnectionClient.createOffer();
        // Starts the ICE_WAIT_TIME window that processLocalSdp checks.
        mStartTime = System.currentTimeMillis();
    }

    public void setupIncomingCall(String remoteSdp, boolean enableVideo) {
        // The remote offer must be set before createAnswer so the answer is built against it.
        processRemoteSdp(remoteSdp, SessionDescription.Type.OFFER);
        mPeerConnectionClient.createAnswer();

        mStartTime = System.currentTimeMillis();
        mEnableVideo = enableVideo;
    }

    public void init(boolean enableVideo, boolean withTrace) {
        // Must be set before initPeerConnection, which reads it for the parameters and the
        // renderer arguments.
        mEnableVideo = enableVideo;
        initPeerConnection(withTrace);
    }

    private void initPeerConnection(boolean withTrace) {
        // Create peer connection client.
        mIceVideo.clear();
        mIceAudio.clear();
        this.withTrace = withTrace ;


        boolean videoCodecHwAcceleration = true;
        // On these two device models, VP8 hardware encoding is turned off and hardware
        // acceleration is not requested.
        if (Build.MODEL.equals("Pixel 3a") || Build.MODEL.equals("SM-A510F")) {
            MediaCodecVideoEncoder.disableVp8HwCodec();
            videoCodecHwAcceleration = false;
        }

        EglBase eglBase = EglBase.create();
        PeerConnectionClient.PeerConnectionParameters peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(
                        mEnableVideo, // videoCallEnabled
                        false, // loopback
                        withTrace, // tracing
                        720, // videoWidth
                        1280, // videoHeight
                        0, // videoFps
                        0, // videoMaxBitrate
                        mEnableVideo ? "VP8" : "", // videoCodec
                        videoCodecHwAcceleration, // videoCodecHwAcceleration
                        true, // videoFlexfecEnabled
                        48, // audioStartBitrate
						"OPUS", // audioCodec
                        false, // noAudioProcessing
                        false, // aecDump
                        false, // useOpenSLES
                        false, // disableBuiltInAEC
                        false, // disableBuiltInAGC
                        false, // disableBuiltInNS
                        false, // disableWebRtcAGCAndHPF
                        false, // enableLevelControl
                        true, // enableNetworkOverride
                        null); // invalidFieldTrials

        mPeerConnectionClient = new PeerConnectionClient(mContext.getApplicationContext(), eglBase, peerConnectionParameters, this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        mPeerConnectionClient.createPeerConnectionFactory(options);
        // The local sink and fullscreen renderer are passed only for video calls; a camera
        // capturer is created in either case.
        mPeerConnectionClient.createPeerConnection(mEnableVideo ? mLocalProxyVideoSink : null,
                mEnableVideo ? mFullscreenRenderer : null, createCameraCapturer(new Camera2Enumerator(mContext)), getSignalingParams());
    }

    /**
     * Tries every front-facing camera first, then the rest, and returns the first capturer that is
     * not null. Example: with names [back, front], front is tried first and back only if front
     * yields null. Returns null when there is no camera or every attempt fails.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    private SignalingParameters getSignalingParams() {
        if (mSignalingParams == null) {
            mSignalingParams = makeDefaultSignalingParams();
        }
        return mSignalingParams;
    }

    /**
     * Needs init to have run for getRenderContext. The fullscreen renderer is required, the pip
     * one optional. With a pip, local video goes to pip and remote to fullscreen. Without one,
     * feeds are swapped: local goes to fullscreen and the remote target becomes null.
     */
    public void bindSurfaces(SurfaceViewRenderer pipRenderer, SurfaceViewRenderer fullscreenRenderer) {
        Log.d(TAG, "webrtc bindSurfaces");
        if (pipRenderer != null) {
            pipRenderer.init(mPeerConnectionClient.getRenderContext(), null);
            pipRenderer.setZOrderMediaOverlay(true);
            pipRenderer.setEnableHardwareScaler(true);
        }

        fullscreenRenderer.init(mPeerConnectionClient.getRenderContext(), null);
        fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        fullscreenRenderer.setEnableHardwareScaler(false);

        mPipRenderer = pipRenderer;
        mFullscreenRenderer = fullscreenRenderer;

        if (pipRenderer != null) {
            setSwappedFeeds(false);
            mPeerConnectionClient.bindVideo(mFullscreenRenderer);
        }
        else
            setSwappedFeeds(true);
    }

    /**
     * Releases the renderers but keeps the fields, so setSwappedFeeds still sees them.
     */
    public void releaseSurfaces() {
        Log.d(TAG, "releaseSurfaces");
        if (mPipRenderer != null) {
            mPipRenderer.release();
        }
        if (mFullscreenRenderer != null) {
            mFullscreenRenderer.release();
        }
    }

    public void setAnswerRemoteSdp(String answer) {
        processRemoteSdp(answer, SessionDescription.Type.ANSWER);
    }

    /**
     * parseSdp removes the candidate lines, so they are added as remote candidates before the
     * cleaned description is set.
     */
    private void processRemoteSdp(String sdp, SessionDescription.Type sdpType) {
        // prepare sdp
        Pair<String, List<IceCandidate>> preparedSdp = WebrtcClient.parseSdp(sdp);
        Log.d(TAG, "processRemoteSdp: " + preparedSdp.first);
        for (IceCandidate iceCandidate : preparedSdp.second) {
            mPeerConnectionClient.addRemoteIceCandidate(iceCandidate);
        }

        mPeerConnectionClient.setRemoteDescription(new SessionDescription(sdpType, preparedSdp.first));
    }

    /**
     * Sends once ICE_WAIT_TIME has passed and at least one audio candidate exists, plus one video
     * candidate when video is on. Otherwise it rechecks every 100 ms until close() drops the retry.
     */
    private void processLocalSdp(SessionDescription desc) {
        if (waitTimeExpires() && hasIces()) {
            // Audio-only calls pass null for video candidates, which makes buildSdp append the
            // audio candidates at the end.
            String localSdp = buildSdp(desc, mIceAudio, mEnableVideo ? mIceVideo : null);
            if( mListener != null) {
                mListener.onLocalSdp(localSdp);
            }
        } else {
            processLocalSdpDelayed(desc);
        }
    }

    private boolean hasIces() {
        // Example: with video on, two audio candidates and no video candidate, this is false and
        // sending waits.
        return !mIceAudio.isEmpty() && (!mEnableVideo || !mIceVideo.isEmpty());
    }

    private void processLocalSdpDelayed(final SessionDescription desc) {
        // Each retry captures the same description, so the SDP sent is built from the latest
        // candidate lists.
        mHandler.postDelayed(() -> processLocalSdp(desc), 100);
    }

    private boolean waitTimeExpires() {
        return System.currentTimeMillis() - mStartTime >= ICE_WAIT_TIME;
    }

    public void close() {
        // Cancelling first stops a pending retry from calling onLocalSdp after teardown.
        mHandler.removeCallbacksAndMessages(null);
        if (mPeerConnectionClient != null) {
            if(mEnableVideo) {
                releaseSurfaces();
                mPeerConnectionClient.stopVideoSource();
                mRemoteProxyRenderer.setTarget(null);
                mLocalProxyVideoSink.setTarget(null);
            }
            mPeerConnectionClient.close();
            // Nulling lets resumeStreams detect the closed state and makes a second close do
            // nothing.
            mPeerConnectionClient = null;
        }
    }

    @Override
    public void onLocalDescription(SessionDescription desc) {
        // The description from createOffer or createAnswer is not sent directly; processLocalSdp
        // holds it until candidates are ready.
        processLocalSdp(desc);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        Log.d(TAG, "webrtc onIceCandidate: [" + candidate.sdpMLineIndex + "]: " + candidate);
        // Candidates holding a loopback address are dropped. The rest are filed by sdpMid,
        // ignoring case, so "Audio" goes to the audio list. Any other mid is ignored.
        if (!candidate.sdp.contains("127.0.0.1") && !candidate.sdp.contains("::1")) { // skip loopback candidates
            if (candidate.sdpMid.equalsIgnoreCase("video")) {
                mIceVideo.add(candidate);
            } else if (candidate.sdpMid.equalsIgnoreCase("audio")) {
                mIceAudio.add(candidate);
            }
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) {
            Log.d(TAG, "webrtc onIceCandidatesRemoved: " + candidate);
        }
    }

    @Override
    public void onIceConnected() {
        Log.d(TAG, "webrtc onIceConnected");
    }

    @Override
    public void onIceDisconnected() {
        Log.d(TAG, "webrtc onIceDisconnected");
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "webrtc onConnected");
    }

    @Override
    public void onDisconnected() {
        // A disconnect tears down the whole client, the same as close.
        close();
    }

    @Override
    public void onPeerConnectionClosed() {
        Log.d(TAG, "webrtc onPeerConnectionClosed");
    }

    @Override
    public void onPeerConnectionStatsReady(final RTCStatsReport report) {
    }

    @Override
    public void onPeerConnectionError(final String description) {
        Log.d(TAG, "webrtc onPeerConnectionError: " + description);
        // Errors are only logged and forwarded; the connection stays open.
        mListener.onWebRtcPeerConnectionError(description);
    }


    /**
     * One STUN server with empty credentials; the remaining values are passed to
     * SignalingParameters as given.
     */
    private static SignalingParameters makeDefaultSignalingParams() {
        List<PeerConnection.IceServer> iceServers = new LinkedList<>();
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").setUsername("").setPassword("").setHostname("").setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE).createIceServer());
        return new SignalingParameters(iceServers, true, "100500", "wss://apprtc-ws.webrtc.org:443/ws", "https://apprtc-ws.webrtc.org:443", null, null);
    }

    /**
     * Splits the remote SDP on CRLF and returns the rewritten text plus its candidates. The m-line
     * index is 0 until an m=video line, then 1 for all later lines. Example: "m=audio 5004 RTP/AVP
     * 0" becomes "a=group:BUNDLE audio", the m-line, then "a=rtcp-mux". Lines containing sha-1 or
     * crypto are dropped.
     */
    private static Pair<String, List<IceCandidate>> parseSdp(String sdp) {
        List<IceCandidate> ICEs = new LinkedList<>();
        StringBuilder sdp_edit = new StringBuilder();

        int mLineIndex = 0;

        String[] sdp_lines = sdp.split("\\r\\n");

        for (String line: sdp_lines) {
            // Recreated for every line, so the extra lines follow only the m=audio line that added
            // them.
            List<String> additionalArray = new LinkedList<>();
            if (line.startsWith("m=video"))
                mLineIndex = 1;

            if (line.startsWith("m=audio")) {
                additionalArray.add("a=rtcp-mux");
                sdp_edit.append("a=group:BUNDLE audio\r\n");
            }
            // turn capability attributes into plain attributes
            if (line.startsWith("a=acap"))
            {
                // Only a single-digit index followed by a space is rewritten. Example: "a=acap:1
                // rtcp-mux" becomes "a=rtcp-mux", but "a=acap:12 x" is kept as is.
                line = line.replaceFirst("a=acap:[0-9] ", "a=");
            }
            if (line.startsWith("a=tcap"))
            {
                line = line.replaceFirst("a=tcap:[0-9] ", "a=");
            }

            if (line.startsWith("a=candidate")) {
                String candline = line.replace("a=candidate", "candidate");

                // The candidate's mid follows the current section: candidates after an m=video
                // line become video at index 1, and earlier ones audio at index 0.
                IceCandidate ice = new IceCandidate(mLineIndex == 1 ? "video" : "audio", mLineIndex, candline);
                ICEs.add(ice);
                Log.d(TAG, "webrtc addIceCandidate: [" + ice.sdpMLineIndex + "]: " + candline);
            } else {
                if(!line.contains("sha-1") && !line.contains("crypto")){  // drop sha-1 and crypto lines

                    sdp_edit.append(line);
                    sdp_edit.append("\r\n");
                    if ( !additionalArray.isEmpty() ) {
                        for (String x: additionalArray) {
                            sdp_edit.append(x);
                            sdp_edit.append("\r\n");
                        }
                    }
                }
            }
        }

        String res = sdp_edit.toString();
        Log.d(TAG, "Prepare sdp remote =" + res);
        return new Pair<String, List<IceCandidate>>(res, ICEs);
    }

    private static String buildSdp (SessionDescription desc, List<IceCandidate> iceAudio, List<IceCandidate> iceVideo) {
        // This default host and port is used only when there is no audio candidate.
        Pair<String, String> iceIP = new Pair<String, String>("127.0.0.1", "10689");
        // Host and port come from the first audio candidate and replace every c=IN IP4 line and
        // a=rtcp: line below. Example: for "candidate:1 1 udp 2122260223 H P typ host", every c=
        // line becomes "c=IN IP4 H". Any a=rtcp: line becomes "a=rtcp:P IN IP4 H".
        if(!iceAudio.isEmpty())
            iceIP = iceHostPortFromIceCandidate (iceAudio.get(0));

        String[] sdp_lines = desc.description.split("\\r\\n");
        StringBuilder sdp_edit = new StringBuilder();

        for (String line: sdp_lines) {
            line = line.trim();
            // Audio candidates are written just before the m=video or m=application line, which
            // ends the audio section.
            if (line.startsWith("m=video") || line.startsWith("m=application")) {
                //apply the audio icecandidate first
                for( IceCandidate ic:  iceAudio) {
                    sdp_edit.append('a'); sdp_edit.append('=');
                    // The "a=" prefix turns the candidate string back into an SDP attribute line.
                    sdp_edit.append(ic.sdp); sdp_edit.append("\r\n");
                }
            }

            if (line.contains("c=IN IP4") ) {
                line = "c=IN IP4 " +  (iceIP != null? iceIP.first : "");
            }
            if (line.contains("a=rtcp:") ) {
                line = "a=rtcp:" +  (iceIP != null? iceIP.second : "") + " IN IP4 " + ( iceIP !=null?  iceIP.first : "" );
            }

            sdp_edit.append(line);
            sdp_edit.append("\r\n");
        }

        // Video candidates go at the end, inside the last section. Without a video list, the audio
        // candidates are appended there instead.
        if (iceVideo != null) {
            for( IceCandidate ic:  iceVideo) {
                sdp_edit.append('a'); sdp_edit.append('=');
                sdp_edit.append(ic.sdp); sdp_edit.append("\r\n");
            }
        }
        if (iceVideo == null) {
            for( IceCandidate ic:  iceAudio) {
                sdp_edit.append('a'); sdp_edit.append('=');
                sdp_edit.append(ic.sdp); sdp_edit.append("\r\n");
            }
        }

        String res = sdp_edit.toString().replace("\0", "");
        Log.d(TAG, "Prepare sdp local =" + res);
        return res;
    }

    private static Pair<String, String> iceHostPortFromIceCandidate(IceCandidate candidate) {
        String[] lines = wordsFromString(candidate.sdp);
        // Fewer than six whitespace-separated words yields null, and buildSdp then writes empty
        // host and port values.
        if (lines.length < 6) {
            return null;
        }
        return new Pair<>(lines[4], lines[5]);
    }

    private static String[] wordsFromString(String str) {
        return str.split("\\s+");
    }

    /**
     * Muting fully closes the connection; resumeStreams rebuilds it.
     */
    public void muteStreams(){
        close();
    }

    /**
     * Only acts after close. It builds a new connection and offer, whose SDP reaches onLocalSdp
     * through onLocalDescription. mStartTime is not reset, so the wait counts from the original
     * setup.
     */
    public void resumeStreams(){
        if(mPeerConnectionClient == null) {
            initPeerConnection(withTrace);
            mPeerConnectionClient.createOffer();
        }
    }


    /**
     * Both camera methods need an open connection from init.
     */
    public void switchCamera() {
        mPeerConnectionClient.switchCamera();
    }

    public void enableLocalVideoStream(boolean enable){
        mPeerConnectionClient.switchLocalVideo(enable);

    }

    /**
     * Does nothing for audio-only calls. Mirroring is turned off on both renderers whichever way
     * the feeds go.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        if(mEnableVideo) {
            mLocalProxyVideoSink.setTarget(isSwappedFeeds ? mFullscreenRenderer : mPipRenderer);
            mRemoteProxyRenderer.setTarget(isSwappedFeeds ? mPipRenderer : mFullscreenRenderer);

            mFullscreenRenderer.setMirror(false);
            if (mPipRenderer != null) {
                mPipRenderer.setMirror(false);
            }
        }
    }

}
