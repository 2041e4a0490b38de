/*
 * Common base for every call screen. It holds the current call, the last known duration and the
 * starting state, and gives default no-op or false answers to the CallFragmentInterface callbacks.
 * The call is fetched from the hosting CallActivity on attach and again on every resume, so it
 * follows the call the activity holds at that moment. Duration and state come from the fragment
 * arguments.
 */
package ru.bralelix.rtuclient.ui.call.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.obvovio.rtuclient.call.fragment.CallFragmentInterface;

import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.ui.call.CallActivity;

/**
 * All call fragments should extend from this class.
 */
public abstract class CallFragment extends Fragment implements CallFragmentInterface {
    /**
     * Seeded from the arguments and then overwritten by each onUpdateDuration, so a view built
     * later starts from the latest tick.
     */
    private int mDuration;

    protected RtuClientCall mCall;

    private RtuClientCall.State mState;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mCall = ((CallActivity) activity).callForActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = null;
        if (context instanceof Activity)
            activity = (Activity) context;

        // A context that is not an activity leaves mCall unchanged. The host activity is expected
        // to be a CallActivity.
        if (activity != null)
            mCall = ((CallActivity) activity).callForActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key gives 0 for the duration and null for the state. With no arguments at
            // all, the state falls back to None.
            mDuration = getArguments().getInt("EXTRA_DURATION");
            mState = (RtuClientCall.State) getArguments().getSerializable("EXTRA_STATE");
        } else {
            mDuration = 0;
            mState = RtuClientCall.State.None;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mCall = ((CallActivity) getActivity()).callForActivity();
    }

    int getDuration() {
        return mDuration;
    }

    public RtuClientCall.State getState() {
        return mState;
    }

    public RtuClientCall getCurrentCall() {
        // Asks the activity again when neither attach nor resume has set the call yet.
        if (mCall == null) {
            RtuLog.i("CallFragment::getCurrentCall: ", "call is null. onAttach()/onResume() did not called or what? Try to recover");
            mCall = ((CallActivity) getActivity()).callForActivity();
        }
        return mCall;
    }

    @Override
    public void onUpdateDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
    public void onNewEvent(int what, Intent data) {
    }

    @Override
    public void onUpdateState(String state) {
    }
}
