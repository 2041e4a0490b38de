package ru.bralelix.rtuclient.core.client;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.SoftphoneEventListener;
import ru.bralelix.rtuclient.core.SoftphoneEventReceiver;
import ru.bralelix.rtuclient.core.service.SoftphoneService;

/**
 * Sends events to the service and also delivers them locally to subscribed receivers.
 */
public class EventManager extends ServiceClient {

    private final Context context;
    private final ConcurrentHashMap<SoftphoneEventListener, SoftphoneEventReceiver> mReceiverMap;
    private final Handler mHandler;

    public EventManager(Context context, SoftphoneService service) {
        super(service);
        this.context = context;
        mReceiverMap = new ConcurrentHashMap<>();
        // Local deliveries are posted here, so receivers always run on the main thread.
        mHandler = new Handler(context.getMainLooper());
        // Must exist before initServiceConnection(), which sets it as replyTo on queued messages.
        mIncomingMessenger = new Messenger(new EventManagerMessageHandler(this));
        initServiceConnection();
    }

    /**
     * Подписаться на все события IPT
     *
     * @param listener &mdash; listener для обработки событий
     */
    public void subscribe(SoftphoneEventListener listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.bralelix.rtuclient.softphone_event_action");
        subscribe(listener, filter);
    }

    /**
     * Подписаться на события IPT, указанные в фильтре
     *
     * @param filter   &mdash; тип событий, от которых получать уведомление
     * @param listener &mdash; listener для обработки событий
     */
    public void subscribe(SoftphoneEventListener listener, IntentFilter filter) {
        // Only one subscription per listener. A later call with another filter is ignored and the
        // first filter stays.
        if (!mReceiverMap.containsKey(listener)) {

            // Создаем наш ресивер и заносим его в локальную мапу
            SoftphoneEventReceiver receiver =
                    new SoftphoneEventReceiver(listener, filter);

            mReceiverMap.put(listener, receiver);

            // Подписываемся на события
            // Подготавливаем сообщение
            Message msg = Message.obtain();
            msg.what = 1;
            msg.getData().putParcelable("PARAM_SUBSCRIBE_FILTER", filter);

            // Отправляем сообщение
            int id = sendAsync(mOutgoingMessenger, msg);
            // No one waits for this reply. Dropping the entry now keeps it from accumulating in
            // the response map.
            removeWaitingResponse(id);
        }
    }

    /**
     * Удаляем подписку на события от listener
     *
     * @param listener &mdash; listener
     */
    public void unsubscribe(SoftphoneEventListener listener) {

        // Проверяем, есть ли такой listener в нашей карте
        SoftphoneEventReceiver receiver = mReceiverMap.get(listener);

        // Если есть, удаляем; если подписчиков не осталось, все отменяем
        if (receiver != null) {
            mReceiverMap.remove(listener);
        }
        // The service unsubscribe is sent only when no listeners remain. This includes a call for
        // an unknown listener when the map is already empty.
        if (mReceiverMap.isEmpty()) {
            unsubscribeAll();
        }
    }

    /**
     * Удалить подписки на все события
     */
    private void unsubscribeAll() {
        // Удаляем наш локальный список ресиверов
        mReceiverMap.clear();
        Message msg = Message.obtain();
        msg.what = 2;
        int id = sendAsync(mOutgoingMessenger, msg);
        removeWaitingResponse(id);
    }

    /**
     * Послать событие
     *
     * @param eventType тип события
     * @param intent    - данные
     */
    public void raiseNewEvent(int eventType, Intent intent) {

        Bundle data = intent != null ? intent.getExtras() : null;
        if (data == null) {
            data = new Bundle();
        }

        Intent forIntent = new Intent();

        // EVENT_IM_MESSAGE gets a separate action, so a receiver using the default subscribe()
        // filter does not receive it.
        if (eventType == Constants.EVENT_IM_MESSAGE) {
            forIntent.setAction("ru.bralelix.rtuclient.softphone_im_event_action");
        } else {
            forIntent.setAction("ru.bralelix.rtuclient.softphone_event_action");
        }

        // Written after the caller's extras, so it overrides any extras_event_type already
        // present.
        data.putInt("extras_event_type", eventType);
        forIntent.putExtras(data);

        raiseNewEvent(forIntent);
    }

    public void raiseNewEvent(int eventType) {
        raiseNewEvent(eventType, null);
    }

    /**
     * Послать событие
     *
     * @param intent описание события
     */
    public void raiseNewEvent(Intent intent) {

        // Посылаем событие через мессенджер на обработку сервису
        Message msg = Message.obtain();
        msg.what = 0;
        msg.getData().putParcelable("PARAM_EVENT_INTENT", intent);

        // Send asynchronously; the pending response is dropped right away since nothing waits for it
        int id = sendAsync(mOutgoingMessenger, msg);
        removeWaitingResponse(id);

        // Local subscribers are notified directly, in addition to the message sent to the service.
        processReceivedEvent(intent);
    }

    /**
     * Process event received either directly from event manager or via messenger
     *
     * @param intent содержит описание события
     */
    private void processReceivedEvent(Intent intent) {
        // Send event to all subscribers/observers
        for (Map.Entry<SoftphoneEventListener, SoftphoneEventReceiver> entry : mReceiverMap.entrySet()) {
            final SoftphoneEventReceiver rcvr = entry.getValue();
            if (rcvr.matches(intent.getAction())) {
                // Deliver on the main thread
                mHandler.post(() -> rcvr.onReceive(context, intent));
            }
        }
    }

    /**
     * Uses the looper of the thread that constructs EventManager.
     */
    private static class EventManagerMessageHandler extends Handler {
        private final EventManager eventManager;

        EventManagerMessageHandler(EventManager manager) {
            eventManager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            RtuLog.d("[EventManager]", "ServiceMessaging: EventManager: received message: " + msg.toString());

            // Retrieve pending response or wake pending Synchronous call
            ServiceClient.Response waitingResponse = eventManager.removeWaitingResponse(msg.arg1);

            switch (msg.what) {
                case 0: {

                    Intent intent = msg.getData().getParcelable("PARAM_EVENT_INTENT");

                    if (waitingResponse != null) {
                        // Stored before the notify below, so the waiting sendSync returns this
                        // intent.
                        waitingResponse.mResponse = intent;
                    }

                    // Dispatch received event to subscribers
                    if (intent != null) {
                        eventManager.processReceivedEvent(intent);
                    }
                    break;
                }
                default:
                    break;
            }
            // Wake response object unconditionally if there is something pending on it
            if (waitingResponse != null) {
                // Notified under the response monitor, matching the wait() in sendSync.
                synchronized (waitingResponse) {
                    waitingResponse.mDone = true;
                    waitingResponse.notify();
                }
            }
        }
    }
}
