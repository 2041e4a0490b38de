/*
 * Runs the messaging back end as an Android service that takes numbered commands from connected
 * clients over a Communicator and answers them with numbered events. handleMessage reads each
 * command's Bundle, builds a Contact or a date range from it and calls the MessagingClient, often
 * after first writing a local row through MessagingDbHelper whose id then travels with the
 * request. MessagingClient reports back through the MessagingEventListener callbacks, which post
 * their work onto mHandler so database writes and event broadcasts run on the thread that created
 * the service. Connected client names are kept in mRoster, contact status is cached in a static
 * map, and the time of the newest incoming message is kept in shared preferences as the start of
 * the next history sync.
 */
package org.bralelix.rtu.im.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.util.Pair;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.bralelix.rtu.im.communicator.Communicator;
import org.bralelix.rtu.im.core.Contact;
import org.bralelix.rtu.im.core.CoreFactory;
import org.bralelix.rtu.im.db.IMProviderHelper;
import org.bralelix.rtu.im.messaging.tools.BundleTool;
import org.bralelix.rtu.im.messaging.tools.Logger;

public class MessagingService extends Service implements Communicator.MessageHandler, MessagingEventListener {
    private static final String TAG = "rtuim";
    /**
     * Name under which this service registers with the Communicator; clients address their
     * commands to it.
     */
    static final String COMMUNICATOR_NAME = "SuperMessagingServiceEver";

    /**
     * Last known online flag and last-seen date per contact, filled by onContactStatus and
     * replayed by handleRequestStatus so a client gets an answer before the server replies; being
     * static, it outlives a single service instance.
     */
    private static final Map<Contact, Pair<Boolean, Date>> sStatusMap = new HashMap<>();

    /**
     * Source of the Context used for every database and preferences call, so getContext depends on
     * the client passed to the constructor.
     */
    private final MessagingServiceClient mClient;
    private Communicator mCommunicator;
    private MessagingClient mMessagingClient;
    /**
     * Names of clients currently connected through the Communicator; each event from sendEvent
     * goes to every name in this list.
     */
    private LinkedList<String> mRoster;
    /**
     * Created in onCreate with no looper argument, so it is bound to that thread's looper and
     * every post below runs there in order.
     */
    private Handler mHandler;
    /**
     * Kept as one instance so handleStartPolling can cancel a stop that handleStopPolling
     * rescheduled while files were still transferring.
     */
    private Runnable mStopPollingRunnable;

    private static final String PREFERENCE_NAME = "messagingService";
    /**
     * Holds the time in milliseconds of the newest new incoming message, or 0 when none has been
     * stored yet.
     */
    private static final String PREF_ONLINE_TIME = "pref_online_time";

    /**
     * 7 days
     */
    private static final long INIT_HISTORY_PERIOD = 7 * 24 * 60 * 60 * 1000;

    /**
     * 10 minutes
     */
    private static final long SERVER_TIME_TRES = 10 * 60 * 1000;

    /**
     * 1 day
     */
    private static final long LOAD_INTERVAL = 1 * 24 * 60 * 60 * 1000;

    public MessagingService() {
        mClient = null;
    }

    public MessagingService(MessagingServiceClient client) {
        mClient = client;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "service:onCreate()");
        // The MessagingClient does the network work; its results come back through the
        // MessagingEventListener methods of this class.
        mMessagingClient = new MessagingClient(CoreFactory.createCoreWithHistoryLoader());
        mMessagingClient.setListener(this);
        // The Communicator hands incoming commands and connection changes back to this object
        // through its MessageHandler methods.
        mCommunicator = new Communicator(this, COMMUNICATOR_NAME, true);
        mCommunicator.connect(getContext());
        mRoster = new LinkedList<>();
        mHandler = new Handler();
        // A method reference stored once, so removeCallbacks can match it by identity later.
        mStopPollingRunnable = this::handleStopPolling;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "service:onDestroy()");
        // Disconnects from the Communicator; the clients in mRoster are not told about this.
        mCommunicator.disconnect(getContext());
    }

    /**
     * Reconnects the Communicator with the same context that onCreate used.
     */
    void connect() {
        mCommunicator.connect(getContext());
    }

    private Context getContext() {
        return mClient.getContext();
    }

    // Commands handled by the service
    interface Command extends EventCommandBase {
        int START_POLLING = 1001;
        int STOP_POLLING = 1002;
        int UPDATE_CREDENTIALS = 1003;
        int SEND_MESSAGE = 1004;
        int SEND_TYPING = 1005;
        int MARK_AS_READ = 1006;
        int REQUEST_STATUS = 1007;
        int DELETE_EVENT = 1008;
        int DELETE_CONTACTS_HISTORY = 1009;
        int LOAD_HISTORY_BY_CONTACT = 1010;
        int LOAD_HISTORY_BY_DIALOGS = 1011;
        int LOAD_HISTORY_LIGHT = 1012;
        int LOAD_HISTORY_BY_CONTACT_AUTO = 1014;
        int LOAD_HISTORY_BY_CONTACT_NEW = 1015;
        int LOGOUT = 1016;
        int PUT_PUSH_MESSAGE = 1017;
        int SEND_FILE = 1018;
        int DOWNLOAD_FILE = 1019;
        int SET_DOWNLOADS_PATH = 1020;
    }

    // Events sent to connected clients
    interface Event extends EventCommandBase {
        int ONLINE = 2001;
        int OFFLINE = 2002;
        int CONTACT_STATUS = 2003;
        int TYPING = 2004;
        int HISTORY_DOWNLOADED = 2005;
    }

    /**
     * Sends an event that carries no Bundle to all connected clients.
     */
    private void sendEvent(int event) {
        sendEvent(event, null);
    }

    /**
     * Builds a separate Message for each roster name with the same event code and data. A
     * RemoteException for one client is printed and the loop goes on, so one failed client does
     * not stop the others from getting the event.
     */
    private void sendEvent(int event, Bundle data) {
        for (String name : mRoster) {
            Message message = new Message();
            message.what = event;
            if (data != null) {
                message.setData(data);
            }
            try {
                mCommunicator.sendMessage(name, message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the Bundle keys shared by Command and Event, so clients and this service use the same
     * names for each field.
     */
    private interface EventCommandBase {
        interface Extra {
            String PROTO_VERSION = "proto_version";
            String USERNAME = "extra_username";
            String TERMINAL_ID = "extra_terminal_id";
            String PASSWORD = "password";
            String SERVER_PORT = "server_port";
            String SERVER_ADDRESS = "server_address";
            String MESSAGE = "extra_message";

            String CONTACT_NAME = "extra_contact_name";
            String CONTACT_TYPE = "extra_contact_type";
            String LAST_SEEN = "extra_last_seen";
            String IS_ONLINE = "extra_is_online";

            // Time fields
            String TIME = "extra_time";
            String DATE_FROM = "extra_date_from";
            String DATE_TO = "extra_date_to";

            String EVENT_ID = "extra_event_id";

            String FILE_NAME = "extra_file_name";

            String SIZE = "extra_size";

            String PATH = "extra_path";

        }
    }

    /**
     * apply() writes in the background, so a getOnlineTime call made right after already sees the
     * new value in memory.
     */
    private void updateOnlineTime(long time) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_ONLINE_TIME, time);
        editor.apply();
    }

    /**
     * Returns 0 when nothing was stored, which requestHistory treats as a first run.
     */
    private long getOnlineTime() {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getLong(PREF_ONLINE_TIME, 0);
    }

    private SharedPreferences getSharedPreferences() {
        return getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Picks where to start the dialog history sync and asks the server for everything up to now.
     */
    private void requestHistory() {
        long lastOnlineTime = getOnlineTime();
        // On a first run (stored time 0) it goes back seven days from now; otherwise it starts at
        // the newest stored incoming message time.
        long startTime = lastOnlineTime == 0
                ? System.currentTimeMillis() - INIT_HISTORY_PERIOD
                : lastOnlineTime;

        // The start is moved ten minutes earlier to allow for clock differences with the server.
        // Example: stored time 1,000,000,000 gives a range from 999,400,000 to the current time.
        mMessagingClient.loadHistory(
                new Date(startTime - SERVER_TIME_TRES),
                new Date(System.currentTimeMillis()));
    }

    /**
     * Returns null, so nothing can bind to this service through Android binding; clients reach it
     * through the Communicator instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Communicator.MessageHandler
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void handleMessage(String name, Message message) {
        // Dispatches on message.what; a code that matches no case is only logged and otherwise
        // ignored.
        Logger.i(TAG, "handleMessage " + message + " from: " + name);
        switch (message.what) {
            case Command.START_POLLING:
                handleStartPolling();
                break;
            case Command.STOP_POLLING:
                handleStopPolling();
                break;
            case Command.UPDATE_CREDENTIALS:
                handleUpdateCreds(message);
                break;
            case Command.SEND_MESSAGE:
                handleSendMessage(message);
                break;
            case Command.SEND_TYPING:
                handleSendTyping(message);
                break;
            case Command.LOAD_HISTORY_BY_CONTACT:
                handleLoadHistoryByContact(message);
                break;
            case Command.LOAD_HISTORY_BY_DIALOGS:
                handleLoadHistoryByDialog(message);
                break;
            case Command.MARK_AS_READ:
                handleMarkAsRead(message);
                break;
            case Command.REQUEST_STATUS:
                handleRequestStatus(message);
                break;
            case Command.DELETE_EVENT:
                handleDeleteEvent(message);
                break;
            case Command.DELETE_CONTACTS_HISTORY:
                handleDeleteContactsHistory(message);
                break;
            case Command.LOAD_HISTORY_LIGHT:
                handleLoadHistoryLight(message);
                break;
            case Command.LOAD_HISTORY_BY_CONTACT_AUTO:
                handleLoadHistoryAuto(message);
                break;
            case Command.LOAD_HISTORY_BY_CONTACT_NEW:
                handleLoadHistoryNew(message);
                break;
            case Command.LOGOUT:
                handleLogout(message);
                break;
            case Command.PUT_PUSH_MESSAGE:
                handlePutPushMessage(message);
                break;

            case Command.SEND_FILE:
                handleSendFile(message);
                break;

            case Command.DOWNLOAD_FILE:
                handleDownloadFile(message);
                break;
            case Command.SET_DOWNLOADS_PATH:
                handleSetDownloadsPath(message);
                break;
        }
    }

    /**
     * Removes any pending delayed stop first, so a stop that is still waiting on file transfers
     * cannot end polling after this start.
     */
    private void handleStartPolling() {
        Logger.i(TAG, "handleStartPolling");
        mHandler.removeCallbacks(mStopPollingRunnable);
        mMessagingClient.startPolling();
    }

    /**
     * Polling is stopped only when the MessagingClient reports no file transfer tasks; otherwise
     * the check runs again after 500 ms and keeps going until the transfers are done or a start
     * command cancels it.
     */
    private void handleStopPolling() {
        if (!mMessagingClient.hasFileTransferTasks()) {
            Logger.i(TAG, "handleStopPolling");
            mMessagingClient.stopPolling();
        } else {
            mHandler.postDelayed(mStopPollingRunnable, 500);
        }
    }

    /**
     * Missing keys read as null for strings and 0 for numbers. The client is restarted only when
     * updateCredentials returns true.
     */
    private void handleUpdateCreds(Message message) {
        Bundle bundle = message.getData();
        String username = bundle.getString(EventCommandBase.Extra.USERNAME);
        int terminalId = bundle.getInt(EventCommandBase.Extra.TERMINAL_ID);
        String password = bundle.getString(EventCommandBase.Extra.PASSWORD);
        long protoVersion = bundle.getLong(EventCommandBase.Extra.PROTO_VERSION);
        String serverAddress = bundle.getString(EventCommandBase.Extra.SERVER_ADDRESS);
        int serverPort = bundle.getInt(EventCommandBase.Extra.SERVER_PORT);

        if (mMessagingClient.updateCredentials(username, terminalId, password, protoVersion, serverAddress, serverPort)) {
            mMessagingClient.restart();
        }
    }

    /**
     * The outgoing message is stored locally first, and the returned event id is passed to the
     * client so later send callbacks can find and update that row.
     */
    private void handleSendMessage(Message message) {
        Bundle data = message.getData();
        String name = data.getString(EventCommandBase.Extra.CONTACT_NAME);
        int type = data.getInt(EventCommandBase.Extra.CONTACT_TYPE);
        String messageText = data.getString(EventCommandBase.Extra.MESSAGE);
        Contact contact = new Contact(name, Contact.Type.fromInt(type));

        long eventId = MessagingDbHelper.insertOutgoingMessage(getContext(), 0, contact, messageText);
        mMessagingClient.sendMessage(eventId, contact, messageText);
    }

    /**
     * Sends a typing notice to the given contact; nothing is stored locally.
     */
    private void handleSendTyping(Message message) {
        Bundle data = message.getData();
        String name = data.getString(EventCommandBase.Extra.CONTACT_NAME);
        int type = data.getInt(EventCommandBase.Extra.CONTACT_TYPE);
        mMessagingClient.sendTyping(new Contact(name, Contact.Type.fromInt(type)));
    }

    /**
     * Loads one contact's history between two epoch-millisecond times taken from the Bundle; a
     * missing key gives 0, which is the epoch.
     */
    private void handleLoadHistoryByContact(Message message) {
        Bundle data = message.getData();

        long dateFrom = data.getLong(EventCommandBase.Extra.DATE_FROM);
        long dateTo = data.getLong(EventCommandBase.Extra.DATE_TO);

        String name = data.getString(EventCommandBase.Extra.CONTACT_NAME);
        int type = data.getInt(EventCommandBase.Extra.CONTACT_TYPE);

        mMessagingClient.loadHistory(new Contact(name, Contact.Type.fromInt(type)),
                new Date(dateFrom),
                new Date(dateTo));
    }

    /**
     * Same range as above but for all dialogs, with no contact filter.
     */
    private void handleLoadHistoryByDialog(Message message) {
        Bundle data = message.getData();

        long dateFrom = data.getLong(EventCommandBase.Extra.DATE_FROM);
        long dateTo = data.getLong(EventCommandBase.Extra.DATE_TO);

        mMessagingClient.loadHistory(
                new Date(dateFrom),
                new Date(dateTo));
    }

    /**
     * Passes only the contact; the range, if any, is chosen by the MessagingClient.
     */
    private void handleLoadHistoryLight(Message message) {
        Bundle data = message.getData();

        String name = data.getString(EventCommandBase.Extra.CONTACT_NAME);
        int type = data.getInt(EventCommandBase.Extra.CONTACT_TYPE);

        mMessagingClient.loadHistoryLight(new Contact(name, Contact.Type.fromInt(type)));
    }

    /**
     * Loads the day after the newest stored message for this contact, found by event_id in
     * descending order. Example: newest time 5,000 gives a range from 6,000 to 86,405,000, so the
     * stored message itself is skipped by the one-second offset.
     */
    private void handleLoadHistoryNew(Message message) {
        Bundle data = message.getData();

        String name = data.getString(EventCommandBase.Extra.CONTACT_NAME);
        int type = data.getInt(EventCommandBase.Extra.CONTACT_TYPE);

        long latestMessageTime = MessagingDbHelper.findLastMessageTimeFor(getContext(), name, "event_id DESC");

        mMessagingClient.loadHistory(
                new Contact(name, Contact.Type.fromInt(type)),
                new Date(latestMessageTime + 1000),
                new Date(latestMessageTime + LOAD_INTERVAL));
    }

    /**
     * Loads the day before the newest stored message time, with no sort order given to the lookup.
     * Example: newest time 100,000,000 gives a range from 13,600,000 to 99,999,990, ending just
     * before that message.
     */
    private void handleLoadHistoryAuto(Message message) {
        Bundle data = message.getData();

        String name = data.getString(EventCommandBase.Extra.CONTACT_NAME);
        int type = data.getInt(EventCommandBase.Extra.CONTACT_TYPE);
        long latestMessageTime = MessagingDbHelper.findLastMessageTimeFor(getContext(), name, null);

        mMessagingClient.loadHistory(
                new Contact(name, Contact.Type.fromInt(type)),
                new Date(latestMessageTime - LOAD_INTERVAL),
                new Date(latestMessageTime - 10));
    }

    /**
     * Tells the server first and then marks the same event id as read in the local database.
     */
    private void handleMarkAsRead(Message message) {
        Bundle data = message.getData();
        String name = data.getString(EventCommandBase.Extra.CONTACT_NAME);
        int type = data.getInt(EventCommandBase.Extra.CONTACT_TYPE);
        long eventId = data.getLong(EventCommandBase.Extra.EVENT_ID);
        mMessagingClient.markAsRead(eventId, new Contact(name, Contact.Type.fromInt(type)));
        MessagingDbHelper.markAsRead(getContext(), eventId);
    }

    /**
     * A cached status is replayed at once through onContactStatus, which posts it to clients and
     * puts the same entry back in the cache; the server is then asked for a fresh one, which
     * arrives through the same callback.
     */
    private void handleRequestStatus(Message message) {
        Bundle data = message.getData();
        String name = data.getString(EventCommandBase.Extra.CONTACT_NAME);
        int type = data.getInt(EventCommandBase.Extra.CONTACT_TYPE);
        Contact contact = new Contact(name, Contact.Type.fromInt(type));

        Pair<Boolean, Date> entry = sStatusMap.get(contact);
        if (entry != null) {
            onContactStatus(contact, entry.first, entry.second);
        }

        mMessagingClient.requestStatus(contact);
    }

    /**
     * The local row is always deleted; the server is asked only when the id is not 0, and 0 is
     * also what a missing key reads as.
     */
    private void handleDeleteEvent(Message message) {
        Bundle data = message.getData();
        long evenId = data.getLong(EventCommandBase.Extra.EVENT_ID);
        MessagingDbHelper.deleteEvent(getContext(), evenId);
        if (evenId != 0) {
            mMessagingClient.deleteEvent(evenId);
        }
    }

    /**
     * Clears the contact's history locally by name, then asks the server to clear it for the full
     * contact.
     */
    private void handleDeleteContactsHistory(Message message) {
        Bundle data = message.getData();
        String name = data.getString(EventCommandBase.Extra.CONTACT_NAME);
        int type = data.getInt(EventCommandBase.Extra.CONTACT_TYPE);
        MessagingDbHelper.deleteContactHistory(getContext(), name);
        mMessagingClient.deleteContactHistory(new Contact(name, Contact.Type.fromInt(type)));
    }

    /**
     * Stores a message that came in a push notification straight into the local database; the
     * MessagingClient is not involved.
     */
    private void handlePutPushMessage(Message message) {
        Bundle data = message.getData();
        long eventId = data.getLong(EventCommandBase.Extra.EVENT_ID);
        String fromAddress = data.getString(EventCommandBase.Extra.CONTACT_NAME);
        Date time = new Date(data.getLong(EventCommandBase.Extra.TIME));
        String messageText = data.getString(EventCommandBase.Extra.MESSAGE);

        MessagingDbHelper.insertPushMessage(getContext(), eventId, fromAddress, time, messageText);
    }

    /**
     * Local messages are deleted before the client logs out.
     */
    private void handleLogout(Message message) {
        IMProviderHelper.deleteAllMessages(getContext());
        mMessagingClient.logout();
    }

    /**
     * The outgoing file row is written first and its id is passed to sendFile, so the file
     * callbacks below can update that row.
     */
    private void handleSendFile(Message message) {
        Bundle data = message.getData();
        String fileName = data.getString(EventCommandBase.Extra.FILE_NAME);
        String name = data.getString(EventCommandBase.Extra.CONTACT_NAME);
        int type = data.getInt(EventCommandBase.Extra.CONTACT_TYPE);
        Contact contact = new Contact(name, Contact.Type.fromInt(type));

        Log.d("imdbg", "handleSendFile: " + fileName);

        long fileId = MessagingDbHelper.insertOutgoingFile(getContext(), contact, fileName);
        mMessagingClient.sendFile(fileId, contact, fileName);

    }

    /**
     * A download row is written for the event, and its file id keys the progress callbacks that
     * follow.
     */
    private void handleDownloadFile(Message message) {
        Bundle data = message.getData();
        long eventId = data.getLong(EventCommandBase.Extra.EVENT_ID);
        int fileSize = data.getInt(EventCommandBase.Extra.SIZE);

        long fileId = MessagingDbHelper.insertDownloadingFile(getContext(), eventId, fileSize);
        mMessagingClient.downloadFile(fileId, eventId, fileSize);
    }

    /**
     * Only passes the path on to the MessagingClient; nothing is stored by this service.
     */
    private void handleSetDownloadsPath(Message message) {
        Bundle data = message.getData();
        String path = data.getString(EventCommandBase.Extra.PATH);
        mMessagingClient.setDownloadsPath(path);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Communicator.MessageHandler
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onNewConnection(String name) {
        // Adds the new client so it receives later events; a client that connects twice is listed
        // twice and gets each event twice.
        Logger.i(TAG, "service:onNewConnection() from: " + name);
        mRoster.add(name);
    }

    @Override
    public void onLostConnection(String name) {
        Logger.i(TAG, "service:onLostConnection() from: " + name);
        // Removes one entry for the name, matching one add in onNewConnection.
        mRoster.remove(name);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MessagingEventListener
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onIncomingMessage(long eventId, Contact contact, int status, String text, Date time, boolean isNew) {
        // Database work is posted to the handler thread, while the log line below runs at once on
        // the calling thread. The stored online time only moves forward and only for new messages:
        // stored 1,000 and a new message at 2,000 stores 2,000, but a history message at 3,000
        // with isNew false leaves it at 1,000.
        mHandler.post(() -> {
            //Update time only if it is a new message
            if (time.getTime() > getOnlineTime() && isNew) {
                updateOnlineTime(time.getTime());
            }
            MessagingDbHelper.insertIncomingMessage(getContext(), eventId, contact, status, text, time, isNew);
        });
        Logger.i(TAG, "\n<-- INCOMING_MESSAGE: {" +
                "\n\teventId: " + eventId +
                "\n\tcontact: " + contact +
                "\n\tstatus:  " + status +
                "\n\ttext:    " + text +
                "\n\ttime:    " + time.getTime() +
                "\n\tisNew:   " + isNew +
                "\n}");
    }

    @Override
    public void onMessageTryingToSend(long eventId, long tid) {
        // Records the transaction id under which the message identified by eventId is being sent.
        mHandler.post(() -> MessagingDbHelper.setTransactionId(getContext(), eventId, tid));
    }

    @Override
    public void onMessageRetryingToSend(long eventId, long previousTid, long newTid) {
        // Replaces the old transaction id with the new one when a send is retried.
        mHandler.post(() -> MessagingDbHelper.updateTransactionId(getContext(), eventId, previousTid, newTid));
    }

    @Override
    public void onMessageSent(long eventId, long tid, Contact contact, int status, String text, Date time, boolean isNew) {
        // Stores the sent message with its server event id and transaction id; the write is
        // posted, while the log runs right away.
        mHandler.post(() -> MessagingDbHelper.insertOutgoingMessage(getContext(), eventId, tid, contact, status, text, time, isNew));
        Logger.i(TAG, "\n<-- OUTGOING_MESSAGE: {" +
                "\n\teventId: " + eventId +
                "\n\tcontact: " + contact +
                "\n\tstatus:  " + status +
                "\n\ttid:     " + tid +
                "\n\ttext:    " + text +
                "\n\ttime:    " + time.getTime() +
                "\n\tisNew:   " + isNew +
                "\n}");
    }

    @Override
    public void onMessageMarkedAsRead(long eventId) {
        // Applies a read mark reported by the MessagingClient to the local database.
        mHandler.post(() -> MessagingDbHelper.markAsRead(getContext(), eventId));
        Logger.i(TAG, "\n<-- MARKED_AS_READ: {" +
                "\n\teventId: " + eventId +
                "\n}");
    }

    @Override
    public void onEventDeleted(long eventId) {
        // Records in the local database an event deletion reported by the MessagingClient.
        mHandler.post(() -> MessagingDbHelper.eventDeleted(getContext(), eventId));
        Logger.i(TAG, "\n<-- MARKED_DELETED: {" +
                "\n\teventId: " + eventId +
                "\n}");
    }

    /**
     * After telling clients the connection is up, the history since the stored online time is
     * requested, both on the handler thread.
     */
    @Override
    public void onOnline() {
        mHandler.post(() -> {
            sendEvent(Event.ONLINE);
            requestHistory();
        });
        Logger.i(TAG, "\n<-- ONLINE: {}");
    }

    @Override
    public void onOffline() {
        // Only tells clients; no history or database work follows.
        mHandler.post(() -> sendEvent(Event.OFFLINE));
        Logger.i(TAG, "\n<-- OFFLINE: {}");
    }

    /**
     * The Bundle carries the contact's native id and type so clients can match it to their own
     * contacts, with last-seen as epoch milliseconds.
     */
    @Override
    public void onContactStatus(Contact contact, boolean isOnline, Date lastSeen) {
        mHandler.post(() -> {
            Bundle bundle = BundleTool.newBundle()
                    .withString(EventCommandBase.Extra.CONTACT_NAME, contact.getNativeContactId())
                    .withInt(EventCommandBase.Extra.CONTACT_TYPE, contact.getNativeContactType())
                    .withBoolean(EventCommandBase.Extra.IS_ONLINE, isOnline)
                    .withLong(EventCommandBase.Extra.LAST_SEEN, lastSeen.getTime())
                    .build();
            sendEvent(Event.CONTACT_STATUS, bundle);
        });
        Logger.i(TAG, "\n<-- CONTACT_STATUS: {" +
                "\n\tcontact:  " + contact +
                "\n\tisOnline: " + isOnline +
                "\n\tlastSeen: " + lastSeen.getTime() +
                "\n}");

        // save state in cache
        sStatusMap.put(contact, new Pair<>(isOnline, lastSeen));
    }

    /**
     * Relays a typing notice to every client with only the contact's native id and type.
     */
    @Override
    public void onTyping(Contact contact) {
        mHandler.post(() -> {
            Bundle bundle = BundleTool.newBundle()
                    .withString(EventCommandBase.Extra.CONTACT_NAME, contact.getNativeContactId())
                    .withInt(EventCommandBase.Extra.CONTACT_TYPE, contact.getNativeContactType())
                    .build();
            sendEvent(Event.TYPING, bundle);
        });
        Logger.i(TAG, "\n<-- TYPING: {" +
                "\n\tcontact:  " + contact +
                "\n}");
    }

    @Override
    public void onHistoryDownloaded() {
        // Tells clients that a history load has finished; the messages themselves were already
        // stored through onIncomingMessage and onMessageSent.
        mHandler.post(() -> sendEvent(Event.HISTORY_DOWNLOADED));
        Logger.i(TAG, "\n<-- HISTORY_DOWNLOADED: {}");
    }

    /**
     * The file callbacks from here down only post the matching MessagingDbHelper update with the
     * same arguments, keyed by the file id from insertOutgoingFile or insertDownloadingFile.
     */
    @Override
    public void nextChunk(long fileId, int chunkIndex, int chunkSize) {
        mHandler.post(() -> MessagingDbHelper.fileNextChunk(getContext(), fileId, chunkIndex, chunkSize));
    }

    @Override
    public void onFileTryingToSend(long fileId, long transactionId, byte[] payload) {
        // Stores the transaction id and payload for a file that is about to be sent.
        mHandler.post(() -> MessagingDbHelper.fileTryingToSend(getContext(), fileId, transactionId, payload));
    }

    @Override
    public void onFileRetryingToSend(long fileId, long transactionId) {
        mHandler.post(() -> MessagingDbHelper.fileRetryingToSend(getContext(), fileId, transactionId));
    }

    @Override
    public void updateOutgoingFile(long fileId, long eventId) {
        // Links the outgoing file row to the event id assigned for it.
        mHandler.post(() -> MessagingDbHelper.updateOutgoingFile(getContext(), fileId, eventId));
    }

    @Override
    public void fileSendingFinished(long fileId) {
        mHandler.post(() -> MessagingDbHelper.fileSendingFinished(getContext(), fileId));
    }

    @Override
    public void fileChunk(long fileId, int chunkSize) {
        mHandler.post(() -> MessagingDbHelper.fileChunk(getContext(), fileId, chunkSize));
    }

    @Override
    public void onFileTryingToDownload(long fileId, long transactionId) {
        mHandler.post(() -> MessagingDbHelper.fileTryingToDownload(getContext(), fileId, transactionId));
    }

    @Override
    public void onFileRetryingToDownload(long fileId, long transactionId) {
        mHandler.post(() -> MessagingDbHelper.fileRetryingToDownload(getContext(), fileId, transactionId));
    }

    @Override
    public void fileDownloadingFinished(long fileId, String filePath) {
        // Records where the finished download was saved.
        mHandler.post(() -> MessagingDbHelper.fileDownloadingFinished(getContext(), fileId, filePath));
    }

    @Override
    public void historyFileSent(long eventId, Date date, Contact contact, int status, byte[] payloadData) {
        // Stores a file event that came with history, with its date, contact and status.
        mHandler.post(() -> MessagingDbHelper.historyFileSent(getContext(), eventId, date, contact, status, payloadData));
    }

    @Override
    public void handleNewFile(long eventId, Date date, Contact contact, int status, byte[] payloadData, boolean isNew) {
        // Stores a newly received file event; isNew is passed on to the database helper as for
        // messages.
        mHandler.post(() -> MessagingDbHelper.handleNewFile(getContext(), eventId, date, contact, status, payloadData, isNew));
    }
}
