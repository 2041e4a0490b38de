/* Stand-in for the WebRTC Android SDK (org.webrtc), because its Maven artifacts are not served here and its native media engine runs only on Android. Only the members the app calls. */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A plain SurfaceView that takes frames: it keeps the settings it is given and the size of the
 * last frame, and tells its RendererEvents about the first frame and size changes.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context sharedContext;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean enableHardwareScaler;
    private boolean mirror;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth, frameHeight, frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.sharedContext = sharedContext;
        this.rendererEvents = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
        frameWidth = frameHeight = frameRotation = 0;
    }

    /** May be called more than once. */
    public synchronized void release() {
        initialized = false;
        sharedContext = null;
        rendererEvents = null;
    }

    public synchronized void setEnableHardwareScaler(boolean enabled) {
        enableHardwareScaler = enabled;
    }

    public synchronized void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first, changed;
        synchronized (this) {
            if (!initialized) return;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            changed = frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight
                    || frame.getRotation() != frameRotation;
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
            events = rendererEvents;
        }
        if (events != null) {
            if (first) events.onFirstFrameRendered();
            if (changed) events.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
        }
        postInvalidate();
    }
}
