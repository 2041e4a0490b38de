/*
 * Builds the SIP model objects behind their interfaces, so callers do not construct the
 * implementation classes themselves. Addresses come either from a URI or from a server, port and
 * number. Calls are assembled by creating a blank call and then setting its addresses, direction,
 * parameters and a zero duration. Call logs wrap a copy of the call, so later status, duration or
 * timer changes on the live call do not reach an existing log entry.
 */
package org.bralelix.webrtc.sip;

import android.text.TextUtils;

import org.bralelix.webrtc.sip.impl.SipAddressImpl;
import org.bralelix.webrtc.sip.impl.SipCallImpl;
import org.bralelix.webrtc.sip.impl.SipCallLogImpl;
import org.bralelix.webrtc.sip.impl.SipCallParamsImpl;

import ru.bralelix.rtuclient.common.RtuLog;

public class SipFactory {

    public static SipAddress createAddress(String sipUri) {
        return new SipAddressImpl(sipUri);
    }

    /**
     * Returns null, after logging, when the server or the number is null or empty. The port is not
     * checked and may be empty, in which case the URI has no port part.
     */
    public static SipAddress createAddress(String server, String port, String number) {
        if(!checkAddress(server, number)){
            RtuLog.e("[SipFactory]", "checkAddress failed with sipServer="+server+" and number="+number );
            return null;
        }
        return new SipAddressImpl(server, port, number);
    }

    private static boolean checkAddress(String server, String number) {
        return !(TextUtils.isEmpty(server) || TextUtils.isEmpty(number));
    }

    public static SipCallParams createCallParams(boolean isVideoEnabled, boolean tracked) {
        return new SipCallParamsImpl(isVideoEnabled, tracked);
    }

    public static SipCallParams createCallParams() {
        return new SipCallParamsImpl();
    }

    private static SipCall createCall() {
        return new SipCallImpl();
    }

    public static SipCallParams copyParams(SipCallParams src) {
        return new SipCallParamsImpl(src);
    }

    /**
     * For an outgoing call, the caller's own address is local and the dialled address is remote. A
     * duration of 0 leaves getDuration to compute the value from the connection timers. params
     * must not be null, because the call reads its video flag to set the camera.
     */
    public static SipCall createOutgoingCall(SipAddress fromAddress, SipAddress toAddress, SipCallParams params) {
        SipCall call = createCall();
        call.setRemoteAddress(toAddress);
        call.setLocalAddress(fromAddress);
        call.setDirection(CallDirection.Outgoing);
        call.setLocalCallParams(params);
        call.setDuration(0);
        return call;
    }

    /**
     * The remote address reuses the server and port of previousAddress, which itself becomes the
     * local address. An empty incomingNumber makes createAddress return null, so the call then has
     * no remote address.
     */
    public static SipCall createIncomingCall(SipAddress previousAddress,
                                             String incomingNumber, SipCallParams params) {
        SipCall call = createCall();
        SipAddress remote = createAddress(previousAddress.getServer(),
                previousAddress.getPort(), incomingNumber);
        call.setRemoteAddress(remote);
        call.setLocalAddress(previousAddress);
        call.setDirection(CallDirection.Incoming);
        call.setLocalCallParams(params);
        call.setDuration(0);
        return call;
    }

    /**
     * Wraps a copy rather than the call itself, so the entry's status, direction and duration stay
     * as they were at this moment.
     */
    public static SipCallLog createCallLog(SipCall call) {
        return new SipCallLogImpl(copyCall(call));
    }

    private static SipCall copyCall(SipCall src) {
        return new SipCallImpl(src);
    }
}
