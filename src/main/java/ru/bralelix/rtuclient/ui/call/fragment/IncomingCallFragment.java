/*
 * Shows a ringing incoming call with answer and decline controls, caller info and audio info, all
 * bound to the call taken at attach. Hardware keys act on that call: one headset or media press
 * answers with audio, a volume key silences the ringing, and the same headset or media keys
 * reported with a repeat count of 2 decline. Keys that match none of these go to the base, which
 * reports them as not handled.
 */
package ru.bralelix.rtuclient.ui.call.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.ui.call.fragment.component.AudioInfoComponent;
import ru.bralelix.rtuclient.ui.call.fragment.component.IncomingComponent;
import ru.bralelix.rtuclient.ui.call.fragment.component.UserInfoComponent;

public class IncomingCallFragment extends CallFragment {

    /**
     * Taken from the DI container when the fragment is built and handed to the incoming controls.
     */
    private final CallManager callManager = SoftphoneApplication.Companion.getDi().getCallManager();

    private IncomingComponent mIncomingComponent;
    private UserInfoComponent userInfoComponent;
    private AudioInfoComponent mAudioInfoComponent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_incoming_fragment, container, false);

        mIncomingComponent = new IncomingComponent(view, mCall, callManager);

        userInfoComponent = new UserInfoComponent(view, mCall);

        mAudioInfoComponent = new AudioInfoComponent(view, getState(), getDuration());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        IncomingComponent ic = mIncomingComponent;
        mIncomingComponent = null;
        // Each field is cleared before recycle, so nothing later reaches a released block.
        ic.recycle();

        UserInfoComponent uic = userInfoComponent;
        userInfoComponent = null;
        uic.recycle();

        AudioInfoComponent aic = mAudioInfoComponent;
        mAudioInfoComponent = null;
        aic.recycle();
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_HEADSETHOOK ||
                key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                key == KeyEvent.KEYCODE_MEDIA_PLAY ||
                key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // A single press answers. The same keys with a repeat count of 2 decline instead, in
            // onKeyMultiple.
            mCall.acceptAudio();
            return true;
        } else if (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys only stop the ringing and are reported as handled, without answering or
            // declining.
            mCall.stopRinging();
            return true;
        }
        return super.onKeyDown(key, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // mapped keys:
        if (repeatCount == 2 && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            mCall.decline();
            return true;
        }

        return super.onKeyMultiple(keyCode, repeatCount, event);
    }
}
