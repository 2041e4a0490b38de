/*
 * Shows the finished call. It inflates the end-of-call layout and fills it with the caller-info
 * and audio-info blocks, which start from the stored state and duration. It has no event or key
 * handling beyond the base defaults. onDestroyView clears both fields, then recycles the blocks.
 */
package ru.bralelix.rtuclient.ui.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.ui.call.fragment.component.AudioInfoComponent;
import ru.bralelix.rtuclient.ui.call.fragment.component.UserInfoComponent;

public class EndCallFragment extends CallFragment {

    private UserInfoComponent userInfoComponent;

    private AudioInfoComponent mAudioInfoComponent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_end_fragment, container, false);

        RtuLog.d("dbgcalls", "AudioCallFragment.onCreateView: state = " + getState().toString());

        userInfoComponent = new UserInfoComponent(view, mCall);

        // The duration is the last one stored in the base class, from the arguments or the latest
        // tick.
        mAudioInfoComponent = new AudioInfoComponent(view, getState(), getDuration());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        UserInfoComponent uic = userInfoComponent;
        userInfoComponent = null;
        uic.recycle();

        AudioInfoComponent aic = mAudioInfoComponent;
        mAudioInfoComponent = null;
        aic.recycle();
    }
}
