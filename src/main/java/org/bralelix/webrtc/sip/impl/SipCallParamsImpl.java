/*
 * An immutable pair of call flags, video enabled and tracked, set once in a constructor. The
 * no-argument form gives video off and tracked on, and the copy constructor reads both flags from
 * any SipCallParams.
 */
package org.bralelix.webrtc.sip.impl;

import org.bralelix.webrtc.sip.SipCallParams;

public class SipCallParamsImpl implements SipCallParams {
    private final boolean mVideoEnabled;
    private final boolean mTracked;

    public SipCallParamsImpl(SipCallParams src) {
        this.mVideoEnabled = src.getVideoEnabled();
        this.mTracked = src.getTracked();
    }

    public SipCallParamsImpl() {
        this(false, true);
    }

    public SipCallParamsImpl(boolean videoEnabled, boolean tracked) {
        this.mVideoEnabled = videoEnabled;
        this.mTracked = tracked;
    }

    @Override
    public boolean getVideoEnabled() {
        return mVideoEnabled;
    }

    public boolean getTracked() {
        return this.mTracked;
    }
}
