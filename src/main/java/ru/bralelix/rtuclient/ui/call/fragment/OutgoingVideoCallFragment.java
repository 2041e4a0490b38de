/*
 * Shows an outgoing video call while it rings. The local camera preview is bound to the capture
 * surface, with call controls and caller info laid over it. Back is passed to the controls and
 * always reported as handled. A "Ringing" state refreshes the controls, and destroying the view
 * releases the call's video surfaces.
 */
package ru.bralelix.rtuclient.ui.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.webrtc.SurfaceViewRenderer;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.ui.call.fragment.component.ControlsComponent;
import ru.bralelix.rtuclient.ui.call.fragment.component.UserInfoComponent;

public class OutgoingVideoCallFragment extends CallFragment {
    private UserInfoComponent userInfoComponent;

    private ControlsComponent mControlComponent;
    private SurfaceViewRenderer mCaptureSurface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_outgoing_video_fragment, container, false);

        mCaptureSurface = view.findViewById(R.id.videoCaptureSurface);

        // Only the local capture surface is bound, and no remote surface is passed. mCall must
        // already be set by onAttach at this point.
        mCall.bindVideoSurfaces(null, mCaptureSurface);

        mControlComponent = new ControlsComponent(this, view, getState(), mCall);
        userInfoComponent = new UserInfoComponent(view, mCall);

        return view;
    }

    @Override
    public boolean onBackPressed() {
        mControlComponent.onBackPressed();
        // The controls' own result is ignored, so back is always reported as handled here.
        return true;
    }

    @Override
    public void onUpdateState(String state) {
        // Controls refresh only on the exact state string "Ringing"; every other state is ignored,
        // and so is a call that comes before the view (and its controls) exists.
        if (state.equals("Ringing") && mControlComponent != null)
            mControlComponent.updateControls();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The surfaces are released only when a call exists. The capture field is then dropped
        // with the view.
        if (mCall != null)
            mCall.releaseVideoSurfaces();

        mCaptureSurface = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
