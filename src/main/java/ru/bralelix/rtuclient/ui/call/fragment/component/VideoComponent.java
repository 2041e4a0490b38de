/*
 * Connects a call's local and remote video surfaces to the call and handles touches on them. Both
 * surfaces feed one gesture detector: a touch-down is forwarded to the listener and a double tap
 * goes to zoom. The switch-camera icon has its own detector, which switches camera on touch-down.
 * showCapture and hideCapture show or hide the local preview and the switch icon together, and
 * onDestroy releases the surfaces from the call.
 */
package ru.bralelix.rtuclient.ui.call.fragment.component;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.webrtc.SurfaceViewRenderer;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;

public class VideoComponent {

    private float mZoomFactor;
    private SurfaceViewRenderer mVideoView;
    private SurfaceViewRenderer mCaptureView;
    private VideoCallFragmentListener mListener;
    private final RtuClientCall mCall;
    private final ImageView mIvSwitchCamera;

    public VideoComponent(
            View container,
            VideoCallFragmentListener listener,
            RtuClientCall call
    ) {
        mListener = listener;
        mCall = call;
        mVideoView = container.findViewById(R.id.videoSurface);
        mCaptureView = container.findViewById(R.id.videoCaptureSurface);
        // The capture (local) surface is passed first and the remote surface second.
        mCall.bindVideoSurfaces(mCaptureView, mVideoView);

        mIvSwitchCamera = container.findViewById(R.id.ivSwitchCamera);

        // One detector serves both surfaces, so touches on either view count toward the same
        // double tap.
        final GestureDetector videoGestureDetector = new GestureDetector(
                container.getContext(),
                new GestureVideoListener()
        );

        final GestureDetector switchButtonGestureDetector = new GestureDetector(
                container.getContext(),
                new GestureSwitchButtonListener()
        );

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RtuLog.d("controls: dispatch touch on " + v + " for component " + VideoComponent.this.toString());
                // For a touch-down the result is true, because onDown returns true. The view then
                // keeps receiving the rest of the gesture, which double-tap detection needs.
                return videoGestureDetector.onTouchEvent(event);
            }
        });

        mCaptureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RtuLog.d("controls: dispatch touch on " + v + " for component " + VideoComponent.this.toString());
                return videoGestureDetector.onTouchEvent(event);
            }
        });

        mIvSwitchCamera.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RtuLog.d("controls: dispatch touch on " + v + " for component " + VideoComponent.this.toString());
                return switchButtonGestureDetector.onTouchEvent(event);
            }
        });
    }

    private void switchCamera() {
        mCall.getWebRTCClient().switchCamera();
    }

    /**
     * Releases the surfaces from the call before dropping the references. mCall stays set because
     * it is final.
     */
    public void onDestroy() {
        mCall.releaseVideoSurfaces();
        mCaptureView = null;
        if (mVideoView != null) {
            mVideoView.setOnTouchListener(null);
            mVideoView = null;
        }
    }

    private class GestureVideoListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoom();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true keeps later events of the gesture coming, so a double tap can still
            // be recognised after this down.
            onVideoTouchDownAction();
            return true;
        }
    }

    private class GestureSwitchButtonListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // The camera switches as soon as the finger touches the icon, not on release.
            switchCamera();
            return true;
        }
    }

    public void showCapture() {
        // Checking first skips setting the same visibility again. Preview and icon always change
        // together.
        if (mCaptureView.getVisibility() != View.VISIBLE) {
            mCaptureView.setVisibility(View.VISIBLE);
            mIvSwitchCamera.setVisibility(View.VISIBLE);
        }
    }

    public void hideCapture() {
        if (mCaptureView.getVisibility() != View.GONE) {
            mCaptureView.setVisibility(View.GONE);
            mIvSwitchCamera.setVisibility(View.GONE);
        }
    }

    private void onVideoTouchDownAction() {
        RtuLog.d("controls: dispatch onVideoTouchDown event to listener " + mListener + " from fragment " + this.toString());
        // The listener may be null, in which case the event is only logged.
        if (mListener != null) {
            mListener.onVideoTouchDownAction();
        }
    }

    private void zoom() {
        // mZoomFactor starts at the float default 0, so the first double tap goes to resetZoom and
        // sets it to 1. The next double tap takes the first branch.
        if (mZoomFactor == 1) {
            mCall.getSipCall().getLocalParamsCopy();
        } else {
            resetZoom();
        }
    }

    private void resetZoom() {
        mZoomFactor = 1f;
    }

    public void onResume() {
    }

    public void onPause() {
    }

}
