/*
 * Full-screen call screen that tracks one call by its uid tag, turns intents and event-manager
 * events for that call into state changes for CallContext, and shows the fragments it is handed
 * through onNewFragment. The activity passes itself to CallContext as both listener and fragment
 * factory, and getFragmentForState maps each call state to a new fragment. Fragments go through a
 * queue and are committed only while the activity is resumed; onResume drains whatever was queued
 * while paused. A proximity-driven wake lock turns the screen off near the face, and the system
 * bars are hidden again 3 seconds after they reappear in AUTO_HIDE mode.
 */
package ru.bralelix.rtuclient.ui.call;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obvovio.rtuclient.call.CallContext;
import com.obvovio.rtuclient.call.CallContextListener;
import com.obvovio.rtuclient.call.fragment.CallFragmentFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.SoftphoneEventListener;
import ru.bralelix.rtuclient.core.client.EventManager;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import ru.bralelix.rtuclient.ui.call.fragment.AudioCallFragment;
import ru.bralelix.rtuclient.ui.call.fragment.EndCallFragment;
import ru.bralelix.rtuclient.ui.call.fragment.IncomingCallFragment;
import ru.bralelix.rtuclient.ui.call.fragment.LoadingFragment;
import ru.bralelix.rtuclient.ui.call.fragment.OutgoingVideoCallFragment;
import ru.bralelix.rtuclient.ui.call.fragment.VideoCallFragment;

/**
 * Activity from where the calls are controlled (redirecting, holding, muting, hangup).
 * Also additional user action controls are executed depending on current call state (accept, decline).
 * <p/>
 * The Activity is responsible to show an appropriated full-screen window and listens to {@link RtuClientCall.State}
 * changes to update the appropriated fragment.
 */
public class CallActivity extends AppCompatActivity implements
        SensorEventListener,
        SoftphoneEventListener,
        CallContextListener,
        CallFragmentFactory {
    private static final String TAG = CallActivity.class.getSimpleName();

    private static final int SYSTEM_UI_AUTO_HIDE_TIME_MS = 3000;

    private final CallManager callManager = SoftphoneApplication.Companion.getDi().getCallManager();
    private final EventManager eventManager = SoftphoneApplication.Companion.getDi().getEventManager();

    //todo inject it
    private CallContext mCallContext;
    /**
     * Set in onResume and onPause and read in onNewFragment; volatile so any thread calling
     * onNewFragment sees the latest value.
     */
    private volatile boolean mIsActivityPaused;
    /**
     * Uid tag of the call shown here. The first intent sets it, a tag for another existing call
     * switches it, and building the End fragment clears it to null, after which onNewEvent ignores
     * every event.
     */
    private String mCallUidTag;

    /**
     * Fragments waiting to be committed; onNewFragment adds to it and processPendingFragments
     * drains it.
     */
    private final BlockingQueue<Fragment> mPendingFragments = new LinkedBlockingQueue<>(); // MT UI thread + MT GUI push calls

    private final Handler systemUIAutoHideHandler = new Handler(Looper.getMainLooper());
    private CallActivity.SystemUIMode systemUIMode = CallActivity.SystemUIMode.AUTO_HIDE;

    private Sensor proximity;
    private SensorManager sensorManager;

    /**
     * Passed as the wake lock level to PowerManager.newWakeLock in onResume.
     */
    private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
    private PowerManager.WakeLock proximityWakelock;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Events from other sensors are ignored.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // values[0] is the distance in centimetres. The threshold is the sensor's maximum
            // range capped at 3: with a maximum of 5, a reading of 0 is near and 5 is far; with a
            // binary sensor whose maximum is 1, 0 is near and 1 is far.
            float proximity = sensorEvent.values[0];
            float range = Math.min(sensorEvent.sensor.getMaximumRange(), 3.0f);

            if (proximity < range) {
                // The wake lock is created in onResume just before the listener is registered, so
                // it is non-null whenever sensor events arrive.
                if (!proximityWakelock.isHeld()) {
                    // The timeout lets the lock drop by itself if no far reading ever comes.
                    proximityWakelock.acquire(10 * 60 * 1000L /*10 minutes*/);
                }
            } else if ((proximityWakelock != null) && proximityWakelock.isHeld()) {
                // The screen stays off until the object actually moves away.
                proximityWakelock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        RtuLog.d("[ProximitySensor]", "onAccuracyChanged accuracy " + accuracy);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RtuLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), android.R.color.black, null));
        // Lets the call screen appear over the lock screen, wake the display and keep it on.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        initSystemUI();

        setContentView(R.layout.call_activity);

        // The activity is both the listener and the fragment factory for this context.
        mCallContext = new CallContext(this, this);
        mIsActivityPaused = false;

        // The subscription lasts until onDestroy, so events also arrive while paused; fragments
        // they produce wait in the queue.
        eventManager.subscribe(this);

        RtuLog.d("CallActivity.onCreate(this=" + this + ", intent=" + getIntent() + ")");

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        processIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        RtuLog.d("CallActivity.onNewIntent(this=" + this + ", intent=" + getIntent() + ")");
        processIntent();
    }

    /**
     * Order matters: adopt a tag if none is set, finish if the current call is gone, switch calls
     * if the intent names another one, then run the intent action or re-render the current state.
     */
    private void processIntent() {
        final Intent intent = getIntent();
        if (intent == null) {
            return; // we should never be here
        }

        final String callUidTag = intent.getStringExtra("EXTRA_CALL_UID_TAG");
        if (callUidTag == null) {
            return; // we should never be here
        }

        RtuLog.d("CallActivity.processIntent(), get calUid = " + callUidTag + ", current mCallUidTag = " + mCallUidTag);

        if (mCallUidTag == null) {
            mCallUidTag = callUidTag;
        }

        // Looked up with the current tag before any switch, so if the current call no longer
        // exists the activity finishes even when the intent names another call.
        RtuClientCall call = callForActivity();
        if (call == null) {
            finish();
            return;
        }

        // A tag the call manager does not know is ignored and its action is not run. Otherwise the
        // old call is paused, the tag is switched and the new call is resumed.
        if (!callUidTag.equals(mCallUidTag)) {
            // user take another call in this activity, it means, that the current call is transparent
            if (callManager.callForUidTag(callUidTag) == null) {
                return;
            }
            call.pauseCall();

            mCallUidTag = callUidTag;
            call = callForActivity();
            call.resumeCall();
        }

        final String action = intent.getAction();
        if (action != null) {
            // Answer and decline actions return without calling handleCallState here.
            switch (action) {
                case "ACTION_CALL_ANSWER":
                    call.acceptAudio();
                    return;
                case "ACTION_CALL_DECLINE":
                    call.decline();
                    return;
                case "ACTION_CALL_ANSWER_VIDEO":
                    call.acceptVideo();
                    return;
            }
        }
        // Without a known action, the UI is rebuilt from the call's current state, for example
        // when the activity is reopened for the same call.
        mCallContext.handleCallState(call, call.getState());
    }

    @Override
    protected void onResume() {
        RtuLog.d(TAG, "onResume");
        super.onResume();
        // On devices without a proximity sensor there is no wake lock and no sensor listener. A
        // new wake lock is created on each resume.
        if (proximity != null) {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            proximityWakelock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "rtuclient:voip");
            sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_UI);
        }
        // For all states, when resuming from locked mode
        mIsActivityPaused = false;
        // Commits fragments queued while the activity was paused.
        processPendingFragments();
    }

    @Override
    protected void onPause() {
        RtuLog.d(TAG, "onPause");
        super.onPause();
        mIsActivityPaused = true;
        sensorManager.unregisterListener(this);
        // Plain release, unlike the proximity flag used in onSensorChanged, so the screen is not
        // held off once the activity leaves the foreground.
        if (proximityWakelock != null && proximityWakelock.isHeld()) {
            proximityWakelock.release();
        }
    }

    @Override
    public void onDestroy() {
        RtuLog.d(TAG, "onDestroy");
        eventManager.unsubscribe(this);
        sensorManager.unregisterListener(this);
        if (proximityWakelock != null && proximityWakelock.isHeld()) {
            proximityWakelock.release();
        }
        super.onDestroy();
    }

    @Override
    public void onNewEvent(int eventType, Intent data) {
        RtuLog.d("controls: activity received event " + eventType + " with data " + data);

        final String callUidTag = data.getStringExtra("EXTRA_CALL_UID_TAG");
        String mActiveCallId = mCallUidTag;
        // Events without a tag, or for a call other than the shown one, are dropped, including all
        // events after the End state cleared the tag.
        if (mActiveCallId == null || callUidTag == null || !mActiveCallId.equals(callUidTag)) {
            return;
        }

        if (eventType == Constants.EVENT_NEW_CALL_STATE) {
            RtuLog.i("RECEIVE_EVENT", "CallActivity <- EVENT_NEW_CALL_STATE");
            // The state arrives by enum name; a missing or unknown name makes valueOf throw.
            final RtuClientCall.State eventState = RtuClientCall.State.valueOf(data.getStringExtra("EXTRA_CALL_STATE"));
            RtuClientCall call = callForActivity();
            mCallContext.handleCallState(call, eventState);
        } else {
            mCallContext.onNewEvent(eventType, data);
        }
    }

    /**
     * Polls until the queue is empty, replacing the container content with each fragment in turn;
     * loading and incoming fragments skip the fade animation.
     */
    private void processPendingFragments() {
        FragmentManager fragmentManager = CallActivity.this.getSupportFragmentManager();
        Fragment fragment;
        while ((fragment = mPendingFragments.poll()) != null) {
            RtuLog.i("CallActivity::processPendingFragments(): " + fragment.getClass().getName());
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);

            if (!(fragment instanceof LoadingFragment) && !(fragment instanceof IncomingCallFragment)) {
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            // A commit after the activity state is saved throws IllegalStateException; it is
            // logged, and the fragment, already polled, is not shown.
            try {
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                RtuLog.e("CallActivity::processPendingFragments(): transaction failed", e);
            }
        }
    }

    @Override
    public void onNewFragment(Fragment fragment) {
        // An end screen drops everything still queued. If Incoming and Audio fragments were queued
        // while paused and End arrives, only End remains.
        if (fragment instanceof EndCallFragment) {
            mPendingFragments.clear();
        }
        mPendingFragments.add(fragment);

        if (mIsActivityPaused) {
            RtuLog.i(TAG, "CallActivity::onNewFragment(): Activity is in paused state. Added to the queue.");
            return;
        }
        RtuLog.i(TAG, "CallActivity::onNewFragment: " + fragment.getClass().getName());
        processPendingFragments();
    }

    @Override
    public void finishCall() {
        RtuLog.d(TAG, "CallActivity.finishCall() ");
        // With another call still active, the activity starts again with the focused call's tag
        // instead of finishing. The tag was cleared at End, so processIntent adopts the new one.
        if (!callManager.hasActiveCall()) {
            finish();
        } else {
            CallActivity.showCallActivity(getApplicationContext(), callManager.getFocusedCall().getUidTag());
        }
    }

    @Override
    public void finish() {
        RtuLog.d(TAG, "CallActivity.finish() ");
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // CallContext handles back first; if it does not, PhoneActivity is brought to the front
        // and this activity is not finished.
        if (!mCallContext.onBackPressed()) {
            startActivity(new Intent(this, PhoneActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (mCallContext.onKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (mCallContext.onKeyMultiple(keyCode, repeatCount, event)) {
            return true;
        } else {
            return super.onKeyMultiple(keyCode, repeatCount, event);
        }
    }

    /**
     * Returns a new fragment on each call, and both incoming states use IncomingCallFragment. End
     * also clears the call tag, and any state not listed throws.
     */
    @Override
    public Fragment getFragmentForState(RtuClientCall.State state) {
        RtuLog.d("getFragmentForState " + state.toString());

        if (state == RtuClientCall.State.OutgoingAudio || state == RtuClientCall.State.Audio) {
            return new AudioCallFragment();
        } else if (state == RtuClientCall.State.Connected) {
            return new LoadingFragment();
        } else if (state == RtuClientCall.State.Incoming) {
            return new IncomingCallFragment();
        } else if (state == RtuClientCall.State.IncomingWithExist) {
            return new IncomingCallFragment();
        } else if (state == RtuClientCall.State.End) {
            mCallUidTag = null;
            return new EndCallFragment();
        } else if (state == RtuClientCall.State.Video) {
            return new VideoCallFragment();
        } else if (state == RtuClientCall.State.OutgoingVideo) {
            return new OutgoingVideoCallFragment();
        }

        throw new RuntimeException("Unsupported state - " + state);
    }

    /**
     * Null when the tag is null or the call manager does not know it.
     */
    public RtuClientCall callForActivity() {
        return callManager.callForUidTag(mCallUidTag);
    }

    public static void showCallActivity(Context context, String callUidTag) {
        RtuLog.i("CallActivity.showCallActivity()");
        Intent startNewActivityIntent = new Intent(context, CallActivity.class);
        startNewActivityIntent.putExtra("EXTRA_CALL_UID_TAG", callUidTag);
        // NEW_TASK is required because callers such as finishCall pass a non-activity context.
        startNewActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startNewActivityIntent);
    }

    private void initSystemUI() {
        setSystemUIMode(SystemUIMode.AUTO_HIDE);

        // Each time the status bar becomes visible in AUTO_HIDE mode, another hide is posted for
        // 3000 ms later; VISIBLE mode cancels these.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            // status bar shown again: hide it after a delay
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && systemUIMode == SystemUIMode.AUTO_HIDE)
                systemUIAutoHideHandler.postDelayed(this::hideSystemUI, SYSTEM_UI_AUTO_HIDE_TIME_MS);
        });
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION    // hide navigation
                        | View.SYSTEM_UI_FLAG_FULLSCREEN    // hide status
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
    }

    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    public void setSystemUIMode(SystemUIMode mode) {
        systemUIMode = mode;
        if (mode == SystemUIMode.VISIBLE) {
            // Removes every pending hide callback on this handler, so a delayed hide cannot cover
            // the bars after they are made visible.
            systemUIAutoHideHandler.removeCallbacksAndMessages(null);
            showSystemUI();
        } else {
            hideSystemUI();
        }
    }

    public enum SystemUIMode {
        VISIBLE, AUTO_HIDE
    }
}
