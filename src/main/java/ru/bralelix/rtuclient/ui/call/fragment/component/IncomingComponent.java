/*
 * Connects the incoming-call glowpad to the call. The video target is shown only when the call
 * manager reports video and the remote side offers it. Accept-audio, accept-video and decline
 * gestures call the matching call methods, and recycle detaches the listener and drops the widget.
 */
package ru.bralelix.rtuclient.ui.call.fragment.component;

import android.view.View;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.ui.call.widget.NewGlowpadWidget;

public class IncomingComponent implements NewGlowpadWidget.GlowpadListener {
    private NewGlowpadWidget mGlowPad;
    private final RtuClientCall mCall;

    public IncomingComponent(View rootView, RtuClientCall call, CallManager callManager) {
        mCall = call;

        mGlowPad = rootView.findViewById(R.id.glowpad);
        mGlowPad.showVideoTarget(callManager.videoAvailable() && call.isVideoOnRemoteSide());
        mGlowPad.setListener(this);
    }

    @Override
    public void acceptCallAudio() {
        mCall.acceptAudio();
    }

    @Override
    public void acceptCallVideo() {
        mCall.acceptVideo();
    }

    @Override
    public void declineCall() {
        mCall.decline();
    }

    public void recycle() {
        if (mGlowPad != null) {
            mGlowPad.setListener(null);
        }

        mGlowPad = null;
    }
}
