/*
 * Builds and drives the in-call control panel: the action buttons, a dialpad that sends tones, a
 * contact picker for transfer or conference, and a button that transfers the call to another
 * terminal. Most taps go through onClick, which maps the view id to an RtuClientCall action,
 * refreshes the icons with updateControls and then tells the EventListener. initControlsForState
 * sets each button's visibility and enabled flag for a call state. It runs in the constructor and
 * again when the terminal list arrives asynchronously. That callback fills
 * terminalsForCallTransfer and ibTransferToTerminal, the picker fills mSelectedPhone, and a back
 * press closes the dialpad before the picker.
 */
package ru.bralelix.rtuclient.ui.call.fragment.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.business.terminals.GetTerminalsUseCase;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.model.RtuTerminalInfo;
import ru.bralelix.rtuclient.model.RtuTerminals;
import ru.bralelix.rtuclient.ui.ContactsSelectorFragment;
import ru.bralelix.rtuclient.ui.call.CallActivity;
import ru.bralelix.rtuclient.ui.call.widget.DialpadButton;

public class ControlsComponent implements View.OnClickListener, Animation.AnimationListener {
    /**
     * Filled only by the terminal callback, with each terminal whose kind is not RTU_CLIENT. It is
     * empty until then, which keeps the terminal button hidden.
     */
    private final List<RtuTerminalInfo> terminalsForCallTransfer = new ArrayList<>();
    private final View mBaseLayout;
    private final ImageView mIbVideo, mIbSpeaker, mIbDtmf, mIbMute, mIbPause, mIbAdd;
    private final TextView mTvMute, mTvDtmfNumbers;
    private final Animation mFadeOutAnimation;
    private final View mIbCloseDialpad, mAdvancedControls, mDialpadBaseLayout;
    private final View mContactSelectContainer;
    private final Context mContext;
    private final View rootView;
    private final RtuClientCall mCall;
    private final Fragment mParentFragment;
    /**
     * Looked up inside the async callback, so it is null until terminals arrive; every use checks
     * it for null.
     */
    private View ibTransferToTerminal;
    private EventListener mListener;
    private ContactsSelectorFragment mContactSelectorFragment;
    /**
     * Null until a contact with a usable number is picked; the apply button transfers or adds only
     * when it is set.
     */
    private String mSelectedPhone = null;

    /**
     * Views and listeners are all bound before initTransferToTerminal and initControlsForState
     * run, because both touch these views. call may be null; then updateControls and onClick
     * return early.
     */
    public ControlsComponent(Fragment parentFragment, View rootView, RtuClientCall.State initialState, RtuClientCall call) {
        mParentFragment = parentFragment;
        mContext = rootView.getContext();
        this.rootView = rootView;
        mCall = call;

        mBaseLayout = rootView.findViewById(R.id.call_controls_base_layout);
        ImageView ibDecline = rootView.findViewById(R.id.ibDecline);
        ibDecline.setOnClickListener(this);

        mDialpadBaseLayout = rootView.findViewById(R.id.dialpadBaseLayout);
        // Starts INVISIBLE rather than GONE, because hideDialpad treats any other visibility as an
        // open dialpad.
        mDialpadBaseLayout.setVisibility(View.INVISIBLE);
        mAdvancedControls = rootView.findViewById(R.id.advancedControls);
        mAdvancedControls.setVisibility(View.VISIBLE);

        mIbVideo = rootView.findViewById(R.id.ibVideo);
        mIbVideo.setOnClickListener(this);
        mIbSpeaker = rootView.findViewById(R.id.ibSpeaker);
        mIbSpeaker.setOnClickListener(this);
        mIbDtmf = rootView.findViewById(R.id.ibDtmf);
        mIbDtmf.setOnClickListener(this);
        mIbMute = rootView.findViewById(R.id.ibMute);
        mTvMute = rootView.findViewById(R.id.tvMute);
        mIbMute.setOnClickListener(this);
        mIbPause = rootView.findViewById(R.id.ibPause);
        mIbPause.setOnClickListener(this);

        mTvDtmfNumbers = rootView.findViewById(R.id.tvDtmfNumbers);
        mTvDtmfNumbers.setText("");

        // This component listens to the fade-out so that onAnimationEnd can make the panel
        // invisible once hide() finishes.
        mFadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        mFadeOutAnimation.setAnimationListener(this);

        mIbCloseDialpad = rootView.findViewById(R.id.ibCloseDialpad);
        mIbCloseDialpad.setVisibility(View.INVISIBLE);
        mIbCloseDialpad.setOnClickListener(this);
        // Each of the twelve keys routes to onClick, which maps its id to a tone character.
        DialpadButton dButton = rootView.findViewById(R.id.zero);
        dButton.setOnClickListener(this);
        dButton = rootView.findViewById(R.id.one);
        dButton.setOnClickListener(this);
        dButton = rootView.findViewById(R.id.two);
        dButton.setOnClickListener(this);
        dButton = rootView.findViewById(R.id.three);
        dButton.setOnClickListener(this);
        dButton = rootView.findViewById(R.id.four);
        dButton.setOnClickListener(this);
        dButton = rootView.findViewById(R.id.five);
        dButton.setOnClickListener(this);
        dButton = rootView.findViewById(R.id.six);
        dButton.setOnClickListener(this);
        dButton = rootView.findViewById(R.id.seven);
        dButton.setOnClickListener(this);
        dButton = rootView.findViewById(R.id.eight);
        dButton.setOnClickListener(this);
        dButton = rootView.findViewById(R.id.nine);
        dButton.setOnClickListener(this);
        dButton = rootView.findViewById(R.id.star);
        dButton.setOnClickListener(this);
        dButton = rootView.findViewById(R.id.pound);
        dButton.setOnClickListener(this);

        // These two buttons use lambdas instead of onClick, so their taps skip updateControls and
        // the listener; both open the same picker in different modes.
        rootView.findViewById(R.id.transfer_call)
                .setOnClickListener(view -> showTransferContactSelect());
        mIbAdd = rootView.findViewById(R.id.ibAdd);
        mIbAdd.setOnClickListener(view -> showConferenceContactSelect());

        mContactSelectContainer = rootView.findViewById(R.id.select_contact_container);

        // The terminal list is filled asynchronously; when it arrives the controls are set again.
        initTransferToTerminal(rootView);

        // Visibility must be set before updateControls, because that method only swaps the video
        // icon while the video button is VISIBLE.
        initControlsForState(initialState);
        updateControls();
    }

    private void initTransferToTerminal(View rootView) {
        // The callback keeps only non-client terminals, finds the button, attaches this as click
        // handler when the list is non-empty, and reapplies the call's current state. onError
        // leaves the list empty and the button untouched.
        terminalsForCallTransfer.clear();
        SoftphoneApplication.Companion.getDi().getGetTerminalsUseCase().getTerminals(new GetTerminalsUseCase.OnReadyListener() {
            @Override
            public void onSuccess(RtuTerminals rtuTerminals) {
                for (Map.Entry<String, RtuTerminalInfo> entry : rtuTerminals.getTerminals().entrySet()) {
                    if (entry.getValue().getKind() != RtuTerminalInfo.TerminalKind.RTU_CLIENT)
                        terminalsForCallTransfer.add(entry.getValue());
                }
                ibTransferToTerminal = rootView.findViewById(R.id.ibTransferToTerminal);
                // The listener is attached only when at least one terminal exists, so a tap always
                // has a target.
                if (ibTransferToTerminal != null && terminalsForCallTransfer.size() > 0)
                    ibTransferToTerminal.setOnClickListener(ControlsComponent.this);
                // The list usually arrives after initControlsForState ran: apply the state again so
                // the button shows.
                if (mCall != null) initControlsForState(mCall.getState());
            }

            @Override
            public void onError() {
            }
        });
    }

    private void showConferenceContactSelect() {
        showContactSelect(ContactSelectorType.CONFERENCE);
    }

    private void showTransferContactSelect() {
        showContactSelect(ContactSelectorType.TRANSFER);
    }

    /**
     * Both modes share one toolbar and apply button, with titles chosen by type. The selector
     * fragment is created and committed once, then reused. The phone listener and apply handler
     * are replaced on each opening, so they capture the current mode.
     */
    private void showContactSelect(ContactSelectorType type) {
        int windowTitle;
        int applyBtnTitle;

        if (type == ContactSelectorType.TRANSFER) {
            windowTitle = R.string.transfer_call;
            applyBtnTitle = R.string.transfer_btn;
        } else {
            windowTitle = R.string.conference_call;
            applyBtnTitle = R.string.conference_btn;
        }

        Button transferBtn = rootView.findViewById(R.id.apply_transfer);
        transferBtn.setText(applyBtnTitle);
        Toolbar toolbar = rootView.findViewById(R.id.contacts_select_toolbar);
        toolbar.setTitle(windowTitle);

        if (mContactSelectorFragment == null) {
            mContactSelectorFragment = ContactsSelectorFragment.getInstanceBuiltIn();
            mParentFragment.getChildFragmentManager().beginTransaction()
                    .replace(R.id.list_container, mContactSelectorFragment)
                    .commit();
        }
        mContactSelectorFragment.setOnPhoneSelectedListener(phone -> {
                    // normalizeNumberForCall may yield null, which disables the apply button.
                    mSelectedPhone = Utils.normalizeNumberForCall(phone);
                    // Only a missing number disables the apply button.
                    transferBtn.setEnabled(mSelectedPhone != null);
                }
        );
        transferBtn.setOnClickListener(view -> {
            // The picker closes on every apply tap; the action runs only if a number was selected,
            // dispatched by the mode captured when it opened.
            mContactSelectContainer.setVisibility(View.GONE);
            if (mSelectedPhone != null) {
                if (type == ContactSelectorType.TRANSFER) {
                    applyTransferTo(mSelectedPhone);
                } else {
                    addToConference(mSelectedPhone);
                }
            }
        });

        // The parent's activity must be a CallActivity for the cast. System UI stays visible while
        // the picker is open, and hideContactSelect returns it to AUTO_HIDE.
        mContactSelectContainer.setVisibility(View.VISIBLE);
        ((CallActivity) mParentFragment.getActivity()).setSystemUIMode(CallActivity.SystemUIMode.VISIBLE);
    }

    /**
     * Returns true when it consumed a back press by closing an open picker.
     */
    private boolean hideContactSelect() {
        if (mContactSelectContainer.getVisibility() == View.VISIBLE) {
            mContactSelectContainer.setVisibility(View.GONE);
            ((CallActivity) mParentFragment.getActivity()).setSystemUIMode(CallActivity.SystemUIMode.AUTO_HIDE);
            return true;
        }
        return false;
    }

    /**
     * Does nothing when there is no call; the number is only logged.
     */
    private void applyTransferTo(String phone) {
        RtuLog.d("applyTransferTo " + phone);
        if (mCall != null)
            mCall.transferUnattendToPhone(phone);
    }

    private void addToConference(String phone) {
        RtuLog.d("addToConference " + phone);
        if (mCall != null)
            mCall.addContactWithPhoneToCall(phone);
    }

    public void setListener(EventListener listener) {
        mListener = listener;
        RtuLog.d("controls: set listener " + listener + " for component " + this.toString());
    }

    /**
     * Per-state table. Audio hides video and shows the terminal button only when terminals exist.
     * Video shows and enables everything but hides the terminal button. Both outgoing states show
     * the buttons but enable only the speaker. Other states, such as Incoming or End, change
     * nothing.
     */
    private void initControlsForState(RtuClientCall.State state) {
        RtuLog.d("controls: init controls for component " + this.toString() + " and state " + state);
        if (state == RtuClientCall.State.Audio) {
            mIbVideo.setVisibility(View.INVISIBLE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            // Only this branch makes the terminal button visible, which is why the terminal
            // callback reapplies the state.
            if (ibTransferToTerminal != null && terminalsForCallTransfer.size() > 0) {
                ibTransferToTerminal.setVisibility(View.VISIBLE);
                enable(ibTransferToTerminal, true);
            }
            enable(mIbVideo, true);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, true);
            enable(mIbMute, true);
            enable(mIbPause, true);
        } else if (state == RtuClientCall.State.Video) {
            mIbVideo.setVisibility(View.VISIBLE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            if (ibTransferToTerminal != null)
                ibTransferToTerminal.setVisibility(View.INVISIBLE);
            enable(mIbVideo, true);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, true);
            enable(mIbMute, true);
            enable(mIbPause, true);
            enable(mIbAdd, true);
        } else if (state == RtuClientCall.State.OutgoingAudio) {
            mIbVideo.setVisibility(View.INVISIBLE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            if (ibTransferToTerminal != null)
                ibTransferToTerminal.setVisibility(View.INVISIBLE);
            enable(mIbVideo, false);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, false);
            enable(mIbMute, false);
            enable(mIbPause, false);
            enable(mIbAdd, false);
        } else if (state == RtuClientCall.State.OutgoingVideo) {
            mIbVideo.setVisibility(View.VISIBLE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            if (ibTransferToTerminal != null)
                ibTransferToTerminal.setVisibility(View.INVISIBLE);
            enable(mIbVideo, false);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, false);
            enable(mIbMute, false);
            enable(mIbPause, false);
            enable(mIbAdd, false);
        }
    }

    private void enable(View button, boolean enabled) {
        // Disabled buttons are dimmed to alpha 0.2 and enabled ones restored to 1.
        button.setEnabled(enabled);
        if (!enabled) {
            button.setAlpha(0.2f);
        } else {
            button.setAlpha(1f);
        }
    }

    /**
     * Covers the five main buttons plus the terminal button when present; mIbAdd is not touched
     * here.
     */
    private void enableAll(boolean enabled) {
        enable(mIbVideo, enabled);
        enable(mIbSpeaker, enabled);
        enable(mIbDtmf, enabled);
        enable(mIbMute, enabled);
        enable(mIbPause, enabled);
        if (ibTransferToTerminal != null)
            enable(ibTransferToTerminal, enabled);
    }

    /**
     * Icons show what a tap will do: with the speaker on, the icon is ic_loud_off, and with the
     * mic on, the label is the mute action.
     */
    public void updateControls() {
        RtuLog.d("controls: controls update for component " + this.toString());
        if (mCall == null) {
            return;
        }
        // The video icon is refreshed only while its button is visible, so states that hide it
        // keep the old icon.
        if (mIbVideo.getVisibility() == View.VISIBLE) {
            if (mCall.isVideoStreamEnabled()) {
                mIbVideo.setImageDrawable(getDrawable(R.drawable.ic_video_off));
            } else {
                mIbVideo.setImageDrawable(getDrawable(R.drawable.ic_video_on));
            }
        }
        if (mCall.isSpeakerEnabled()) {
            mIbSpeaker.setImageDrawable(getDrawable(R.drawable.ic_loud_off));
        } else {
            mIbSpeaker.setImageDrawable(getDrawable(R.drawable.ic_loud_on));
        }
        if (mCall.isMicEnabled()) {
            mIbMute.setImageDrawable(getDrawable(R.drawable.ic_mic_off));
            mTvMute.setText(R.string.action_mute_bt);
        } else {
            mIbMute.setImageDrawable(getDrawable(R.drawable.ic_mic_on));
            mTvMute.setText(R.string.action_unmute_bt);
        }
        if (mCall.isPaused()) {
            mIbPause.setImageDrawable(getDrawable(R.drawable.ic_play));
        } else {
            mIbPause.setImageDrawable(getDrawable(R.drawable.ic_pause));
        }
    }

    private Drawable getDrawable(int id) {
        return ResourcesCompat.getDrawable(mContext.getResources(), id, null);
    }

    @Override
    public void onClick(View v) {
        // With no call, taps are dropped entirely: no action, no icon refresh and no listener
        // call.
        if (mCall == null) {
            return;
        }
        RtuLog.d("controls: dispatch click on " + v + " for component " + this.toString());
        switch (v.getId()) {
            case R.id.ibDecline:
                mCall.decline();
                break;
            case R.id.ibVideo:
                mCall.enableVideoStream(!mCall.isVideoStreamEnabled());
                break;
            case R.id.ibSpeaker:
                mCall.enableSpeaker(!mCall.isSpeakerEnabled());
                break;
            case R.id.ibDtmf:
                showDialpad();
                break;
            case R.id.ibMute:
                // Passes the current mic-enabled flag itself; the video and speaker cases pass its
                // negation.
                mCall.muteMic(mCall.isMicEnabled());
                break;
            case R.id.ibPause:
                if (mCall.isPaused()) {
                    mCall.resumeCall();
                } else {
                    mCall.pauseCall();
                }
                break;
            case R.id.ibCloseDialpad:
                hideDialpad();
                break;
            case R.id.one:
                sendDtmf('1');
                break;
            case R.id.two:
                sendDtmf('2');
                break;
            case R.id.three:
                sendDtmf('3');
                break;
            case R.id.four:
                sendDtmf('4');
                break;
            case R.id.five:
                sendDtmf('5');
                break;
            case R.id.six:
                sendDtmf('6');
                break;
            case R.id.seven:
                sendDtmf('7');
                break;
            case R.id.eight:
                sendDtmf('8');
                break;
            case R.id.nine:
                sendDtmf('9');
                break;
            case R.id.zero:
                sendDtmf('0');
                break;
            case R.id.star:
                sendDtmf('*');
                break;
            case R.id.pound:
                sendDtmf('#');
                break;
            case R.id.ibTransferToTerminal:
                transferCallToTerminal(terminalsForCallTransfer);
                break;
        }
        // Runs for every tap that got past the null check, including ids with no case, so the
        // listener always sees the click.
        updateControls();
        if (mListener != null)
            mListener.onControlClicked(v);
    }

    private void transferCallToTerminal(List<RtuTerminalInfo> terminals) {
        // One terminal transfers at once, several open a chooser, and an empty list does nothing.
        if (terminals.size() == 1) {
            mCall.transferCallToTerminal(terminals.get(0).getId());
        } else if (terminals.size() > 1) {
            showTerminalSelectionDialog(terminals);
        }
    }

    private void showTerminalSelectionDialog(List<RtuTerminalInfo> terminals) {
        String[] items = new String[terminals.size()];
        for (int i = 0; i < terminals.size(); i++) {
            // Labels follow list order, so the chosen index maps straight back to the same
            // terminal.
            items[i] = "SIP Terminal " + terminals.get(i).getId();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder
                .setTitle(R.string.select_terminal_dialog_title)
                .setItems(items, (dialog, which) -> mCall.transferCallToTerminal(terminals.get(which).getId()))
                .create()
                .show();
    }

    private void sendDtmf(char c) {
        if (mCall == null) {
            return;
        }
        // The digit display is cleared only in the constructor, so tones build up across dialpad
        // openings.
        mTvDtmfNumbers.setText(mTvDtmfNumbers.getText() + String.valueOf(c));
        mCall.sendDtmf(c);
    }

    public void hide() {
        // Only starts the fade; the layout becomes INVISIBLE in onAnimationEnd.
        if (mBaseLayout.getVisibility() == View.VISIBLE) {
            mBaseLayout.startAnimation(mFadeOutAnimation);
        }
    }

    public void show() {
        // Any running fade-out is cancelled before VISIBLE is forced, so an unfinished fade cannot
        // leave the panel hidden.
        mBaseLayout.clearAnimation();
        mBaseLayout.setVisibility(View.VISIBLE);
        RtuLog.d("controls: set view " + mBaseLayout + " visible for controls " + this.toString());
    }

    /**
     * True only for VISIBLE; a panel that is still fading out counts as visible.
     */
    public boolean getVisibility() {
        return mBaseLayout.getVisibility() == View.VISIBLE;
    }

    public boolean onBackPressed() {
        // Short-circuit: one back press closes at most one overlay, the dialpad first. It returns
        // false when neither is open, so the caller handles the press.
        return hideDialpad() || hideContactSelect();
    }

    private boolean hideDialpad() {
        if (mDialpadBaseLayout.getVisibility() != View.INVISIBLE) {
            mDialpadBaseLayout.setVisibility(View.INVISIBLE);
            mIbCloseDialpad.setVisibility(View.INVISIBLE);
            mAdvancedControls.setVisibility(View.VISIBLE);
            return true;
        } else {
            return false;
        }
    }

    private void showDialpad() {
        mDialpadBaseLayout.setVisibility(View.VISIBLE);
        mIbCloseDialpad.setVisibility(View.VISIBLE);
        mAdvancedControls.setVisibility(View.INVISIBLE);
    }

    /**
     * Simulated taps go through onClick, so the icon refresh and the listener call happen as for a
     * real tap.
     */
    public void pressPauseResume() {
        mIbPause.callOnClick();
    }

    public void pressMute() {
        mIbMute.callOnClick();
    }

    public void setEnabled(boolean enable) {
        RtuLog.d("controls: set controls enabled " + enable + " for controls " + this.toString());
        enableAll(enable);
    }

    // AnimationListener
    @Override
    public void onAnimationEnd(Animation animation) {
        // Only this component's own fade-out hides the panel.
        if (animation == mFadeOutAnimation) {
            mBaseLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Chooses the titles and the action of the shared contact picker.
     */
    private enum ContactSelectorType {
        TRANSFER, CONFERENCE
    }

    public interface EventListener {
        void onControlClicked(View v);
    }

}
