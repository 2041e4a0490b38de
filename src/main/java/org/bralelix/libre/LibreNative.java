package org.bralelix.libre;

public class LibreNative {

    static {
        // Runs once, when the class is first initialized. If the library cannot be loaded,
        // initialization fails and none of the native methods below can be called.
        System.loadLibrary("libre-lib");
    }

    /**
     * The listener receives the LibreListener callbacks. autoAccept is an int flag, not a boolean.
     */
    public static native void start(LibreListener listener, String userAgentConfig, int autoAccept, String videoCodecs);

    public static native void stop();

    /**
     * Every argument is a String, including serverPort and maxRegExpire, so callers must pass
     * numbers already formatted as text.
     */
    public static native void register(String serverPort, String user, String domain, String aor, String userName, String maxRegExpire);

    public static native void acceptCall(String user, String domain, String callId);

    public static native void sendInvite(String toStr, String hdrsStr, String sdp, String callUuid);

    public static native void declineCall(String hdrsStr, String caller);

    public static native void progressCall(String caller, String hdrsStr);

    public static native void rejectIncomingCall(String caller, String callId);

    public static native void setUserAgent(String userAgent);

    public static native void startLogging(String logLevel, boolean isFileLoggingEnable);

    /**
     * Sends a single digit character per call.
     */
    public static native void sendDtmf(String number, String callId, char digit);

    public static native void sendReferForAccount(String account, String referTo);

    public static native void transferUnattendCall(String number, String uri, String callId, String replyTo);

    public static native void transferAttendCall(String number, String uri, String replaceCallId);

    public static native void sendResume(String number, String uri, String toRemove);

    public static native void sendHold(String hdrStr, String specifiedTo, String callId);

    public static native void clearRegister(String userAgent);

    public static native void restart(String userAgent);

}
