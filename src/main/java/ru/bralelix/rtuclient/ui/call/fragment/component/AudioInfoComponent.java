/*
 * Shows the call's status text in up to four labels: a centre state line, a top state line, a
 * running duration and an optional call-record line. The constructor picks the starting text and
 * visibility from the call state and duration. After that, the hosting code pushes changes through
 * separate calls: duration ticks, a remote state string, reconnect on and off, and call-record
 * text.
 */
package ru.bralelix.rtuclient.ui.call.fragment.component;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obvovio.rtuclient.call.fragment.component.CallComponent;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;

public class AudioInfoComponent implements CallComponent {
    private TextView mTvStateTop;
    private TextView mTvStateCenter;
    private TextView mTvDuration;
    private TextView mTvCdr;
    private Context mContext;

    /**
     * mTvStateTop, mTvStateCenter and mTvDuration are used without null checks, so the layout must
     * contain them; only mTvCdr is checked, in setCdrText.
     */
    public AudioInfoComponent(View rootView, RtuClientCall.State initialState, int initialDuration) {
        mContext = rootView.getContext();
        mTvStateTop = rootView.findViewById(R.id.tvStateTop);
        mTvStateCenter = rootView.findViewById(R.id.tvStateCenter);
        mTvDuration = rootView.findViewById(R.id.tvDuration);
        mTvCdr = rootView.findViewById(R.id.tvCdr);
        update(initialState, initialDuration);
    }

    /**
     * Only these five states are handled; any other state leaves the labels as the layout defines
     * them. In Audio the top label's text is set but its visibility is not, so it stays as laid
     * out.
     */
    private void update(RtuClientCall.State state, int duration) {
        if (state == RtuClientCall.State.OutgoingAudio) {
            mTvStateCenter.setText(R.string.dialing);
            mTvStateTop.setVisibility(View.GONE);
            mTvDuration.setVisibility(View.GONE);
        } else if (state == RtuClientCall.State.Incoming) {
            mTvStateCenter.setText(R.string.incoming_call);
            mTvStateTop.setVisibility(View.GONE);
            mTvDuration.setVisibility(View.GONE);
        } else if (state == RtuClientCall.State.IncomingWithExist) {
            mTvStateCenter.setText(R.string.incoming_call);
            mTvStateTop.setVisibility(View.GONE);
            mTvDuration.setVisibility(View.GONE);
        } else if (state == RtuClientCall.State.Audio) {
            mTvStateTop.setText(R.string.active_call);
            mTvDuration.setVisibility(View.VISIBLE);
            mTvStateCenter.setVisibility(View.GONE);
            mTvDuration.setText(Utils.durationToString(duration));
        } else if (state == RtuClientCall.State.End) {
            // A zero duration shows the bare label. Otherwise the formatted duration follows a
            // space, e.g. 65 gives the label, a space and durationToString(65).
            if (duration != 0) {
                mTvStateCenter.setText(mContext.getString(R.string.call_completed) + " " + Utils.durationToString(duration));
            } else {
                mTvStateCenter.setText(R.string.call_completed);
            }
            mTvStateTop.setVisibility(View.GONE);
            mTvDuration.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdateDuration(int duration) {
        // Changes only the text, so ticks that arrive while the duration label is GONE stay
        // hidden.
        mTvDuration.setText(Utils.durationToString(duration));
    }

    @Override
    public void onUpdateState(String state) {
        // Every string except "Ringing" is ignored.
        if (state.equals("Ringing")) {
            mTvStateCenter.setText(R.string.waiting);
        }
    }

    public void recycle() {
        // After this, only setCdrText may still be called; the other methods dereference the
        // cleared views.
        mContext = null;
        mTvStateTop = mTvStateCenter = mTvDuration = null;
    }

    public void showReconnect() {
        mTvStateTop.setText(R.string.reconnecting);
    }

    public void hideReconnect() {
        // Always restores the active-call text, whatever the top label showed before
        // showReconnect.
        mTvStateTop.setText(R.string.active_call);
    }

    public void setCdrText(String text) {
        if (mTvCdr != null) {
            // A null or blank value hides the label; for example, "  " trims to empty and gives
            // GONE.
            if (text == null || text.trim().isEmpty()) {
                mTvCdr.setVisibility(View.GONE);
            } else {
                mTvCdr.setText(text);
                mTvCdr.setVisibility(View.VISIBLE);
            }
        }
    }

}
