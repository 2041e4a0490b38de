/*
 * Shared base for screens of a call in progress. Subclasses call init from onCreateView to inflate
 * their layout and build a ControlsComponent, then reach it through getControlsComponent. On
 * attach it points the hardware volume keys at the voice-call stream. On resume it shows a centred
 * toast while a GSM call is active, and headset or media keys end the call. A controls-update
 * event refreshes the controls, and other event codes are left to subclasses.
 */
package ru.bralelix.rtuclient.ui.call.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.data.providers.gsm_state.GsmStateProvider;
import ru.bralelix.rtuclient.ui.call.CallActivity;
import ru.bralelix.rtuclient.ui.call.fragment.component.ControlsComponent;

public class BaseOngoingCallFragment extends CallFragment {

    /**
     * Taken from the application's DI container when the fragment object is built, before any
     * lifecycle callback.
     */
    private final GsmStateProvider gsmStateProvider = SoftphoneApplication.Companion.getDi().getGsmStateProvider();

    private Context mContext;
    private ControlsComponent mControlsComponent;

    protected View init(LayoutInflater inflater, int resId, ViewGroup container) {
        View view = inflater.inflate(resId, container, false);

        mContext = view.getContext();

        // The controls built below need the call, so it is fetched from the hosting activity when
        // attach has not set it.
        if (mCall == null) {
            RtuLog.d("mCall is null, possibly CallFragment::onAttach wasn't called. Trying to recover...");
            if (mContext instanceof Activity)
                mCall = ((CallActivity) mContext).callForActivity();
        }

        mControlsComponent = new ControlsComponent(this, view, getState(), mCall);

        return view;
    }

    protected ControlsComponent getControlsComponent() {
        if (mControlsComponent == null)
            throw new RuntimeException("Incorrect layout resource or method BaseOngoingCallFragment.init was not called.");
        return mControlsComponent;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        RtuLog.d("dbg: setVolumeControlStream(STREAM_VOICE_CALL)");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (gsmStateProvider.isInGsmCall())
            showNotificationAboutGsmCall();
    }

    @Override
    public boolean onBackPressed() {
        // Back closes an open dialpad or contact picker; otherwise the call screen lets the phone
        // screen come forward.
        return getControlsComponent().onBackPressed();
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // mapped keys:
        if (mCall != null && (key == KeyEvent.KEYCODE_HEADSETHOOK ||
                key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                key == KeyEvent.KEYCODE_MEDIA_PLAY ||
                key == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            // One press of the headset button or of a media play/pause key ends the call. With no
            // call, or with any other key, the base returns false.
            mCall.decline();
            return true;
        }

        return super.onKeyDown(key, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // mapped keys:
        if (mCall != null && repeatCount == 2 && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            mCall.decline();
            return true;
        }

        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    private void showNotificationAboutGsmCall() {
        // Every $(APP_NAME) in the alert string is replaced with the app name. mContext was set in
        // init, which runs from onCreateView before onResume.
        String text = getString(R.string.gsm_alert).replace("$(APP_NAME)", getString(R.string.app_name));
        Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onNewEvent(int what, Intent data) {
        // Only the controls update is handled here, refreshing them. Subclasses call super first,
        // then handle their own codes. Before the view exists there are no controls to refresh.
        if (what == Constants.EVENT_UPDATE_CALL_CONTROLS && mControlsComponent != null)
            mControlsComponent.updateControls();
    }
}
