package ru.bralelix.rtuclient.core.client;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.service.SoftphoneService;

/**
 * Base for clients talking to SoftphoneService through Messengers. Replies are matched to requests
 * by the id carried in arg1.
 */
public abstract class ServiceClient {

    private final SoftphoneService mSoftphoneService;

    Messenger mIncomingMessenger;
    Messenger mOutgoingMessenger;

    /** Pending operations (sending/receiving events) keyed by request id */
    private final AtomicInteger mId = new AtomicInteger(0);
    /**
     * SparseArray is not thread-safe, so every access is synchronized on it.
     */
    private final SparseArray<Response> mResponses = new SparseArray<>(10);

    /** Pending messages to be sent to the server */
    private final Queue<Message> mQueue = new LinkedBlockingQueue<>();

    ServiceClient(SoftphoneService softphoneService) {
        mSoftphoneService = softphoneService;
    }

    /**
     * Connect to the service and send pending messages
     */
    void initServiceConnection() {
        // Queued messages can only be flushed after the outgoing messenger exists.
        mOutgoingMessenger = new Messenger(mSoftphoneService.getMessengerBinder());
        // Send pending messages
        while (!mQueue.isEmpty()) {
            Message msg = mQueue.poll();
            if (msg != null) {
                try {
                    // Set explicitly messenger for the feedback to return to
                    msg.replyTo = mIncomingMessenger;
                    RtuLog.d("ServiceMessaging: ServiceClient: send pending message: " + msg.toString());
                    mOutgoingMessenger.send(msg);
                } catch (RemoteException e) {
                    RtuLog.e(getClass().getSimpleName(), "Can't send message", e);
                }
            }
        }
    }

    /**
     * Асинхронная отправка сообщения сервису ядра.
     *
     * @param messenger messenger, через который происходит отправка
     * @param msg       отправляемое сообщение.
     * @return идентификатор запроса
     */
    int sendAsync(Messenger messenger, Message msg) {
        // Ids start at 1, so a message with arg1 0 never matches a pending response.
        Response response = new Response(mId.incrementAndGet());
        msg.arg1 = response.mId;
        // Registered before sending, so a fast reply still finds it.
        insertWaitingResponse(response);
        try {
            if (isBound()) {
                msg.replyTo = mIncomingMessenger;
                RtuLog.d("ServiceMessaging: ServiceClient: sendAsync message: " + msg.what);
                messenger.send(msg);
            } else {
                RtuLog.d("ServiceMessaging: ServiceClient: enqueue message: " + msg.what);
                mQueue.add(msg);
            }
        } catch (Exception e) {
            // Failures are only logged. The id is still returned, and its entry stays until
            // removed.
            RtuLog.e(getClass().getSimpleName(), "Can't sendAsync message", e);
        }
        return response.mId;
    }

    /**
     * Синхронная отправка сообщения сервису ядра
     *
     * @param messenger messenger, через который происходит отправка
     * @param msg       отправляемое сообщение
     * @return результат выполнения операции
     */
    Object sendSync(Messenger messenger, Message msg) {

        RtuLog.d("ServiceMessaging: ServiceClient: sendSync");
        Response response = new Response(mId.incrementAndGet());
        msg.arg1 = response.mId;

        insertWaitingResponse(response);

        try {
            if (isBound()) {
                msg.replyTo = mIncomingMessenger;
                RtuLog.d("ServiceMessaging: ServiceClient: sendSync message: " + msg.what);
                messenger.send(msg);
            } else {
                RtuLog.d("ServiceMessaging: ServiceClient: enqueue message: " + msg.what);
                mQueue.add(msg);
            }
        } catch (RemoteException e) {
            RtuLog.e(getClass().getSimpleName(), "Can't sendSync message", e);
        }

        try {
            synchronized (response) {
                RtuLog.d("ServiceMessaging: ServiceClient: sendSync wait for response...");
                // Blocks with no timeout until the incoming handler has marked the reply done, even
                // when it came before this wait. Never call this on the thread whose looper runs
                // that handler, or the reply can never be delivered.
                while (!response.mDone) response.wait();
            }
        } catch (IllegalMonitorStateException e) {
            RtuLog.e(getClass().getSimpleName(), "Can't wait()", e);
        } catch (InterruptedException e) {
            RtuLog.e(getClass().getSimpleName(), "Thread was interrupted", e);
        }

        RtuLog.d("ServiceMessaging: ServiceClient: sendSync get  response " + response.mResponse);

        // Null if the wait was interrupted or the reply carried no payload.
        return response.mResponse;
    }

    /**
     * Регистрирует ожидающий ответ на запрос
     *
     * @param response ответ
     */
    private void insertWaitingResponse(Response response) {
        synchronized (mResponses) {
            mResponses.put(response.mId, response);
        }
    }

    /**
     * Возвращает ожидающий ответ и удаляет его из списка ожидающих
     *
     * @param id идентификатор запроса
     * @return ответ на запрос. Null, если ответа на запрос нет
     */
    Response removeWaitingResponse(int id) {
        synchronized (mResponses) {
            // Unknown ids return null, and removing an absent key has no effect.
            Response removed = mResponses.get(id);
            mResponses.remove(id);
            return removed;
        }
    }

    /** Simple  data carrier for pending response tracking */
    protected static class Response {
        int mId;
        /**
         * Filled in by the incoming handler before it notifies the waiter.
         */
        Object mResponse;
        /** Set by the incoming handler, under this object's monitor, before it notifies. */
        boolean mDone;

        Response(int id) {
            mId = id;
        }
    }

    /**
     * Возвращает признак того, что сервис ядра связан с клиентом и можно отправлять ему сообщения
     *
     * @return {@code true}, если ядро связано с клиентом.
     */
    private boolean isBound() {
        return true;
    }
}
