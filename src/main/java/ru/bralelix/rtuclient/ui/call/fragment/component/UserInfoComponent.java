/*
 * Fills the caller panel of a call screen with the remote number, job title, avatar and display
 * name. The constructor finds the views and runs update once, and recycle later drops every view
 * and context reference. The number, job title and avatar come from synchronous contact lookups by
 * the remote number. The display name is resolved through an asynchronous account lookup and
 * written to its view when the callback arrives. Each text view is shown only when its text is
 * non-empty and is set gone otherwise.
 */
package ru.bralelix.rtuclient.ui.call.fragment.component;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.UIUtils;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.RtuAccount;
import ru.bralelix.rtuclient.model.RtuService;

/**
 * Виджет, отображающий краткую информацию о звонящем.
 */

public class UserInfoComponent {

    private TextView tvNumber;
    private TextView tvDisplayName;
    private TextView tvHeldPost;
    private ImageView ivAvatar;
    private Context context;

    public UserInfoComponent(View container, RtuClientCall call) {
        this.context = container.getContext();
        this.ivAvatar = container.findViewById(R.id.ivAvatar);
        this.tvNumber = container.findViewById(R.id.tvNumber);
        this.tvDisplayName = container.findViewById(R.id.tvDisplayName);
        this.tvHeldPost = container.findViewById(R.id.tvHeldPost);

        this.update(call);
    }

    public void recycle() {
        context = null;
        ivAvatar = null;
        tvNumber = null;
        tvDisplayName = null;
        tvHeldPost = null;
    }

    private void update(RtuClientCall currentCall) {
        String number = null;
        String heldPost = null;
        Uri avatarUri = null;

        // With no call, getDisplayNameForCall is not called, so the display name view keeps its
        // layout state, while number, job title and avatar stay null and their views are hidden.
        if (currentCall != null) {
            getDisplayNameForCall(context, currentCall,
                    displayName -> setViewTextAndVisibilityIfDataExist(tvDisplayName, displayName));
            number = currentCall.getRemoteNumber();
            heldPost = AndroidContactOperations.findHeldPostForContactByNumber(context, currentCall.getRemoteNumber());
            avatarUri = AndroidContactOperations.findImageUriForContactByNumber(context, currentCall.getRemoteNumber());
        }

        this.setViewTextAndVisibilityIfDataExist(this.tvNumber, number);
        this.setViewTextAndVisibilityIfDataExist(this.tvHeldPost, heldPost);
        // ivAvatar is null after recycle, or when the layout has no view with this id.
        if (this.ivAvatar != null) {
            if (avatarUri != null) {
                this.ivAvatar.setImageURI(avatarUri);
                UIUtils.visible(this.ivAvatar);
            } else {
                UIUtils.gone(this.ivAvatar);
            }
        }
    }

    /**
     * Shared by every text row: a null view is skipped, and a null or empty text hides the view
     * instead of showing a blank line.
     */
    private void setViewTextAndVisibilityIfDataExist(final TextView v, final String text) {
        if (v == null) {
            return;
        }
        if (!TextUtils.isEmpty(text)) {
            v.setText(text);
            UIUtils.visible(v);
        } else {
            UIUtils.gone(v);
        }
    }

    /**
     * Picks a name by priority: the contact name, then the name carried by the call, then a name
     * from the account service that owns the number, and finally the raw number. With a null call,
     * the listener at once gets an empty name, which the view helper treats as absent.
     */
    public void getDisplayNameForCall(
            Context context,
            RtuClientCall activeCall,
            OnReadyListener listener
    ) {
        if (activeCall == null) {
            listener.onReady("");
            return;
        }
        String number = activeCall.getRemoteNumber();
        // Both local names are looked up before the account request so that both callbacks can use
        // them.
        String displayNameFromContact = AndroidContactOperations.findDisplayNameForContactByNumber(context, number);
        String displayNameFromCall = activeCall.getRemoteDisplayName();
        SoftphoneApplication.Companion.getDi().getRtuAccountGateway().getAccount(new RtuAccountGateway.OnReadyListener() {
            @Override
            public void onSuccess(RtuAccount account) {
                RtuService contact = account.findServiceByNumber(number);
                String commandDisplayName = null;
                if (contact != null) {
                    // For example, when no contact name or call name exists and the number belongs
                    // to a voicemail-access service, the listener gets the localized voicemail
                    // string rather than the command's text.
                    if (contact.getCommand().equals(RtuService.Command.VOICE_MAIL_BOX_ACCESS)) {
                        commandDisplayName = context.getString(R.string.voicemail);
                    } else {
                        commandDisplayName = contact.getCommand().toString();
                    }
                } else {
                    commandDisplayName = null;
                }
                if (!TextUtils.isEmpty(displayNameFromContact)) {
                    listener.onReady(displayNameFromContact);
                } else if (!TextUtils.isEmpty(displayNameFromCall)) {
                    listener.onReady(displayNameFromCall);
                } else if (!TextUtils.isEmpty(commandDisplayName)) {
                    listener.onReady(commandDisplayName);
                } else {
                    listener.onReady(number);
                }
            }

            @Override
            public void onError(Exception error) {
                // Without the account, the service-command step is skipped and the chain falls
                // back straight to the number.
                if (!TextUtils.isEmpty(displayNameFromContact)) {
                    listener.onReady(displayNameFromContact);
                } else if (!TextUtils.isEmpty(displayNameFromCall)) {
                    listener.onReady(displayNameFromCall);
                } else {
                    listener.onReady(number);
                }
            }
        });
    }

    private interface OnReadyListener {
        void onReady(final String displayName);
    }
}
