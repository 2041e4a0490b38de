/*
 * Static bindings to the native SIP library, loaded once when the class is initialized. start
 * hands the library a LibreListener and the local ip, port and transport, and the library reports
 * results through that listener. The other calls act on an account (sipId) or on a call within it
 * (sipId plus callId): registration, invites, answering, declining, hold and resume with a new
 * SDP, DTMF and transfers. No state is kept on the Java side; every call goes straight to native
 * code.
 */
package org.bralelix.libre;

public class LibreNative {

    static {
        // Runs on the first use of the class. If the library cannot be found, an
        // UnsatisfiedLinkError is thrown and the class fails to initialize, so none of these
        // methods can be called.
        System.loadLibrary("libre-lib");
    }

    /**
     * The listener receives the LibreListener callbacks. port is an int here, unlike in register.
     */
    public static native void start(LibreListener listener, String ip, int port, String transport);

    public static native void stop();

    /**
     * Every argument is a String, including port, so callers must pass numbers already formatted
     * as text.
     */
    public static native void register(String sipId, String login, String password, String ip, String port, String domain);

    public static native void acceptCall(String sipId, String callId, String sdp);

    public static native void sendInvite(String sipId, String number, String callId, String sdp);

    public static native void declineCall(String sipId, String callId);

    public static native void progressCall(String sipId, String callId);

    public static native void rejectIncomingCall(String sipId, String callId);

    public static native void setUserAgent(String userAgent);

    public static native void startLogging(String logFilePath, boolean enabled);

    /**
     * A single DTMF digit is passed as a char, not a String, for each call.
     */
    public static native void sendDtmf(String sipId, String callId, char digit);

    public static native void sendReferForAccount(String sipId, String pushCallId);

    public static native void transferUnattendCall(String sipId, String callId, String remoteNumber, String target);

    public static native void transferAttendCall(String sipId, String callId, String replaceCallId);

    public static native void sendResume(String sipId, String callId, String sdp);

    public static native void sendHold(String sipId, String callId, String sdp);

    public static native void clearRegister(String userAgent);

    /**
     * Takes only an address, unlike start, which also takes a port and a transport.
     */
    public static native void restart(String ip);

}
