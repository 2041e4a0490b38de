/*
 * Turns softphone events into Android status-bar notifications for calls, do-not-disturb, contact
 * sync, missed calls, unheard voicemail, connectivity status and instant messages. start
 * subscribes this object to the event manager and registers a receiver; onNewEvent then dispatches
 * each event by type to one show or update method. Each of those methods builds a
 * NotificationCompat notification and posts or cancels it under a fixed id, or under a per-call id
 * carried by the event. Instant-message events go to ImNotificationHandler, which calls back into
 * showSingleNotification, showExpandedNotification or clearNotification. Events that arrive before
 * start or after stop are dropped through mIsActive.
 */
package ru.bralelix.rtuclient.core.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.bralelix.webrtc.sip.SipCallLog;

import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.R;
import ru.bralelix.rtuclient.core.SoftphoneEventListener;
import ru.bralelix.rtuclient.core.client.EventManager;
import ru.bralelix.rtuclient.core.gcm.message.ImHideMessage;
import ru.bralelix.rtuclient.core.gcm.message.ImMessage;
import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.core.service.CallActivityService;
import ru.bralelix.rtuclient.data.providers.network_state.NetworkStateProvider;
import ru.bralelix.rtuclient.data.repositories.history.HistoryRepository;
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.vendor.VendorConfig;

/**
 *  Show different notifications: incoming calls, call info (actual during the call), sync contacts info, missed call event,voice mail event.
 */
public class AppNotificationManager implements SoftphoneEventListener, ImNotificationHandler.Delegate {

    /**
     * Log tag for RtuLog lines written by this class.
     */
    private static final String TAG = "AppNotificationManager";

    /**
     * Channel ids that builders name. They must match the ids created in
     * createNotificationChannel: REGULAR is high importance with a badge, INCOMING_CALL is high
     * importance with lights and no sound, and SILENT is low importance with no sound and no
     * badge.
     */
    private static final String REGULAR_CHANNEL_ID = "rtuclient_channel_regular";
    private static final String INCOMING_CALL_CHANNEL_ID = "rtuclient_channel_incomming_call";
    private static final String SILENT_CHANNEL_ID = "rtuclient_channel_system";

    /**
     * Fixed notification ids. Posting again with the same id replaces the earlier notification, so
     * each category shows at most one entry. CALL_NOTIFICATION is only the fallback when a call
     * event lacks EXTRA_CALL_NOTIFICATION_ID, which lets separate calls hold separate entries.
     */
    private static final int OFFLINE_NOTIFICATION = 4002;
    private static final int CALL_NOTIFICATION = 4003;
    private static final int CALL_INFO_NOTIFICATION = 4004;
    private static final int DND_EVENTS_NOTIFICATION = 4005;
    private static final int CONTACTS_SYNC_NOTIFICATION = 4006;
    private static final int MISSED_EVENTS_NOTIFICATION = 4007;
    private static final int VOICEMAIL_NOTIFICATION = 4008;
    private static final int IM_NOTIFICATION_ID = 4009;

    /**
     * System notification service, looked up once in the constructor and used for every notify and
     * cancel.
     */
    private final NotificationManager mNM;
    /**
     * Application context derived from the passed context. It is used for resources, pending
     * intents, services and receiver registration.
     */
    private final Context mContext;
    private final CallManager callManager;
    private final EventManager eventManager;

    /**
     * True between start and stop. It gates onNewEvent, and it makes a repeated start or stop do
     * nothing.
     */
    private boolean mIsActive;
    /**
     * Set only while active; stop unregisters it and clears the reference.
     */
    private CancelReceiver cancelReceiver;
    /**
     * Keeps the instant-message state and chooses which of the Delegate methods below to call.
     */
    private final ImNotificationHandler mImNotificationHandler;

    private final NetworkStateProvider networkStateProvider;
    private final HistoryRepository historyRepository;
    private final SettingsRepository settingsRepository;

    /**
     * Stores the collaborators and creates the channels. Nothing is shown and no events are
     * received until start is called.
     */
    public AppNotificationManager(Context context, SettingsRepository settingsRepository,
                                  EventManager eventManager, CallManager callManager,
                                  HistoryRepository historyRepository, NetworkStateProvider networkStateProvider) {
        this.mContext = context.getApplicationContext();

        this.settingsRepository = settingsRepository;
        this.eventManager = eventManager;
        this.callManager = callManager;
        this.historyRepository = historyRepository;
        this.networkStateProvider = networkStateProvider;

        this.mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Passing this as the delegate routes the handler's notifications through
        // showSingleNotification, showExpandedNotification and clearNotification. mNM is assigned
        // first, so it is set when those callbacks run.
        this.mImNotificationHandler = new ImNotificationHandler(mContext, this);

        // Create channel to show notifications.
        if (Utils.hasOreo()) {
            // Notification channels exist only from API 26 on. Creating a channel whose id already
            // exists only updates its name and description, so the user's sound and importance
            // choices survive each construction.
            createNotificationChannel();
        }
    }


    @RequiresApi(26)
    private void createNotificationChannel() {
        // All three channels share the app name and one description; they differ in importance,
        // sound, badge and lights.
        String channelName = getString(R.string.app_name);
        String channelDescription = getString(R.string.channel_description);

        NotificationChannel channel = new NotificationChannel(REGULAR_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelDescription);
        channel.setShowBadge(true);
        mNM.createNotificationChannel(channel);

        // Low importance and a null sound, so notifications on this channel appear without an
        // audible alert.
        channel = new NotificationChannel(SILENT_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        mNM.createNotificationChannel(channel);

        // High importance allows heads-up and full-screen display for incoming calls, but the
        // channel plays no sound of its own.
        channel = new NotificationChannel(INCOMING_CALL_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelDescription);
        channel.enableLights(true);
        channel.setLightColor(2699601);
        channel.setSound(null, null);
        mNM.createNotificationChannel(channel);
    }

    /**
     * Shorthand for resolving a string resource through the application context.
     */
    private String getString(int resId) {
        return mContext.getString(resId);
    }

    /**
     * Starts listening for both softphone event actions and for the IM delete broadcast. It then
     * removes every notification this app has posted, so after a start nothing is shown until
     * events arrive.
     */
    public void start() {
        if (!mIsActive) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ru.bralelix.rtuclient.softphone_event_action");
            filter.addAction("ru.bralelix.rtuclient.softphone_im_event_action");
            eventManager.subscribe(this, filter);
            mIsActive = true;
            cancelReceiver = new CancelReceiver();
            // This receiver handles the broadcast that IM notifications send as their delete
            // intent. It is unregistered in stop.
            // From Android 14 on, a receiver of app broadcasts must say whether others may reach it.
            if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU)
                mContext.registerReceiver(cancelReceiver, new IntentFilter("ACTION_IM_CANCEL"), Context.RECEIVER_NOT_EXPORTED);
            else
                mContext.registerReceiver(cancelReceiver, new IntentFilter("ACTION_IM_CANCEL"));
            // cancelAll removes all of this app's notifications, including any that were not
            // posted through this instance.
            mNM.cancelAll();
        }
    }

    /**
     * Clears the flag first so that onNewEvent ignores late events. It then undoes both
     * registrations made in start, which keeps registerReceiver and unregisterReceiver paired.
     */
    public void stop() {
        if (mIsActive) {
            mIsActive = false;
            eventManager.unsubscribe(this);
            mContext.unregisterReceiver(cancelReceiver);
            cancelReceiver = null;
        }
    }

    /**
     * Receives every subscribed event and does nothing while inactive. Each case reads its own
     * extras from data, and event types not listed here are ignored.
     */
    @Override
    public void onNewEvent(int eventType, Intent data) {

        if (!mIsActive)
            return;

        switch (eventType) {

            // Fires on each call-timer tick; the intent carries the elapsed duration and the
            // call's notification id.
            case Constants.UPDATE_EVENT_CALL: // call timer tick
                updateCallNotification(data);
                break;

            // Outgoing states post a silent ongoing notification and incoming states a full-screen
            // one. Connected starts the call service, and End removes the call's entry. Other
            // states leave the notifications as they are. The EXTRA_CALL_STATE extra must be
            // present, because equals is called on it.
            case Constants.EVENT_NEW_CALL_STATE:
                String callState = data.getStringExtra("EXTRA_CALL_STATE");
                if (callState.equals(RtuClientCall.State.OutgoingAudio.toString()) || callState.equals(RtuClientCall.State.OutgoingVideo.toString())) {
                    showOutgoingCallNotification(data);
                } else if (callState.equals(RtuClientCall.State.Incoming.toString()) || callState.equals(RtuClientCall.State.IncomingWithExist.toString())) {
                    showIncomingCallNotification(data);
                } else if (callState.equals(RtuClientCall.State.Connected.toString())) {
                    // startForegroundService obliges the started service to call startForeground
                    // within the platform's time limit.
                    Intent intent = new Intent(mContext, CallActivityService.class);
                    ContextCompat.startForegroundService(mContext, intent);
                } else if (callState.equals(RtuClientCall.State.End.toString())) {
                    // An event without EXTRA_CALL_NOTIFICATION_ID cancels id 4003, the shared
                    // fallback.
                    int callNotificationId = data.getIntExtra("EXTRA_CALL_NOTIFICATION_ID", CALL_NOTIFICATION);
                    mNM.cancel(callNotificationId);
                    // The service is stopped only when no call remains. Ending one of two calls
                    // removes that call's notification but keeps the service running.
                    if (!callManager.hasActiveCall()) {
                        Intent intent = new Intent(mContext, CallActivityService.class);
                        mContext.stopService(intent);
                    }
                }
                break;

            case Constants.EVENT_UPDATE_DND_STATUS:
                showDnDNotification(data);
                break;

            case Constants.EVENT_FORCE_UPDATE_STATUS:
                // Rebuilds the online/offline status notification from the current settings and
                // network state.
                showRegularNotificationGcm();
                break;

            case Constants.EVENT_IM_CLEAR_ALL:
                mImNotificationHandler.handleClearAll();
                break;

            case Constants.EVENT_IM_MESSAGE:
                // An IM event without the EXTRA_CLOUD_MESSAGE extra is dropped with no
                // notification change.
                if (data.hasExtra("EXTRA_CLOUD_MESSAGE")) {
                    ImMessage msg = data.getParcelableExtra("EXTRA_CLOUD_MESSAGE");
                    mImNotificationHandler.handleImMessage(msg);
                }
                break;

            case Constants.EVENT_IM_HIDE_MESSAGE:
                if (data.hasExtra("EXTRA_CLOUD_MESSAGE")) {
                    ImHideMessage msg =  data.getParcelableExtra("EXTRA_CLOUD_MESSAGE");
                    mImNotificationHandler.handleImHideMessage(msg);
                }
                break;

            case Constants.EVENT_UPDATE_MISSED_CALL_NOTIFICATION:
                showMissedNotification();
                break;

            case Constants.EVENT_UPDATE_VOICEMAIL_CALL_NOTIFICATION:
                showVoicemailNotification();
                break;

            case Constants.EVENT_RTU_CONTACT_SYNC:
                showSyncProgressNotification(data);
                break;
        }
    }


    /**
     * Posts or removes the contact-sync notification from the EXTRA_CONTACT_SYNC state. Started
     * and progress states both post under CONTACTS_SYNC_NOTIFICATION, so each progress update
     * replaces the previous text, and "sync_finished" removes it. Any other value leaves it
     * untouched. A missing extra makes the String switch throw NullPointerException.
     */
    private void showSyncProgressNotification(Intent data) {

        String syncState = data.getStringExtra("EXTRA_CONTACT_SYNC");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, SILENT_CHANNEL_ID);

        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        String label = getString(R.string.app_name);
        builder.setContentTitle(label);
        final Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_contacts);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(icon);

        // Tapping opens the call activity with no call; the extra tells it the tap came from the
        // sync notification.
        Intent contentIntent = Utils.getCallActivityIntentForCall(mContext, null, false);
        contentIntent.putExtra("com.obvovio.rtuclient.rtu_event_action", "EXTRA_CONTACT_SYNC");
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Without FLAG_UPDATE_CURRENT, an existing PendingIntent with an equal intent keeps its
        // earlier extras, and only FLAG_IMMUTABLE is added on API 23 and later.
        int flags = 0;
        if (VERSION.SDK_INT >= VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, contentIntent, flags);

        builder.setContentIntent(pendingIntent);

        switch (syncState) {
            case "sync_started":
                builder.setContentText(getString(R.string.contacts_sync));
                Notification notificationSyncStarted = builder.build();
                mNM.notify(CONTACTS_SYNC_NOTIFICATION, notificationSyncStarted);
                break;
            case "EXTRA_CONTACT_SYNC_PROGRESS":
                String currentProgress = data.getStringExtra("progress_info");
                // The progress string is appended with no separator, so any spacing has to come
                // from the resource or from progress_info itself.
                builder.setContentText(getString(R.string.contacts_sync) +  currentProgress);
                Notification notificationSyncProgress = builder.build();
                mNM.notify(CONTACTS_SYNC_NOTIFICATION, notificationSyncProgress);
                break;
            case "sync_finished":
                mNM.cancel(CONTACTS_SYNC_NOTIFICATION);
                break;
        }

    }

    /**
     * Shows, re-posts or removes the do-not-disturb notification. When enabled, the always-show
     * setting decides between a persistent notification and a dismissible one. When disabled, the
     * extra EXTRA_CHANGE_NOTIFICATION_TYPE decides between a rebuild and a plain removal.
     */
    private void showDnDNotification(Intent data) {

        boolean isDndEnabled = data.getBooleanExtra("EXTRA_IS_DO_NOT_DISTURB_ENABLED", false);
        if (isDndEnabled) {

            // Opens the preference screen built by the vendor configuration, marked so that it
            // knows DND is on.
            Intent intent = VendorConfig.getInstance(mContext).getApplicationConfig().getPreferenceActivityIntent(0);

            intent.setAction(android.content.Intent.ACTION_MAIN);
            intent.putExtra("EXTRA_IS_DO_NOT_DISTURB_ENABLED", true);

            int flags = 0;

            if (VERSION.SDK_INT >= VERSION_CODES.M)
                flags |= PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, flags);
            // Sent to this app's manifest receiver (DndNotificationDeleteReceiver).
            PendingIntent deleteIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("ru.bralelix.rtuclient.clear.dnd.notification").setPackage(mContext.getPackageName()), flags);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, SILENT_CHANNEL_ID);

            // Small icon from the DND drawable; the launcher bitmap is the large icon.
            builder.setSmallIcon(R.drawable.ic_dnd_notification);

            final Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.ic_launcher);
            builder.setLargeIcon(icon);
            builder.setContentTitle(getString(R.string.do_not_disturb));
            builder.setContentText(getString(R.string.do_not_disturb_status));
            builder.setContentIntent(pendingIntent);
            builder.setWhen(0);

            // Always-show makes the entry ongoing, so it cannot be swiped away and needs no delete
            // intent. Otherwise it is dismissible and carries the delete broadcast. It is posted
            // only while the closed-manually flag is false; when that flag is true nothing is
            // posted.
            if (settingsRepository.getAlwaysShowState()) {
                builder.setAutoCancel(false);
                builder.setOngoing(true);
                mNM.notify(DND_EVENTS_NOTIFICATION, builder.build());
            } else if (!settingsRepository.isDNDNotificationClosedManually()) {
                builder.setDeleteIntent(deleteIntent);
                builder.setAutoCancel(true);
                builder.setOngoing(false);
                mNM.notify(DND_EVENTS_NOTIFICATION, builder.build());
            }

        } else {
            // Disabled with EXTRA_CHANGE_NOTIFICATION_TYPE means "rebuild". The old notification
            // is removed and the event is raised again with the stored DND state, so it is posted
            // anew under the current settings only while DND is on.
            if (data.hasExtra("EXTRA_CHANGE_NOTIFICATION_TYPE")) {

                mNM.cancel(DND_EVENTS_NOTIFICATION);
                Intent intent = new Intent();
                intent.putExtra("EXTRA_IS_DO_NOT_DISTURB_ENABLED", settingsRepository.getDoNotDisturbOption());
                // The re-raised event has no EXTRA_CHANGE_NOTIFICATION_TYPE. If the stored option
                // is off, it reaches the plain-removal branch below and does not raise another
                // event, so the rebuild runs at most once per request.
                eventManager.raiseNewEvent(Constants.EVENT_UPDATE_DND_STATUS, intent);

            } else {
                // Turning DND off clears the closed-manually flag, so the next time DND is enabled
                // the dismissible notification can appear again.
                settingsRepository.setDNDNotificationClosedManually(false);
                mNM.cancel(DND_EVENTS_NOTIFICATION);
            }
        }
    }

    //this represents unheard voice mails
    private void showVoicemailNotification() {

        // With the unheard-voicemail setting off, the stored voicemail list is cleared and the
        // notification removed before any counting.
        if (!settingsRepository.getUnheardVoicemailStatusEnabled()) {
            RtuLog.i(TAG, "Settings prevents to set notification. Returning.");
            historyRepository.setVoicemailMessages(null);
            mNM.cancel(VOICEMAIL_NOTIFICATION);
            return;
        }

        // The count picks the text: 1 uses the singular string, and 3 formats
        // unheard_voicemail_fmt with 3. A count of 0 or less removes the notification.
        int unreadCount = historyRepository.getUnreadVoicemailMessagesCount();

        if (unreadCount > 0) {

            String msg;
            if (unreadCount == 1) {
                msg = getString(R.string.unheard_voicemail);
            } else {
                msg = mContext.getString(R.string.unheard_voicemail_fmt, unreadCount);
            }
            String title = getString(R.string.app_name);
            int smallIcon = R.drawable.ic_voice_mail_notification;

            // The tap sends a broadcast restricted to this app's package instead of opening an
            // activity directly.
            Intent intent = new Intent("ACTION_VOICEMAIL_NOTIFY");
            intent.setPackage(mContext.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("EXTRA_CALL_VOICEMAIL", true);

            // FLAG_UPDATE_CURRENT makes a re-post refresh the extras of the existing PendingIntent
            // with request code 0.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (VERSION.SDK_INT >= VERSION_CODES.M)
                flags |= PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, flags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, REGULAR_CHANNEL_ID);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher));
            builder.setSmallIcon(smallIcon);
            builder.setContentTitle(title);
            builder.setAutoCancel(true);
            builder.setContentText(msg);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(false);
            mNM.notify(VOICEMAIL_NOTIFICATION, builder.build());
        } else {
            mNM.cancel(VOICEMAIL_NOTIFICATION);
        }
    }

    /**
     * Handles ACTION_IM_CANCEL, the delete intent of IM notifications, by removing the IM
     * notification. Intents with a null or different action are ignored.
     */
    private class CancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && (intent.getAction() != null)) {
                if (intent.getAction().equals("ACTION_IM_CANCEL")) {
                    mNM.cancel(IM_NOTIFICATION_ID);
                }
            }
        }
    }

    /**
     * Posts the connectivity status under OFFLINE_NOTIFICATION. With the ongoing setting on, it is
     * always shown and cannot be swiped away. With the setting off, it is shown, dismissible, only
     * while offline, and is cancelled once online.
     */
    private void showRegularNotificationGcm() {
        String msg;
        int drawable;

        boolean isOngoing = settingsRepository.getOngoingStatusEnabled();
        // Debug trace of the ongoing setting read for this rebuild.
        RtuLog.d("dbg","showRegularNotificationGcm(): isOngoing: "+isOngoing);

        boolean isOnline = networkStateProvider.isNetworkConnected();
        // The network state picks both the text and the status-bar icon.
        if (isOnline) {
            msg = getString(R.string.online);
            drawable = R.drawable.ic_statusbar_online;
        } else {
            msg = getString(R.string.offline);
            drawable = R.drawable.ic_statusbar_offline;
        }

        Intent intent = Utils.getCallActivityIntentForCall(mContext, null,false);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (VERSION.SDK_INT >= VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, flags);


        if (isOngoing || !isOnline ) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, SILENT_CHANNEL_ID);
            builder.setShowWhen(false);
            builder.setSmallIcon(drawable);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(msg);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(isOngoing);
            mNM.notify(OFFLINE_NOTIFICATION, builder.build());
        } else {
            mNM.cancel(OFFLINE_NOTIFICATION);
        }
    }

    /**
     * Returns the contact photo for remoteNumber when the contacts lookup finds an image URI that
     * loads. A missing URI or a failed load, which is only logged, falls back to the ic_contacts
     * resource.
     */
    private Bitmap getBitmapForNotification(String remoteNumber) {
        Bitmap photo = null;
        Uri uri = AndroidContactOperations.findImageUriForContactByNumber(mContext, remoteNumber);
        if (uri != null) {
            try {
                photo = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
            }catch (Exception e) {
                RtuLog.d(TAG, "Cant create bitmap for notification" + e);
            }
        }

        if (photo == null) {
            photo = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.ic_contacts);
        }

        return photo;
    }

    /**
     * Posts the full-screen incoming-call notification with decline and answer actions, plus
     * answer-with-video for video calls. It returns silently when the event has no call tag or the
     * call manager no longer knows the call.
     */
    private void showIncomingCallNotification(Intent intent) {
        if (!intent.hasExtra("EXTRA_CALL_UID_TAG"))
            return;

        String callUidTag = intent.getStringExtra("EXTRA_CALL_UID_TAG");
        // Each call's notification id doubles as the request code of all four PendingIntents,
        // which keeps one call's intents apart from another call's.
        int id = intent.getIntExtra("EXTRA_CALL_NOTIFICATION_ID", CALL_NOTIFICATION);

        // The call can already be gone by the time the event is handled; nothing is posted then.
        RtuClientCall rtuClientCall = callManager.callForUidTag(callUidTag);

        if (rtuClientCall == null)
            return;

        RtuLog.d(TAG, "showCallNotification, callid=" + callUidTag);
        RtuLog.d(TAG, "callid=" + callUidTag + ", notification id=" + id);

        Intent notificationIntent = Utils.getCallActivityIntentForCall(mContext, rtuClientCall, false);
        notificationIntent.putExtra("EXTRA_CALL_UID_TAG", callUidTag);
        PendingIntent pendingIntent;
        // FLAG_UPDATE_CURRENT rewrites the extras, including the call uid tag, of any existing
        // equal PendingIntent. The request code is the call's notification id, so only this
        // call's own earlier intents are equal, and another call's notification keeps its tag.
        int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            pendingFlag |= PendingIntent.FLAG_IMMUTABLE;
        }

        // This PendingIntent is used as the full-screen intent, so it can open the call screen
        // directly when the device allows it.
        pendingIntent = PendingIntent.getActivity(mContext, id, notificationIntent, pendingFlag);

        // The answer, decline and video intents differ from the content intent only by action.
        // That is what keeps them from collapsing into one PendingIntent under the shared request
        // code id.
        Intent answerIntent = Utils.getCallActivityIntentForCall(mContext, rtuClientCall, false);
        answerIntent.putExtra("EXTRA_CALL_UID_TAG", callUidTag);
        answerIntent.setAction("ACTION_CALL_ANSWER");

        PendingIntent answerPendingIntent = PendingIntent.getActivity(mContext, id, answerIntent, pendingFlag);

        NotificationCompat.Action answerAction = new NotificationCompat.Action(R.drawable.ic_lockscreen_answer_normal
                , getString(R.string.answer),
                answerPendingIntent);


        Intent declineIntent = Utils.getCallActivityIntentForCall(mContext, rtuClientCall, false);
        declineIntent.putExtra("EXTRA_CALL_UID_TAG", callUidTag);
        declineIntent.setAction("ACTION_CALL_DECLINE");

        PendingIntent declinePendingIntent = PendingIntent.getActivity(mContext, id, declineIntent, pendingFlag);
        NotificationCompat.Action declineAction = new NotificationCompat.Action(R.drawable.ic_lockscreen_decline_normal
                , getString(R.string.decline),
                declinePendingIntent);

        // Posted on the incoming-call channel, whose high importance permits heads-up and
        // full-screen display.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, INCOMING_CALL_CHANNEL_ID);

        // Ongoing so the user cannot swipe the call away. Actions appear in the order decline,
        // answer, then the optional video answer.
        builder.setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle(getString(R.string.incoming_call))
                .setContentText(rtuClientCall.getContactDisplayName())
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true)
                .setColor(2699601)
                .setColorized(true)
                .addAction(declineAction)
                .addAction(answerAction)
                .setGroup(getString(R.string.app_name));

        // The video answer action exists only when the call reports video enabled.
        if (rtuClientCall.isVideoEnabled()) {
            Intent answerVideoIntent = Utils.getCallActivityIntentForCall(mContext, rtuClientCall, false);
            answerVideoIntent.putExtra("EXTRA_CALL_UID_TAG", callUidTag);
            answerVideoIntent.setAction("ACTION_CALL_ANSWER_VIDEO");

            PendingIntent answerVideoPendingIntent = PendingIntent.getActivity(mContext, id, answerVideoIntent, pendingFlag);

            NotificationCompat.Action answerVideoAction = new NotificationCompat.Action(R.drawable.ic_lockscreen_video
                    , getString(R.string.answervideo),
                    answerVideoPendingIntent);
            builder.addAction(answerVideoAction);
        }

        // The contact photo, or the default contacts bitmap, becomes the large icon.
        Bitmap largeIcon = getBitmapForNotification(rtuClientCall.getRemoteNumber());
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        Notification notification = builder.build();
        mNM.notify(id, notification);

    }


    /**
     * Posts the ongoing notification for an outgoing call under the call's notification id on the
     * silent channel. The call activity intent is attached as the full-screen intent, with request
     * code 0. An unknown call tag posts nothing.
     */
    private void showOutgoingCallNotification(Intent intent) {
        String callUid = intent.getStringExtra("EXTRA_CALL_UID_TAG");
        int notificationId = intent.getIntExtra("EXTRA_CALL_NOTIFICATION_ID", CALL_NOTIFICATION);
        RtuClientCall rtuClientCall = callManager.callForUidTag(callUid);
        if (rtuClientCall == null) {
            return;
        }
        String text = rtuClientCall.getContactDisplayName();
        String title = getString(R.string.app_name);

        Intent notificationIntent = Utils.getCallActivityIntentForCall(mContext, rtuClientCall, false);
        notificationIntent.putExtra("EXTRA_CALL_UID_TAG", callUid);
        PendingIntent pendingIntent;
        int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            pendingFlag |= PendingIntent.FLAG_IMMUTABLE;
        }
        pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, pendingFlag);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, SILENT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setFullScreenIntent(pendingIntent, true)
                .setSound(null)
                .setGroup(getString(R.string.app_name));

        // The same photo lookup as for incoming calls.
        Bitmap largeIcon = getBitmapForNotification(rtuClientCall.getRemoteNumber());
        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);


        Notification notification = builder.build();
        mNM.notify(notificationId, notification);
    }

    /**
     * Rebuilds the call notification on each timer tick, under the same id as the incoming or
     * outgoing notification, so the first tick replaces that entry. A tick with
     * EXTRA_UPDATE_CALL_DURATION 65 shows the contact name followed by durationToString(65) in
     * parentheses.
     */
    private void updateCallNotification(Intent intent) {
        String callid = intent.getStringExtra("EXTRA_CALL_UID_TAG");
        RtuClientCall rtuClientCall = callManager.callForUidTag(callid);
        String callState = intent.getStringExtra("EXTRA_CALL_STATE");
        int notificationId = intent.getIntExtra("EXTRA_CALL_NOTIFICATION_ID", CALL_NOTIFICATION);

        // No update for an unknown call or an ended call. EXTRA_CALL_STATE must be present here,
        // because equals is called on it.
        if (rtuClientCall != null && !callState.equals(RtuClientCall.State.End.toString())) {

            int currentCallTime = intent.getIntExtra("EXTRA_UPDATE_CALL_DURATION", 0);
            String text = rtuClientCall.getContactDisplayName() + " (" + Utils.durationToString(currentCallTime) + ")";
            String title = getString(R.string.app_name);

            Intent notificationIntent = Utils.getCallActivityIntentForCall(mContext, rtuClientCall, false);
            // Using the call tag as action makes each call's intent distinct under intent
            // equality, in addition to the request code.
            notificationIntent.setAction(callid);
            notificationIntent.putExtra("EXTRA_CALL_UID_TAG", callid);
            int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;

            if (VERSION.SDK_INT >= VERSION_CODES.M) {
                pendingFlag |= PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, notificationIntent, pendingFlag);

            // setOnlyAlertOnce lets the per-second replacements under the same id update the text
            // without alerting each time.
            Notification notification = new NotificationCompat.Builder(mContext, SILENT_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_call)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setSound(null)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(true)
                    .setGroup(getString(R.string.app_name))
                    .build();
            mNM.notify(notificationId, notification);
        }

    }

    /**
     * Posts the missed-events notification with the count and, when the history list is non-empty,
     * an expanded view of up to five entries. A count of 0 or less removes it.
     */
    private void showMissedNotification() {
        RtuLog.d(TAG, "showMissedNotification");
        int count = historyRepository.getMissedEventsCount();
        if (count > 0) {
            RtuLog.d(TAG, "showMissedNotification: " + count);
            // With 3 missed events, the text reads the missed_event string followed by " (3)".
            String title = mContext.getString(R.string.missed_event) + " (" + historyRepository.getMissedEventsCount() + ")";
            String appName = mContext.getString(R.string.app_name);
            Intent intent = Utils.getCallActivityIntentForCall(mContext,null,true);
            int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (VERSION.SDK_INT >= VERSION_CODES.M) {
                pendingIntentFlag |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, pendingIntentFlag);

            // The delete broadcast lets a receiver for this action react when the user dismisses
            // the entry.
            PendingIntent del = PendingIntent.getBroadcast(mContext, 0, new Intent("ru.bralelix.rtuclient.clear.missed.events"), pendingIntentFlag);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, REGULAR_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_missed_call)
                    .setContentTitle(appName)
                    .setAutoCancel(true)
                    .setContentText(title)
                    .setContentIntent(pIntent)
                    .setOngoing(false)
                    .setDeleteIntent(del)
                    .setNumber(count)
                    .setGroup(getString(R.string.app_name));
            Notification notification = builder.build();


            // The repository's list is reversed in place, and rows are taken from the start of the
            // reversed order.
            List<SipCallLog> missed = historyRepository.getMissedEventsList();
            Collections.reverse(missed);
            if (missed.size() > 0) {
                // At most five rows: with 8 missed events the first five of the reversed list
                // appear, and with 2 only two rows are added.
                final int MAX_CALLS_NUMBER_AMOUNT = 5;
                RemoteViews largeView = new RemoteViews(mContext.getPackageName(), R.layout.expandable_missed_calls_notification_layout);
                // Clears any children the layout declares, so the container holds only the rows
                // added below.
                largeView.removeAllViews(R.id.missedCallsNotificationListParent);
                largeView.setTextViewText(R.id.descriptionExpandableNotification, title);

                for (int i = 0; i < MAX_CALLS_NUMBER_AMOUNT; ++i) {
                    if (i < missed.size()) {
                        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.expandable_notification_item_layout);
                        String phone = missed.get(i).getFrom().getClearUserName();
                        // Shows the contact's display name when one matches the number; otherwise
                        // the number itself.
                        String name = AndroidContactOperations.findDisplayNameForContactByNumber(mContext, phone);
                        name = name != null ? name : phone;
                        contentView.setTextViewText(R.id.numberTextView1, name);

                        Date date = new Date(missed.get(i).getTimestamp());
                        Calendar messageDate = new GregorianCalendar();
                        messageDate.setTime(date);
                        Date curDate = new Date(System.currentTimeMillis());
                        Calendar currentDate = new GregorianCalendar();
                        currentDate.setTime(curDate);
                        String subscript_text;
                        SimpleDateFormat format;
                        // An event on the current calendar day shows only hours and minutes; an
                        // older one adds the day and the month name.
                        if (messageDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) && messageDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH) && messageDate.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH)) {
                            format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        } else {
                            format = new SimpleDateFormat("dd MMMM HH:mm", Locale.getDefault());
                        }

                        subscript_text = format.format(date);
                        contentView.setTextViewText(R.id.timeTextView1, subscript_text);

                        largeView.addView(R.id.missedCallsNotificationListParent,contentView);
                    }
                }

                // The custom expanded layout is attached to the built platform Notification, and
                // only when there is at least one entry.
                notification.bigContentView = largeView;

            }

            RtuLog.d(TAG, "showMissedNotification " + notification);
            mNM.notify(MISSED_EVENTS_NOTIFICATION, notification);
        } else {
            mNM.cancel(MISSED_EVENTS_NOTIFICATION);
        }
    }

    /**
     * Shows one instant message under IM_NOTIFICATION_ID, replacing any single or expanded IM
     * notification. A non-silent message uses the default sound, vibration and lights. Dismissing
     * it sends ACTION_IM_CANCEL, which CancelReceiver handles while started.
     */
    @Override
    public void showSingleNotification(String sessionId, String title, String text, boolean silent) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, REGULAR_CHANNEL_ID);

        builder.setSmallIcon(R.drawable.ic_message_white_24dp)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setGroup(getString(R.string.app_name));

        if (!silent)
            builder.setDefaults(Notification.DEFAULT_ALL);

        // Opens the history screen for this session; CLEAR_TOP brings an existing instance forward
        // instead of stacking another.
        Intent intent = VendorConfig.getInstance(mContext).getApplicationConfig().getHistoryIntent(0);
        intent.putExtra("EXTRA_PHONE", sessionId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            pendingIntentFlag |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means each post rewrites EXTRA_PHONE in the
        // existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, pendingIntentFlag);

        builder.setContentIntent(contentIntent);
        builder.setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, new Intent("ACTION_IM_CANCEL"), pendingIntentFlag));
        mNM.notify(IM_NOTIFICATION_ID, builder.build());
    }

    /**
     * Shows several messages as an inbox-style notification under the same IM id, one line per
     * bigContent entry with summary as its summary text. bigContent must not be null, because the
     * for-each loop iterates it directly. The history intent carries no session extra.
     */
    @Override
    public void showExpandedNotification(String title,
                                         String message,
                                         List<String> bigContent,
                                         String summary,
                                         boolean silent) {
        RtuLog.d(TAG, "");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, REGULAR_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_message_white_24dp)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setGroup(getString(R.string.app_name));

        if (!silent)
            builder.setDefaults(Notification.DEFAULT_ALL);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                .setBigContentTitle(title);

        // Each line is added in list order. The platform shows a limited number of inbox lines,
        // and the summary text covers the rest.
        for (String contentLine : bigContent) {
            style.addLine(contentLine);
        }
        style.setSummaryText(summary);
        builder.setStyle(style);

        Intent intent = VendorConfig.getInstance(mContext).getApplicationConfig().getHistoryIntent(0);
        int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            pendingIntentFlag |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, pendingIntentFlag);
        builder.setContentIntent(contentIntent);

        builder.setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, new Intent("ACTION_IM_CANCEL"), pendingIntentFlag));

        mNM.notify(IM_NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the IM notification, whether single or expanded, since both share
     * IM_NOTIFICATION_ID.
     */
    @Override
    public void clearNotification() {
        mNM.cancel(IM_NOTIFICATION_ID);
    }
}
