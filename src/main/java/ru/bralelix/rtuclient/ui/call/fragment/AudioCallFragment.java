/*
 * Shows a voice call in progress. The base init inflates the layout and builds the call controls,
 * then this fragment adds a caller-info block and an audio-info block that shows the state, the
 * duration and a reconnect notice. Duration ticks, state strings and call events go to the base
 * handling first and are then passed to the audio-info block. Duration and state updates skip a
 * cleared block, and events are ignored while the fragment is not added.
 */
package ru.bralelix.rtuclient.ui.call.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.ui.call.fragment.component.AudioInfoComponent;
import ru.bralelix.rtuclient.ui.call.fragment.component.UserInfoComponent;

public class AudioCallFragment extends BaseOngoingCallFragment {

    private UserInfoComponent userInfoComponent;

    private AudioInfoComponent mAudioInfoComponent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run first: it inflates the layout, can recover mCall from the host activity,
        // and builds the controls, so the blocks below get a call.
        final View view = init(inflater, R.layout.call_audio_fragment, container);

        RtuLog.d("dbgcalls", "AudioCallFragment.onCreateView: state = " + getState().toString());

        userInfoComponent = new UserInfoComponent(view, mCall);

        mAudioInfoComponent = new AudioInfoComponent(view, getState(), getDuration());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        UserInfoComponent uic = userInfoComponent;
        userInfoComponent = null;
        // Each field is cleared before recycle, so later duration or state callbacks find null and
        // skip the released block.
        uic.recycle();

        AudioInfoComponent aic = mAudioInfoComponent;
        mAudioInfoComponent = null;
        aic.recycle();
    }

    @Override
    public void onUpdateDuration(int duration) {
        super.onUpdateDuration(duration);

        AudioInfoComponent aic = mAudioInfoComponent;
        if (aic != null) {
            aic.onUpdateDuration(duration);
        }
    }

    @Override
    public void onUpdateState(String state) {
        super.onUpdateState(state);

        if (mAudioInfoComponent != null) {
            mAudioInfoComponent.onUpdateState(state);
        }
    }

    @Override
    public void onNewEvent(int what, Intent data) {
        super.onNewEvent(what, data);

        if (!isAdded())
            return;

        // A lost connection shows the reconnect notice and running streams hide it. Other codes get
        // only the base handling.
        if (what == Constants.EVENT_CALL_LOST_CONNECTION)
            mAudioInfoComponent.showReconnect();
        else if (what == Constants.EVENT_CALL_STREAMS_RUNNING)
            mAudioInfoComponent.hideReconnect();
    }
}
