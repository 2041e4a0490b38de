/*
 * Runs history download requests one at a time through a FIFO queue, so only the request at the
 * head is ever sent to the core. Callers queue either a dialog-wide request or a per-contact date
 * range, and a second request for the same target widens the queued range instead of adding an
 * entry. The periodic tick starts the head or sends it again after a timeout. Job notifications
 * that match the head's job id advance its state, and a download or a failed request drops it and
 * starts the next one. While a dialog-wide request leads, each message's remote party is recorded
 * so refreshHistoryLite can later queue a per-contact request.
 */
package org.bralelix.rtu.im.core;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class HistoryLoader {

    /**
     * Only the head is active; addToQueue keeps at most one entry per target, as judged by
     * HistoryEvent.equals.
     */
    private final Queue<HistoryEvent> mQueue = new ArrayDeque<HistoryEvent>();
    /**
     * Keyed by native contact id; bodyHandleMessage fills it and refreshHistoryLite takes entries
     * out.
     */
    private final Map<String, ContactUpdateEvent> mContactEvents = new HashMap<String, ContactUpdateEvent>();
    /**
     * Milliseconds: if no requested, begin or download notice arrives within 20 s of perform,
     * check sends the head again.
     */
    private static final long EVENT_REQUESTED_TIMEOUT = 20 * 1000;
    /**
     * Overall limit of 80 s after perform for any head not yet marked downloaded.
     */
    private static final long EVENT_DOWNLOADED_TIMEOUT = 80 * 1000;
    private static final String TAG = "HistoryLoaderTrace";
    private final Core mCore;
    /**
     * Optional; while it is null logI drops every message.
     */
    private Core.Log mLogger;

    public HistoryLoader(final Core core) {
        mCore = core;
    }

    /**
     * Only queues the request; nothing is sent until tick finds it at the head with a zero start
     * time, or until the previous head finishes.
     */
    public void loadHistoryByDialog(final Date startDate, final Date endDate, final Listener listener) {
        final HistoryEvent event = new HistoryEvent(startDate, endDate, listener);
        doEvent(event);
    }

    public void loadHistoryByContact(final Contact contact, final Date startDate, final Date endDate, final Listener listener) {
        final HistoryEvent event = new HistoryEvent(contact, startDate, endDate, listener);
        doEvent(event);
    }

    private void doEvent(final HistoryEvent event) {
        addToQueue(event);
    }

    /**
     * Messages arriving while the queue is empty are not recorded anywhere.
     */
    public void handleMessage(final EventsHandle message) {
        logI(TAG, "HistoryLoader: MESSAGE: " + message.getRemoteId());
        if(isQueueEmpty()) {
            logI(TAG, "HistoryLoader: WARNING: event received, but queue is empty");
            return;
        }
        bodyHandleMessage(message);
    }

    public void handleMessageSent(final EventsHandle message) {
        logI(TAG, "HistoryLoader: MESSAGE_SENT: " + message.getJobId());
        if(isQueueEmpty()) {
            logI(TAG, "HistoryLoader: WARNING: event received, but queue is empty");
            return;
        }
        bodyHandleMessage(message);
    }

    /**
     * Ids from earlier sends of the head are ignored, because perform replaces the stored job id.
     * The finished head is removed and the next one starts at once rather than on the next tick.
     */
    public void handleHistoryDownloaded(final EventsHandle message) {
        logI(TAG, "HistoryLoader: HISTORY_DOWNLOADED: " + message.getJobId() + ", " + message.getTransactionId());
        if(isQueueEmpty()) {
            logI(TAG, "HistoryLoader: WARNING: event received, but queue is empty");
            return;
        }
        if(peekQueue().getJobId() != message.getJobId()) {
            logI(TAG, "HistoryLoader: WARNING: incorrect JobId " + message.getJobId() + ", event.getJobId() " + peekQueue().getJobId() + ", ignore this");
            return;
        }
        final HistoryEvent event = pollQueue();
        event.downloadedState();
        if(!isQueueEmpty()) {
            logI(TAG, "HistoryLoader: EVENT PERFORM (handleHistoryDownloaded)");
            peekQueue().perform();
        }
    }

    /**
     * On success the head only moves to REQUESTED and stays queued until its download notice. On
     * failure it is dropped without a retry and the next request starts.
     */
    public void handleHistoryRequested(final EventsHandle message) {
        logI(TAG, "HistoryLoader: HISTORY_REQUESTED: " + message.getJobId() + ", " + message.getTransactionId());
        if(isQueueEmpty()) {
            logI(TAG, "WARNING: event received, but queue is empty");
            return;
        }
        if(peekQueue().getJobId() != message.getJobId()) {
            logI(TAG, "HistoryLoader: WARNING: incorrect JobId " + message.getJobId() + ", event.getJobId() " + peekQueue().getJobId() + ", ignore this");
            return;
        }
        peekQueue().requestedState();
        if(!message.isSuccess()) {
            logI(TAG, "HistoryLoader: WARNING: job failed " + message.getJobId());
            pollQueue();
            if(!isQueueEmpty()) {
                logI(TAG, "HistoryLoader: EVENT PERFORM (handleHistoryRequested)");
                peekQueue().perform();
            }
        }
    }

    /**
     * Leaving STATE_NONE disables the 20 s timeout in check, but the 80 s limit still applies.
     */
    public void handleHistoryBegin(final EventsHandle message) {
        logI(TAG, "HistoryLoader: HISTORY_BEGIN: " + message.getJobId() + ", " + message.getTransactionId());
        if(isQueueEmpty()) {
            logI(TAG, "HistoryLoader: WARNING: event received, but queue is empty");
            return;
        }
        if(peekQueue().getJobId() != message.getJobId()) {
            logI(TAG, "HistoryLoader: WARNING: incorrect JobId " + message.getJobId() + ", event.getJobId() " + peekQueue().getJobId() + ", ignore this");
            return;
        }
        peekQueue().beginState();
    }

    /**
     * Records parties only while a dialog-wide request leads. The first message from a party
     * stores the head's range; later ones widen that stored range through update.
     */
    private void bodyHandleMessage(final EventsHandle message) {
        final HistoryEvent currentEvent = peekQueue();
        if(currentEvent == null) {
            return;
        }
        if(currentEvent.isByDialog()) {
            final ContactUpdateEvent contactEvent = getContactEvent(message.getRemoteId());
            if(contactEvent == null) {
                addContactEvent(message.getRemoteId(), new ContactUpdateEvent(message.getRemoteId(), currentEvent));
            } else {
                contactEvent.update(currentEvent);
            }
        }
    }

    /**
     * Zeroing the start time makes the next tick send the head again. The other entries are only
     * performed once they reach the head.
     */
    public void restartAllRequests() {
        for(final HistoryEvent event : mQueue) {
            event.restart();
        }
    }

    private boolean isQueueEmpty() {
        return mQueue.isEmpty();
    }

    /**
     * Linear scan. A matching entry keeps its position and listener and only widens its dates; for
     * example, queued 10..20 plus new 5..15 gives 5..20. If the match is the running head, the
     * wider range is used only when it is sent again.
     */
    private void addToQueue(final HistoryEvent event) {
        boolean needAdd = true;
        for(final HistoryEvent currentEvent : mQueue) {
            if(currentEvent.equals(event)) {
                needAdd = false;
                currentEvent.update(event);
                break;
            }
        }
        if(needAdd) {
            final int size = mQueue.size();
            mQueue.add(event);
            logI(TAG, "HistoryLoader: QUEUE: ADD ONE, SIZE " + size + " -> " + mQueue.size());
        }
    }

    private HistoryEvent pollQueue() {
        final int size = mQueue.size();
        final HistoryEvent event = mQueue.poll();
        logI(TAG, "HistoryLoader: QUEUE: POLL ONE, SIZE " + size + " -> " + mQueue.size());
        if (isQueueEmpty()) {
            logI(TAG, "HistoryLoader: QUEUE: EMPTY");
        }
        return event;
    }

    private HistoryEvent peekQueue() {
        return mQueue.peek();
    }

    private void clearQueue() {
        final int size = mQueue.size();
        mQueue.clear();
        logI(TAG, "HistoryLoader: QUEUE: CLEAR ALL, SIZE " + size + " -> " + mQueue.size());
    }

    /**
     * Keyed the same way as addContactEvent, so a contact's entry is replaced or removed by its
     * native id.
     */
    private void removeContactEvent(final Contact contact) {
        final int size = mContactEvents.size();
        mContactEvents.remove(contact.getNativeContactId());
        logI(TAG, "HistoryLoader: CONTACTS: REMOVE ONE (" + contact.getNativeContactId() + ") " + size + " -> " + mContactEvents.size());
    }

    private void addContactEvent(final Contact contact, final ContactUpdateEvent event) {
        final int size = mContactEvents.size();
        mContactEvents.put(contact.getNativeContactId(), event);
        logI(TAG, "HistoryLoader: CONTACTS: ADD ONE (" + contact.getNativeContactId() + ") " + size + " -> " + mContactEvents.size());
    }

    private ContactUpdateEvent getContactEvent(final Contact contact) {
        return mContactEvents.get(contact.getNativeContactId());
    }

    private boolean noContactsToUpdate() {
        return mContactEvents.isEmpty();
    }

    private Collection<ContactUpdateEvent> getContactsToUpdate() {
        return mContactEvents.values();
    }

    /**
     * Must be called periodically: it is the only path that starts a newly queued first request
     * and the only path that applies the timeouts.
     */
    public void tick() {
        if(!isQueueEmpty()) {
            logI(TAG, "HistoryLoader: tick() QUEUE size = " + mQueue.size() + ", current jobId = " + mQueue.peek().getJobId());
            peekQueue().check();
        }
    }

    /**
     * Moves the recorded entry into the queue as a per-contact request and then forgets it. The
     * contact is refreshed once, until new messages record it again. If that contact is already
     * queued, only its range is merged.
     */
    public void refreshHistoryLite(final Contact contact) {
        if(!noContactsToUpdate()) {
            final ContactUpdateEvent event = getContactEvent(contact);
            if(event != null) {
                doEvent(event);
                removeContactEvent(contact);
            }
        }
    }

    /**
     * Passes a null listener, so no callback fires when this request is sent.
     */
    private class ContactUpdateEvent extends HistoryEvent {

        /**
         * Copies the dialog request's dates as they are at recording time.
         */
        public ContactUpdateEvent(final Contact contact, final HistoryEvent event) {
            super(contact, event.getStartDate(), event.getEndDate(), null);
        }
    }

    private class HistoryEvent {

        private final Contact mContact;
        private final Listener mListener;
        /**
         * The order is not compared; check only tests for NONE and DOWNLOADED.
         */
        private final static int STATE_NONE = 1000;
        private final static int STATE_REQUESTED = 1001;
        private final static int STATE_BEGIN = 1002;
        private final static int STATE_DOWNLOADED = 1003;
        private int mRunCount;
        /**
         * Zero until the first perform; overwritten on every send.
         */
        private long mJobId;
        private Date mStartDate;
        private Date mEndDate;
        /**
         * Zero means not yet sent or restarted; otherwise the wall-clock time of the last perform.
         */
        private long mStartRequestTime;
        private int mCurrentState;

        public HistoryEvent(final Contact contact, final Date startDate, final Date endDate, final Listener listener) {
            mContact = contact;
            mStartDate = startDate;
            mEndDate = endDate;
            mListener = listener;
            mStartRequestTime = 0l;
            mCurrentState = STATE_NONE;
        }

        public HistoryEvent(final Date startDate, final Date endDate, final Listener listener) {
            this(null, startDate, endDate, listener);
        }

        /**
         * Resets the state to NONE so both timeouts count from this send. It stores the core's job
         * id so later notifications can be matched against the head.
         */
        public void perform() {
            long jobId;
            mStartRequestTime = System.currentTimeMillis();
            mCurrentState = STATE_NONE;
            if(isByDialog()) {
                jobId = performHistoryByDialogRequest();
            } else {
                jobId = performHistoryByContactRequest();
            }
            mJobId = jobId;
            if(mListener != null) {
                mListener.onHistoryRequested(jobId);
            }
        }

        /**
         * A null contact means history for all contacts.
         */
        private boolean isByDialog() {
            return mContact == null;
        }

        private long performHistoryByDialogRequest() {
            final long jobId = mCore.loadHistory(mStartDate, mEndDate);
            // Logs the range in epoch seconds.
            logI(TAG, "HistoryLoader: History requested for all contacts  from " + (mStartDate.getTime() / 1000) + " to " + (mEndDate.getTime() / 1000));
            return jobId;
        }

        private long performHistoryByContactRequest() {
            final long jobId = mCore.loadHistory(mContact, mStartDate, mEndDate);
            logI(TAG, "HistoryLoader: History requested for contact " + mContact.getNativeContactId() + " from " + (mStartDate.getTime() / 1000) + " to " + (mEndDate.getTime() / 1000));
            return jobId;
        }

        public long getJobId() {
            return mJobId;
        }

        public Date getStartDate() {
            return mStartDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

        public Contact getContact() {
            return mContact;
        }

        /**
         * The branches are tried in order. Example: sent at 0 s, REQUESTED at 5 s and no begin; at
         * 25 s the second branch does not apply because the state is not NONE, so the request is
         * sent again only after 80 s.
         */
        public void check() {
            if(mStartRequestTime == 0) {
                logI(TAG, "HistoryLoader: EVENT PERFORM (doEvent)");
                perform();
            } else if(mCurrentState == STATE_NONE && ((System.currentTimeMillis() - mStartRequestTime) > EVENT_REQUESTED_TIMEOUT)) {
                logI(TAG, "HistoryLoader: Warning: restart event " + getJobId() + " EVENT_REQUESTED_TIMEOUT");
                perform();
            } else if(mCurrentState != STATE_DOWNLOADED && ((System.currentTimeMillis() - mStartRequestTime) > EVENT_DOWNLOADED_TIMEOUT)) {
                logI(TAG, "HistoryLoader: Warning: restart event " + getJobId() + " EVENT_DOWNLOADED_TIMEOUT");
                perform();
            }
        }

        public void downloadedState() {
            mCurrentState = STATE_DOWNLOADED;
        }

        public void requestedState() {
            mCurrentState = STATE_REQUESTED;
        }

        public void beginState() {
            mCurrentState = STATE_BEGIN;
        }

        /**
         * Widens to the union of both ranges, taking the earlier start and the later end; it never
         * narrows.
         */
        public void update(final HistoryEvent event) {
            final Date startDate = event.getStartDate();
            final Date endDate = event.getEndDate();
            if(mStartDate.getTime() > startDate.getTime()) {
                mStartDate = startDate;
            }
            if(mEndDate.getTime() < endDate.getTime()) {
                mEndDate = endDate;
            }
        }

        public void restart() {
            mStartRequestTime = 0l;
        }

        /**
         * Equality depends only on the target, not the dates. Any two dialog-wide requests are
         * equal, per-contact requests are equal when their contacts are equal, and a dialog-wide
         * request never equals a per-contact one. A ContactUpdateEvent can equal a plain request
         * for the same contact.
         */
        @Override
        public boolean equals(final Object object) {
            if(object == null) {
                return false;
            }
            if(!(object instanceof HistoryEvent)) {
                return false;
            }
            final HistoryEvent event = (HistoryEvent) object;
            if( event.isByDialog() || isByDialog() ) {
                return event.isByDialog() == isByDialog();
            }
            return event.getContact().equals(getContact());
        }
    }

    /**
     * Called after every send, including timeout sends, so one request may report several job ids.
     */
    public interface Listener {
        void onHistoryRequested(final long jobId);
    }

    public void clear() {
    }

    /**
     * Always logs at level 0, with the tag in brackets in front.
     */
    private void logI(final String tag, final String msg) {
        if (mLogger != null) {
            mLogger.message(0, "[" + tag + "]: " + msg);
        }
    }


    public void setLogger(Core.Log logger) {
        mLogger = logger;
    }
}
