package org.bralelix.rtu.im.communicator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named message endpoint. Endpoints that are connected find each other by name and exchange
 * android.os.Message objects. Every callback of the MessageHandler (messages, new and lost
 * connections) runs on the main looper, in the order it was posted.
 *
 * The messaging service and its clients live in one process, so endpoints are kept in a
 * process-wide registry.
 */
public class Communicator {

    public interface MessageHandler {
        void handleMessage(String name, Message message);
        void onNewConnection(String name);
        void onLostConnection(String name);
    }

    /**
     * Connected endpoints of this process, by name.
     */
    private static final Map<String, Communicator> sEndpoints = new LinkedHashMap<>();

    private final MessageHandler mHandler;
    private final String mName;
    /**
     * Endpoint reachable from this process only; the only kind there is here.
     */
    private final boolean mLocal;

    /**
     * Names of the endpoints this one has been told about through onNewConnection. Each
     * connection is announced once, so a repeated connect() does not duplicate it.
     */
    private final Set<String> mKnownPeers = new HashSet<>();

    /**
     * @param handler receives the messages and connection changes of this endpoint
     * @param name    endpoint name other endpoints send to
     * @param local   endpoint reachable from this process only
     */
    public Communicator(MessageHandler handler, String name, boolean local) {
        mHandler = handler;
        mName = name;
        mLocal = local;
    }

    /**
     * Registers this endpoint. Every endpoint already connected is told about this one, and this
     * one is told about each of them. Calling it again only announces what was not announced yet.
     */
    public void connect(Context context) {
        synchronized (sEndpoints) {
            Communicator previous = sEndpoints.get(mName);
            if (previous != null && previous != this) {
                // Another endpoint of the same name is replaced: its peers lose it first.
                previous.disconnectLocked();
            }
            sEndpoints.put(mName, this);

            for (Communicator peer : sEndpoints.values()) {
                if (peer == this)
                    continue;
                if (peer.mKnownPeers.add(mName))
                    peer.postNewConnection(mName);
                if (mKnownPeers.add(peer.mName))
                    postNewConnection(peer.mName);
            }
        }
    }

    /**
     * Unregisters this endpoint; it and every endpoint that knew it get onLostConnection.
     */
    public void disconnect(Context context) {
        synchronized (sEndpoints) {
            if (sEndpoints.get(mName) == this)
                disconnectLocked();
        }
    }

    private void disconnectLocked() {
        sEndpoints.remove(mName);
        for (Communicator peer : sEndpoints.values()) {
            if (peer.mKnownPeers.remove(mName))
                peer.postLostConnection(mName);
        }
        for (String peerName : new ArrayList<>(mKnownPeers))
            postLostConnection(peerName);
        mKnownPeers.clear();
    }

    /**
     * Delivers a copy of the message to the named endpoint on the main looper.
     *
     * @throws RemoteException if this endpoint is not connected or no endpoint has that name
     */
    public void sendMessage(String name, Message message) throws RemoteException {
        final Communicator target;
        synchronized (sEndpoints) {
            if (sEndpoints.get(mName) != this)
                throw new RemoteException("Endpoint " + mName + " is not connected");
            target = sEndpoints.get(name);
        }
        if (target == null)
            throw new RemoteException("No endpoint named " + name);

        final Message copy = Message.obtain(message);
        final String sender = mName;
        mainHandler().post(() -> {
            synchronized (sEndpoints) {
                // Dropped if the target went away meanwhile
                if (sEndpoints.get(target.mName) != target)
                    return;
            }
            target.mHandler.handleMessage(sender, copy);
        });
    }

    private void postNewConnection(String peerName) {
        mainHandler().post(() -> mHandler.onNewConnection(peerName));
    }

    private void postLostConnection(String peerName) {
        mainHandler().post(() -> mHandler.onLostConnection(peerName));
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
