/* Stand-in for the SIP server's and the remote parties' side of calls, because the real server is not
 * reachable here: the control of the libre-lib stand-in (stubs/native/libre-lib, the same library). Tests
 * and the start command use it to place incoming calls, answer or hang up as the other party, script
 * registrar errors, and read what the other party got. */
package stubs.sip;

public final class SipServer {
    static {
        System.loadLibrary("libre-lib");
    }

    private SipServer() {
    }

    /** Forgets every remote party and scripted error; called parties answer by themselves again. */
    public static native void reset();

    /** Whether a called party answers by itself 0.6 s after its phone starts ringing (default on). */
    public static native void setAutoAnswer(boolean on);

    /** The next count REGISTERs are answered with sipCode. */
    public static native void failRegistrations(int count, int sipCode);

    /** number calls the app; the push carries pushCallId, and the app's REFER for it brings the INVITE. */
    public static native void placeCall(String pushCallId, String number, String displayName, boolean video);

    /** The called party answers. */
    public static native void answer(String number);

    /** The party hangs up: ends the talk, declines the app's ringing call, or gives up its own call. */
    public static native void hangUp(String number);

    /** What happened last to the party's call: calling, invited, ringing, answered, held, resuming, resumed (answered), hung up, declined, gave up, rejected, ended, transferred. */
    public static native String state(String number);

    /** The DTMF digits the party heard. */
    public static native String dtmf(String number);

    /** Where the app transferred the party. */
    public static native String transferredTo(String number);

    /** The app's last session description sent to the party. */
    public static native String sdp(String number);
}
