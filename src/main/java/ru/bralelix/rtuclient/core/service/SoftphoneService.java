package ru.bralelix.rtuclient.core.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.bralelix.rtuclient.common.RtuLog;

/**
 * The in-process hub of the event bus. Clients (EventManager) talk to it through a Messenger:
 * what=1 subscribes msg.replyTo with the IntentFilter in PARAM_SUBSCRIBE_FILTER, what=2 drops
 * msg.replyTo, what=0 carries an event (PARAM_EVENT_INTENT) that is passed on to the other
 * subscribers whose filters match. The sender is skipped: it has already delivered the event to
 * its own listeners.
 */
public class SoftphoneService implements DelegationManager {

    private static final String TAG = "SoftphoneService";

    static final int MSG_EVENT = 0;
    static final int MSG_SUBSCRIBE = 1;
    static final int MSG_UNSUBSCRIBE = 2;

    static final String PARAM_EVENT_INTENT = "PARAM_EVENT_INTENT";
    static final String PARAM_SUBSCRIBE_FILTER = "PARAM_SUBSCRIBE_FILTER";

    /** Subscribers and their filters; one messenger may subscribe with several filters. */
    private final Map<Messenger, List<IntentFilter>> mSubscribers = new LinkedHashMap<>();

    private final Messenger mMessenger;

    private final EventDelegate mEvents = this::sendEvent;

    public SoftphoneService() {
        mMessenger = new Messenger(new IncomingHandler(this));
    }

    /** The binder of the messenger clients send their requests to. */
    public IBinder getMessengerBinder() {
        return mMessenger.getBinder();
    }

    @Override
    public EventDelegate events() {
        return mEvents;
    }

    private void subscribe(Messenger client, IntentFilter filter) {
        if (client == null || filter == null) {
            return;
        }
        synchronized (mSubscribers) {
            List<IntentFilter> filters = mSubscribers.get(client);
            if (filters == null) {
                filters = new ArrayList<>();
                mSubscribers.put(client, filters);
            }
            // A client re-subscribing with the same actions (one per listener) adds nothing new.
            for (IntentFilter known : filters) {
                if (sameActions(known, filter)) {
                    return;
                }
            }
            filters.add(filter);
        }
    }

    private static boolean sameActions(IntentFilter a, IntentFilter b) {
        if (a.countActions() != b.countActions()) {
            return false;
        }
        for (int i = 0; i < b.countActions(); i++) {
            if (!a.hasAction(b.getAction(i))) {
                return false;
            }
        }
        return true;
    }

    private void unsubscribe(Messenger client) {
        if (client == null) {
            return;
        }
        synchronized (mSubscribers) {
            mSubscribers.remove(client);
        }
    }

    /** Sends the event to every matching subscriber but {@code exclude}. */
    private void sendEvent(Intent event, Messenger exclude, int requestId) {
        if (event == null) {
            return;
        }
        List<Messenger> targets = new ArrayList<>();
        synchronized (mSubscribers) {
            for (Map.Entry<Messenger, List<IntentFilter>> entry : mSubscribers.entrySet()) {
                if (entry.getKey().equals(exclude)) {
                    continue;
                }
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.hasAction(event.getAction())) {
                        targets.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        for (Messenger target : targets) {
            Message msg = Message.obtain();
            msg.what = MSG_EVENT;
            msg.arg1 = requestId;
            msg.getData().putParcelable(PARAM_EVENT_INTENT, event);
            try {
                target.send(msg);
            } catch (RemoteException e) {
                // The subscriber is gone.
                RtuLog.e(TAG, "Can't deliver event, dropping subscriber", e);
                unsubscribe(target);
            }
        }
    }

    private static class IncomingHandler extends Handler {
        private final SoftphoneService mService;

        IncomingHandler(SoftphoneService service) {
            super(Looper.getMainLooper());
            mService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_EVENT: {
                    Intent intent = msg.getData().getParcelable(PARAM_EVENT_INTENT);
                    // arg1 is the sender's own request id; the forwarded copies are not replies.
                    mService.sendEvent(intent, msg.replyTo, -1);
                    break;
                }
                case MSG_SUBSCRIBE: {
                    IntentFilter filter = msg.getData().getParcelable(PARAM_SUBSCRIBE_FILTER);
                    mService.subscribe(msg.replyTo, filter);
                    break;
                }
                case MSG_UNSUBSCRIBE:
                    mService.unsubscribe(msg.replyTo);
                    break;
                default:
                    break;
            }
        }
    }
}
