package org.bralelix.rtu.im.messaging;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.Date;

import org.bralelix.rtu.im.communicator.Communicator;
import org.bralelix.rtu.im.core.Contact;
import org.bralelix.rtu.im.messaging.tools.BundleTool;
import org.bralelix.rtu.im.messaging.tools.Logger;

/**
 * Messaging service client which is supposed to be directly exposed to IM application to provide
 * seamless intercommunication between them.
 */
public class MessagingServiceClient implements Communicator.MessageHandler, MessagingServiceClientDelegate {

    /**
     * Tag passed to Logger for every entry this client writes.
     */
    private static final String TAG = "rtuim.MessagingServiceClient";

    /**
     * @hide
     */
    private final Communicator mCommunicator;

    /**
     * @hide
     */
    private interface StaticCommand {
        void run(MessagingServiceClientDelegate delegate);
    }

    /**
     * @hide
     */
    public interface ConnectionListener {
        void onConnected();
        void onLostConnection();
    }

    /**
     * Listener for online status changes.
     */
    public interface OnlineStatusListener {
        /**
         * Change of online status.
         *
         * @param isOnline New online status
         */
        void onStatusChanged(boolean isOnline);
    }

    /**
     * Listener for {@link org.bralelix.rtu.im.core.Contact} online status and "last seen" metadata.
     */
    public interface ContactStatusListener {
        /**
         * Change of {@link org.bralelix.rtu.im.core.Contact} online status.
         *
         * @param contact Contact to apply change to
         * @param isOnline New online status
         * @param lastSeen "Last seen" metadata associated with this status.
         */
        void onContactStatus(Contact contact, boolean isOnline, long lastSeen);
    }

    /**
     * Listener for typing notificaions.
     */
    public interface TypingListener {
        /**
         * Called when some {@link org.bralelix.rtu.im.core.Contact} is typing a message.
         *
         * @param contact Contact typing message.
         */
        void onTyping(Contact contact);
    }

    /**
     * Listener for history download completed.
     */
    public interface HistoryDownloadedListener {
        /**
         * Called when the service reports that the history is downloaded.
         */
        void onHistoryDownloaded();
    }

    /**
     * Current version of messaging protocol which is sent along with the credentials update.
     */
    private static final long PROTO_VERSION = 1;

    /**
     * Static, so one service instance is shared by every client in the process. Only the first
     * connect() creates it; later ones reconnect it.
     */
    private static MessagingService mService;
    private boolean mConnected;

    private ConnectionListener mConnectionListener;

    private OnlineStatusListener mOnlineListener;
    private ContactStatusListener mContactStatusListener;
    private TypingListener mTypingListener;
    private HistoryDownloadedListener mHistoryDownloadedListener;
    private Context mContext;

    /**
     * Constructor. It allocates top-level resources used for client instance.
     *
     * @param name Client name; if empty, a name is generated.
     */
    public MessagingServiceClient(String name) {
        // The raw argument is logged before it is replaced, so an empty name shows up as empty
        // here.
        Logger.i(TAG, "[MessagingServiceClient: " + name + "]");
        String cliName = (TextUtils.isEmpty(name)) ? generateName() : name;

        // Initialise Communicator and pass MessagingServiceClient as callback handler
        mCommunicator = new Communicator(this, cliName, true);
        mConnected = false;
        // Constructing any client clears the shared static service reference, so the next
        // connect() from any client creates a fresh MessagingService.
        mService = null;
    }
    /**
     * @hide
     */
    private String generateName() {
        // Uses the default Object.toString form, the class name plus identity hash, since this
        // class does not override it.
        return this.toString();
    }

    /**
     * @hide
     */
    public Context getContext(){
        return mContext;
    }


    /**
     * Connect to server service.
     *
     * @param context Client context.
     * @param connectionListener Callback which notifies that connection has been established.
     */
    public void connect(Context context, ConnectionListener connectionListener) {

        Logger.i(TAG, this + " connect in " + " [mService] = " + mService);

        // Set the context
        mContext = context;

        // Save connection listener
        mConnectionListener = connectionListener;

        // Connect to server service
        mCommunicator.connect(context);

        // Create the service on first use, otherwise reconnect it
        if (mService == null) {
            mService = new MessagingService(this);

            // onCreate is invoked by hand here, not by the Android framework.
            mService.onCreate();
        } else {
            mService.connect();
        }
    }

    /**
     * Disconnect from server service using the context passed to connect().
     */
    public void disconnect() {
        disconnect(mContext);
    }

    /**
     * Disconnect from server service.
     */
    private void disconnect(Context context) {
        // Does nothing unless onNewConnection has already marked the endpoint as connected.
        if (this.isConnected()) {
            // Tears down the shared service, which affects every other client holding it.
            mService.onDestroy();
            mService = null;

            // Wipe out the connection listener
            mConnectionListener = null;

            mCommunicator.disconnect(context);
        }
    }

    /**
     * Register handler for online status change event.
     *
     * @param listener Callback object. Should implement {@link MessagingServiceClient.OnlineStatusListener}.
     */
    public void setOnlineListener(OnlineStatusListener listener) {
        mOnlineListener = listener;
    }

    /**
     * Register handler for contact status change event.
     *
     * @param listener Callback object. Should implement {@link MessagingServiceClient.ContactStatusListener}.
     */
    public void setContactStatusListener(ContactStatusListener listener) {
        mContactStatusListener = listener;
    }

    /**
     * Register handler for typing notifications event.
     *
     * @param listener Callback object. Should implement {@link MessagingServiceClient.TypingListener}.
     */
    public void setTypingListener(TypingListener listener) {
        mTypingListener = listener;
    }

    /**
     * Register handler for history downloaded event.
     *
     * @param listener Callback object. Should implement {@link MessagingServiceClient.HistoryDownloadedListener}.
     */
    public void setHistoryDownloadedListener(HistoryDownloadedListener listener) {
        mHistoryDownloadedListener = listener;
    }

    /**
     * Is connected client to messaging service?
     *
     * @return boolean is connected or not.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * The MessagingService.Command request codes and the bundle key names form the message
     * contract with the endpoint. Changing either breaks every reader of that field.
     */
    @Override
    public void startPolling() {
        sendMessage(MessagingService.Command.START_POLLING);
    }

    @Override
    public void stopPolling() {
        sendMessage(MessagingService.Command.STOP_POLLING);
    }

    @Override
    public void updateCredentials(String username, int terminal_id, String password, String server_address, int port) {
        // The password key has no "extra_" prefix, unlike the other keys. PROTO_VERSION is always
        // sent with the credentials.
        sendMessage(MessagingService.Command.UPDATE_CREDENTIALS, BundleTool.newBundle()
                .withString("extra_username", username)
                .withInt("extra_terminal_id", terminal_id)
                .withString("password", password)
                .withLong("proto_version", PROTO_VERSION)
                .withString("server_address", server_address)
                .withInt("server_port", port)
                .build());
    }

    @Override
    public void sendMessage(Contact contact, String msg) {
        // Contact-based requests send the contact's native id and type and need a non-null
        // contact.
        sendMessage(MessagingService.Command.SEND_MESSAGE, BundleTool.newBundle()
                .withString("extra_contact_name", contact.getNativeContactId())
                .withInt("extra_contact_type", contact.getNativeContactType())
                .withString("extra_message", msg)
                .build());
    }

    @Override
    public void sendTyping(Contact contact){
        sendMessage(MessagingService.Command.SEND_TYPING, BundleTool.newBundle()
                .withString("extra_contact_name", contact.getNativeContactId())
                .withInt("extra_contact_type", contact.getNativeContactType())
                .build());
    }

    @Override
    public void loadHistory(Contact forContact, Date fromDate, Date toDate) {
        // Both dates must be non-null. They are sent as epoch milliseconds from Date.getTime().
        BundleTool.Builder builder = BundleTool.newBundle()
                .withString("extra_contact_name", forContact.getNativeContactId())
                .withInt("extra_contact_type", forContact.getNativeContactType())
                .withLong("extra_date_from", fromDate.getTime())
                .withLong("extra_date_to", toDate.getTime());

        sendMessage(MessagingService.Command.LOAD_HISTORY_BY_CONTACT, builder.build());
    }

    @Override
    public void loadHistory(Contact forContact, boolean full) {
        sendMessage(	(full ?
				MessagingService.Command.LOAD_HISTORY_BY_CONTACT_NEW
				: MessagingService.Command.LOAD_HISTORY_BY_CONTACT_AUTO),
			BundleTool.newBundle()
                .withString("extra_contact_name", forContact.getNativeContactId())
                .withInt("extra_contact_type", forContact.getNativeContactType())
                .build());
    }

    @Override
    public void loadHistory(Date fromDate, Date toDate) {
        // This request has no contact keys, which makes it cover all contacts. Both dates must be
        // non-null.
        BundleTool.Builder builder = BundleTool.newBundle()
                .withLong("extra_date_from",  fromDate.getTime())
                .withLong("extra_date_to", toDate.getTime());

        sendMessage(MessagingService.Command.LOAD_HISTORY_BY_DIALOGS, builder.build());
    }


    @Override
    public void loadHistoryLite(Contact forContact) {
        sendMessage(MessagingService.Command.LOAD_HISTORY_LIGHT, BundleTool.newBundle()
                .withString("extra_contact_name", forContact.getNativeContactId())
                .withInt("extra_contact_type", forContact.getNativeContactType())
                .build());
    }

    @Override
    public void markAsRead(long eventId, Contact contact) {
        sendMessage(MessagingService.Command.MARK_AS_READ, BundleTool.newBundle()
                .withLong("extra_event_id", eventId)
                .withString("extra_contact_name", contact.getNativeContactId())
                .withInt("extra_contact_type", contact.getNativeContactType())
                .build());
    }

    @Override
    public void requestStatus(Contact contact) {
        sendMessage(MessagingService.Command.REQUEST_STATUS, BundleTool.newBundle()
                .withString("extra_contact_name", contact.getNativeContactId())
                .withInt("extra_contact_type", contact.getNativeContactType())
                .build());
    }

    @Override
    public void deleteEvent(long eventId) {
        sendMessage(MessagingService.Command.DELETE_EVENT, BundleTool.newBundle()
                .withLong("extra_event_id", eventId)
                .build());
    }

    @Override
    public void deleteContactsHistory(Contact contact) {
        sendMessage(MessagingService.Command.DELETE_CONTACTS_HISTORY, BundleTool.newBundle()
                .withString("extra_contact_name", contact.getNativeContactId())
                .withInt("extra_contact_type", contact.getNativeContactType())
                .build());
    }

    @Override
    public void putPushMessage(long messageId, String fromContact, long timestamp, String body) {

        // Here the contact is sent as a plain string, with no contact type.
        BundleTool.Builder builder = BundleTool.newBundle()
                .withLong("extra_event_id", messageId)
                .withString("extra_contact_name", fromContact)
                .withLong("extra_time", timestamp)
                .withString("extra_message", body);

        sendMessage(MessagingService.Command.PUT_PUSH_MESSAGE, builder.build());
    }

    @Override
    public void logout() {
        sendMessage(MessagingService.Command.LOGOUT);
    }

    @Override
    public void sendFile(Contact contact, String path) {
        BundleTool.Builder builder = BundleTool.newBundle()
                .withString("extra_contact_name", contact.getNativeContactId())
                .withInt("extra_contact_type", contact.getNativeContactType())
                .withString("extra_file_name", path);


        sendMessage(MessagingService.Command.SEND_FILE, builder.build());
    }

    @Override
    public void downloadFile(long messageId, int fileSize) {
        BundleTool.Builder builder = BundleTool.newBundle()
                .withLong("extra_event_id", messageId)
                .withInt("extra_size", fileSize);


        sendMessage(MessagingService.Command.DOWNLOAD_FILE, builder.build());
    }

    @Override
    public  void setDownloadsPath(String path) {
        BundleTool.Builder builder = BundleTool.newBundle()
                .withString("extra_path", path);


        sendMessage(MessagingService.Command.SET_DOWNLOADS_PATH, builder.build());
    }

    //region Private methods

    /**
     * @hide
     */
    private void sendMessage(int msgType){

        sendMessage(msgType, null);
    }

    /**
     * @hide
     */
    private void sendMessage(int msgType, Bundle args) {
        // A null args bundle means a request with a code only.
        Message msg = new Message();
        msg.what = msgType;
        msg.setData(args);

        // A failed send is only printed. The caller gets no error and the request is lost.
        try {
            // Send the message to the proper service
            mCommunicator.sendMessage(MessagingService.COMMUNICATOR_NAME, msg);
        } catch(RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /* Communicator.MessageHandler */
    @Override
    public void handleMessage(String endpoint, Message msg) {

        // Ignore messages from any other endpoint
        if (! endpoint.equals(MessagingService.COMMUNICATOR_NAME))
            return;

        // Only the MessagingService.Event codes are handled. Any other code is silently ignored.
        switch (msg.what) {
            case MessagingService.Event.ONLINE: {
                handleOnline();
                break;
            }
            case MessagingService.Event.OFFLINE: {
                handleOffline();
                break;
            }
            case MessagingService.Event.CONTACT_STATUS: {
                handleContactStatus(msg.getData());
                break;
            }
            case MessagingService.Event.TYPING: {
                handleTyping(msg.getData());
                break;
            }
            case MessagingService.Event.HISTORY_DOWNLOADED: {
                handleHistoryDownloaded();
                break;
            }
        }
    }

    /**
     * Util method. The presence of a history downloaded message should be caught and proceed with.
     */
    private void handleHistoryDownloaded(){
        if(mHistoryDownloadedListener != null){
            mHistoryDownloadedListener.onHistoryDownloaded();
        }
    }

    /**
     * Util method. All online messages should be caught and proceed with.
     */
    private void handleOnline() {
        if (mOnlineListener != null)
            mOnlineListener.onStatusChanged(true);
    }

    /**
     * Util method. All offline messages should be caught and proceed with.
     */
    private void handleOffline() {
        if (mOnlineListener != null)
            mOnlineListener.onStatusChanged(false);
    }

    /* Util method. All message statuses should be caught and proceed with. */
    private void handleContactStatus(Bundle args) {
        // With no listener set, the bundle is not read at all. Missing keys read as null, 0, false
        // and 0L respectively.
        if (mContactStatusListener != null) {

            String contactId = args.getString("extra_contact_name");
            int contactType =  args.getInt("extra_contact_type");
            boolean isOnline = args.getBoolean("extra_is_online");
            long lastSeen = args.getLong("extra_last_seen");

            // The integer type is converted through Contact.Type.fromInt, matching what the
            // request methods send.
            Contact contact = new Contact(contactId, Contact.Type.fromInt(contactType));
            mContactStatusListener.onContactStatus(contact, isOnline, lastSeen);
        }
    }

    /* Util method. All typing notifications should be caught and proceed with. */
    private void handleTyping(Bundle args) {
        if (mTypingListener != null) {

            // A missing key gives a null id and type 0.
            String contactId = args.getString("extra_contact_name");
            int contactType =  args.getInt("extra_contact_type");

            Contact contact = new Contact(contactId, Contact.Type.fromInt(contactType));
            mTypingListener.onTyping(contact);
        }
    }

    @Override
    public void onNewConnection(String endpoint) {
        Logger.i(TAG, "onNewConnection from " + endpoint);
        // Connections from other endpoints are logged but change no state.
        if (MessagingService.COMMUNICATOR_NAME.equals(endpoint)) {
            mConnected = true;

            // Notify the connection listener
            if (mConnectionListener != null)
                mConnectionListener.onConnected();
        }
    }

    @Override
    public void onLostConnection(String endpoint) {
        Logger.i(TAG, "onLostConnection from " + endpoint);
        if (MessagingService.COMMUNICATOR_NAME.equals(endpoint)) {

            // The listener runs before mConnected is cleared, so isConnected() still returns true
            // inside onLostConnection.
            if (mConnectionListener != null)
                mConnectionListener.onLostConnection();

            mConnected = false;
        }
    }

    //endregion

}
