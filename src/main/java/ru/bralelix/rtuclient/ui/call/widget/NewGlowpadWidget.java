/*
 * Hosts an incoming-call widget inflated from a layout and maps the target the user drags to onto
 * audio answer, video answer or decline through a listener. While its window is visible, a handler
 * timer pings the windrose once a second. showVideoTarget swaps the target icon and background
 * arrays between audio-only and audio-plus-video sets.
 */
package ru.bralelix.rtuclient.ui.call.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.bralelix.rtuclient.R;

public class NewGlowpadWidget extends LinearLayout {

    private WindroseWidget mWindrose;

    /**
     * The Handler is created while the widget is constructed, so it posts to that thread's looper.
     */
    private UpdateTimer mUpdateTimer = new UpdateTimer();
    private GlowpadListener mListener;

    public interface GlowpadListener {
        void acceptCallAudio();

        void acceptCallVideo();

        void declineCall();
    }

    class UpdateTimer {
        Handler mHandler;
        boolean active = false;

        UpdateTimer() {
            super();
            mHandler = new Handler();
        }

        /**
         * Each run reschedules itself only while active. Calling this again before a pending run
         * fires, for example stop then start within a second, replaces the pending run.
         */
        void startTimer() {
            active = true;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(() -> {
                    // stopTimer does not remove a run that is already posted. That run still
                    // fires, finds active false and neither pings nor reschedules.
                    if (active) {
                        mWindrose.ping();
                    }
                    if (active) {
                        startTimer();
                    }
                }, 1000);
            }
        }

        void stopTimer() {
            active = false;
        }

    }

    public NewGlowpadWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater li = LayoutInflater.from(context);
        addView(li.inflate(R.layout.windrose, this, false));

        mWindrose = findViewById(R.id.incomingCallWidget);

        mWindrose.setOnTriggerListener(new WindroseWidget.OnTriggerListener() {
            @Override
            public void onGrabbed(View v, int handle) {
            }

            @Override
            public void onReleased(View v, int handle) {
            }

            @Override
            public void onTrigger(View v, int target) {
                // Target 2 answers with audio, 0 declines and 3 answers with video; other targets
                // are ignored. setListener must be called before a target can be triggered,
                // because mListener is used without a null check.
                if (target == 2) {
                    mListener.acceptCallAudio();
                } else if (target == 0) {
                    mListener.declineCall();
                } else if (target == 3) {
                    mListener.acceptCallVideo();
                }
            }

            @Override
            public void onGrabbedStateChange(View v, int handle) {
            }
        });

    }

    public void setListener(GlowpadListener listener) {
        mListener = listener;
    }

    public void showVideoTarget(boolean show) {
        if (show) {
            mWindrose.setTargetResources(R.array.incoming_call_widget_video_targets);
            mWindrose.setTargetBkgResources(R.array.incoming_call_widget_video_targets_bkg);
        } else {
            mWindrose.setTargetResources(R.array.incoming_call_widget_audio_targets);
            mWindrose.setTargetBkgResources(R.array.incoming_call_widget_audio_targets_bkg);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The pings run only while the window is visible, so a hidden screen does not keep posting
        // work.
        if (visibility == VISIBLE) {
            mUpdateTimer.startTimer();
        } else {
            mUpdateTimer.stopTimer();
        }
    }

}
