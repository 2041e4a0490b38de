/*
 * Turns call state changes into fragments and routes input to whichever fragment is current.
 * handleCallState drops states outside a fixed list and repeats of the current state; otherwise it
 * asks the factory for a fragment, gives it the state and last known duration as arguments, and
 * passes it to the listener. Back presses, key events and other events go to the current fragment,
 * returning false while there is none. Call update events are handled here: the duration is cached
 * for later fragments. Reaching End schedules finishCall on the handler 1.5 seconds later.
 */
package com.obvovio.rtuclient.call;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.obvovio.rtuclient.call.fragment.CallFragmentFactory;
import com.obvovio.rtuclient.call.fragment.CallFragmentInterface;

import java.util.ArrayList;

import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;

public class CallContext {
    public static final String EXTRA_STATE = "EXTRA_STATE";
    public static final String EXTRA_DURATION = "EXTRA_DURATION";

    /**
     * Required; the constructor throws a RuntimeException when it is null.
     */
    private final CallContextListener mListener;
    private final CallFragmentFactory mFactory;


    private final Handler mHandler;

    /**
     * Starts as None, which is not in mAvailableStates, so the first accepted state always differs
     * and always produces a fragment.
     */
    private RtuClientCall.State mCurrentState;
    /**
     * Last duration seen in update events; it outlives fragment changes, so a new fragment starts
     * with it through its arguments.
     */
    private int mDuration;
    private Fragment mCurrentFragment;
    /**
     * States outside this list are ignored by handleCallState, leaving the current fragment in
     * place.
     */
    private final ArrayList<RtuClientCall.State> mAvailableStates;

    public CallContext(CallFragmentFactory factory, CallContextListener listener) {

        RtuLog.i("CallContext() constructor");
        mFactory = factory;

        if (listener != null) {
            mListener = listener;
        } else {
            throw new RuntimeException("listener for CallContext is null!");
        }

        // The no-argument Handler binds to the constructing thread's Looper, so mFinishCall runs
        // on that thread.
        mHandler = new Handler();
        mCurrentState = RtuClientCall.State.None;
        mDuration = 0;
        mCurrentFragment = null;

        mAvailableStates = new ArrayList<>();
        mAvailableStates.add(RtuClientCall.State.OutgoingAudio);
        mAvailableStates.add(RtuClientCall.State.OutgoingVideo);
        mAvailableStates.add(RtuClientCall.State.Incoming);
        mAvailableStates.add(RtuClientCall.State.IncomingWithExist);
        mAvailableStates.add(RtuClientCall.State.Connected);
        mAvailableStates.add(RtuClientCall.State.Audio);
        mAvailableStates.add(RtuClientCall.State.Video);
        mAvailableStates.add(RtuClientCall.State.End);
    }


    public boolean onBackPressed() {
        if (mCurrentFragment != null) {
            // Every fragment the factory returns must implement CallFragmentInterface, or this
            // cast throws ClassCastException.
            return ((CallFragmentInterface) mCurrentFragment).onBackPressed();
        } else {
            return false;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mCurrentFragment != null) {
            return ((CallFragmentInterface) mCurrentFragment).onKeyDown(keyCode, event);
        } else {
            return false;
        }
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (mCurrentFragment != null) {
            return ((CallFragmentInterface) mCurrentFragment).onKeyMultiple(keyCode, repeatCount, event);
        } else {
            return false;
        }
    }

    public void onNewEvent(int id, Intent data) {
        RtuLog.d("controls: call context received event " + id + " with data " + data);
        if ( id == Constants.UPDATE_EVENT_CALL ) {
            // While no fragment exists, the event is dropped whole and its duration is not
            // stored.
            if (mCurrentFragment != null) {
                if (data.hasExtra("EXTRA_UPDATE_CALL_DURATION")) {
                    // The value is kept when a later event lacks this extra, so the old duration
                    // is sent again: after 42 is stored, an update with no duration still forwards
                    // 42.
                    mDuration = data.getIntExtra("EXTRA_UPDATE_CALL_DURATION", 0);
                }
                // Zero or negative durations are treated as unknown and not forwarded.
                if ((mDuration > 0)) {
                    ((CallFragmentInterface) mCurrentFragment).onUpdateDuration(mDuration);
                }

                if (data.hasExtra("EXTRA_CALL_STATE")) {
                    String state = data.getStringExtra("EXTRA_CALL_STATE");
                    // Only "Ringing" reaches the fragment; any other state text is ignored.
                    if (state.equals("Ringing")) {
                        ((CallFragmentInterface) mCurrentFragment).onUpdateState(state);
                    }
                }
            }
        } else if (mCurrentFragment != null) {
            ((CallFragmentInterface) mCurrentFragment).onNewEvent(id, data);
        } else {
            RtuLog.d("controls: call context can't dispatch event " + id + ", current fragment is null");
        }
    }

    public void handleCallState(RtuClientCall call, RtuClientCall.State state) {
        if ( call == null ) RtuLog.i("CallContext:handleCallState(), call == null");
        RtuLog.i("CallContext:handleCallState: " + state);
        // The list check comes first, so an unlisted state never replaces mCurrentState.
        if (!mAvailableStates.contains(state)) {
            return;
        }
        if (state == mCurrentState) {
            return;
        }
        RtuLog.i("CallContext:handleCallState() change call state: " + state);
        mCurrentState = state;
        // From here on, key and event routing targets the new fragment.
        mCurrentFragment = mFactory.getFragmentForState(state);
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_STATE, state);
        // The duration travels as a boxed Integer; it is 0 if no update event has arrived yet.
        args.putSerializable(EXTRA_DURATION, mDuration);
        mCurrentFragment.setArguments(args);
        mListener.onNewFragment(mCurrentFragment);


        if ( state == RtuClientCall.State.End ) {
            RtuLog.i("dbgcalls", "handle call is over, post mFinishCall");
            // A repeated End is caught by the equality check above, so this is posted only once
            // per entry into End; nothing here removes it.
            mHandler.postDelayed(mFinishCall, 1500);
        }
    }

    private final Runnable mFinishCall = new Runnable() {
        @Override
        public void run() {
            mListener.finishCall();
        }
    };

}
