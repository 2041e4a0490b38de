/*
 * Shows a video call in progress. The base init builds the controls, then a VideoComponent takes
 * the video area, alongside caller info, a duration label, a quality indicator and a hidden
 * reconnect notice. The fragment is the video component's listener, so a touch on the video
 * toggles the controls. It is also the controls' listener, so a control click shows or hides the
 * local capture to match the camera flag. Pause, resume and detach are passed to the video
 * component, and losing or regaining the media streams shows or hides the notice.
 */
package ru.bralelix.rtuclient.ui.call.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.ui.call.fragment.component.ControlsComponent;
import ru.bralelix.rtuclient.ui.call.fragment.component.UserInfoComponent;
import ru.bralelix.rtuclient.ui.call.fragment.component.VideoCallFragmentListener;
import ru.bralelix.rtuclient.ui.call.fragment.component.VideoComponent;
import ru.bralelix.rtuclient.ui.call.widget.QualityStatus;

public class VideoCallFragment extends BaseOngoingCallFragment implements VideoCallFragmentListener, ControlsComponent.EventListener {
    private UserInfoComponent userInfoComponent;

    private VideoComponent mVideoComponent;

    private TextView mTvDuration;
    private QualityStatus mQualityStatus;
    private TextView mTvInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = init(inflater, R.layout.call_video_fragment, container);

        RtuLog.d("dbgcalls", "VideoCallFragment.onCreateView: state = " + getState().toString());

        mVideoComponent = new VideoComponent(view, this, mCall);

        userInfoComponent = new UserInfoComponent(view, mCall);

        mTvDuration = view.findViewById(R.id.tvDuration);

        mQualityStatus = view.findViewById(R.id.qualityStatus);

        mTvInfo = view.findViewById(R.id.tvInfo);
        // The reconnect text starts hidden and is shown only by EVENT_CALL_LOST_CONNECTION.
        mTvInfo.setVisibility(View.GONE);
        mTvInfo.setText(R.string.reconnecting);

        // Makes this fragment receive onControlClicked from the controls, which keeps the capture
        // preview in step with the camera.
        getControlsComponent().setListener(this);

        RtuLog.d("controls: component " + this.toString() + " uses video fragment " + mVideoComponent + " with controls " + getControlsComponent());

        // Shows the last known duration (from the arguments or the latest tick) at once instead of
        // waiting for the next tick.
        onUpdateDuration(getDuration());

        return view;
    }

    /**
     * Stores the duration in the base class, so a view created later starts from it, and updates
     * the label once the view exists.
     */
    @Override
    public void onUpdateDuration(int duration) {
        super.onUpdateDuration(duration);
        if (mTvDuration != null)
            mTvDuration.setText(Utils.durationToString(duration));
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to the controls first. If they do not use it, the panels are hidden, and true
        // is returned either way.
        if (!getControlsComponent().onBackPressed())
            showPanels(false);
        return true;
    }

    @Override
    public void onVideoTouchDownAction() {
        showPanels(true);
    }

    @Override
    public void onDetach() {
        // The video component is released on detach, not together with the view.
        mVideoComponent.onDestroy();

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVideoComponent.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mVideoComponent.onResume();
    }

    //region Internal workflow
    private void showPanels(boolean show) {
        // show false always hides. show true toggles: visible controls are hidden and hidden ones
        // shown, so two touches on the video show and then hide them.
        if (!show || getControlsComponent().getVisibility())
            getControlsComponent().hide();
        else
            getControlsComponent().show();
    }
    //endregion

    @Override
    public void onNewEvent(int what, Intent data) {
        RtuLog.d("controls: video call fragment received event " + what + " with data " + data);

        super.onNewEvent(what, data);

        // The base refresh runs first. The reconnect text is changed only while the fragment is
        // added, because mTvInfo belongs to its view.
        if (!isAdded())
            return;

        if (what == Constants.EVENT_CALL_LOST_CONNECTION)
            mTvInfo.setVisibility(View.VISIBLE);
        else if (what == Constants.EVENT_CALL_STREAMS_RUNNING)
            mTvInfo.setVisibility(View.GONE);
    }

    @Override
    public void onControlClicked(View sender) {
        // The preview follows the camera flag of the current SIP call as it stands after the
        // click. getCurrentCall fetches the call from the activity again if the field is null.
        if (getCurrentCall().getSipCall().cameraEnabled())
            mVideoComponent.showCapture();
        else
            mVideoComponent.hideCapture();
    }

    @Override
    public void onUpdateState(String state) {
    }
}
