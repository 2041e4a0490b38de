/*
 * Exposes call-log operations, mostly by delegating to CallHistory, plus per-number message drafts
 * and a set of viewed call ids kept in the default SharedPreferences. It also builds one list that
 * mixes calls with the last IM/SMS message per conversation. A loader thread copies the call log,
 * reads the last messages, attaches contact data and keeps only the latest entry per contact, then
 * hands the sorted list to a callback. The loader also stores everything it loaded in globalCalls
 * and globalMessages. Deletion reads those lists to expand each selected row into every record
 * behind it, so deletion only finds matches once a loader has stored its lists.
 */
package ru.bralelix.rtuclient.data.repositories.history

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import java.util.Collections
import java.util.concurrent.CountDownLatch
import org.bralelix.rtu.im.core.Contact
import org.bralelix.rtu.im.db.IMProviderHelper
import org.bralelix.rtu.im.messaging.MessagingServiceClient
import org.bralelix.webrtc.sip.SipCallLog
import ru.bralelix.rtuclient.OnNewMissedCallsListener
import ru.bralelix.rtuclient.OnServerMissedCallsSavedListener
import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.misc.CustomCallLog
import ru.bralelix.rtuclient.data.gateways.ImLoginGateway
import ru.bralelix.rtuclient.model.AndroidContactOperations
import ru.bralelix.rtuclient.model.RtuServerMissedCall
import ru.bralelix.rtuclient.model.RtuVoicemailMessageInfo
import ru.bralelix.rtuclient.model.db.OnDBCallLogRemovedListener

class HistoryRepositoryImpl(
    private val context: Context,
    private val imLoginGateway: ImLoginGateway
) : HistoryRepository {
    /**
     * Owns the call-log storage; most overrides below just forward to it, and the deletion and
     * loader code also use it for removal, list rebuilding and the call snapshot.
     */
    private val callHistory = CallHistory(context)

    /**
     * Null until a loader stores its list of calls; deleteCallsAndMessagesHistory matches selected
     * rows against it.
     */
    private var globalCalls: List<CustomCallLog>? = null
    /**
     * Null until a loader stores its list of messages; deleteCallsAndMessagesHistory uses it to
     * find the conversations whose message history it deletes.
     */
    private var globalMessages: List<CustomCallLog>? = null

    override fun onNewCall(newCall: SipCallLog) = callHistory.onNewCall(newCall)

    override val lastNumber: String get() = callHistory.getLastNumber()

    override fun clearMissedCalls() = callHistory.clearMissedCalls()

    override fun markCallsAsSeen(contactName: String?) = callHistory.markCallsAsSeen(contactName)

    override fun clearCallLog() = callHistory.clearCallLog()

    override val callsLog: MutableList<CustomCallLog> get() = callHistory.getCallsLog()

    override fun saveServerMissedCalls(
        calls: MutableList<RtuServerMissedCall>,
        listener: OnServerMissedCallsSavedListener
    ) = callHistory.saveServerMissedCalls(calls, listener)

    override fun removeRecords(
        logsToRemove: List<CustomCallLog>,
        listener: OnDBCallLogRemovedListener
    ) = callHistory.removeRecords(logsToRemove, listener)

    override val missedEventsCount: Int get() = callHistory.getMissedEventsCount()

    override val missedEventsList: MutableList<SipCallLog> get() = callHistory.getMissedEventsList()

    override fun setVoicemailMessages(messages: List<RtuVoicemailMessageInfo>?) =
        callHistory.setVoicemailMessages(messages)

    override val unreadVoicemailMessagesCount: Int get() = callHistory.getUnreadVoicemailMessagesCount()

    override fun setOnNewMissedCallsListener(listener: OnNewMissedCallsListener?) =
        callHistory.setOnNewMissedCallsListener(listener)

    /**
     * Each call builds a new loader, and its init block starts the worker thread at once; the
     * caller keeps the returned object only to cancel it or to poll inProgress.
     */
    override fun getCallsAndMessagesHistory(
        onReady: (List<CustomCallLog>, Boolean) -> Unit,
        onCanceled: (() -> Unit)?
    ) =
        CallsAndMessagesHistoryLoaderImpl(context = context, onReady = onReady, onCancel = onCanceled)

    /**
     * All work runs on a new thread, and onReady is invoked on that worker thread, not on the
     * caller's thread.
     */
    override fun deleteCallsAndMessagesHistory(history: List<CustomCallLog>, onReady: () -> Unit) {
        Thread {
            val countDownLatch = CountDownLatch(1)
            // Expands the selected merged rows into every loaded call record with the same
            // contact, because merging collapsed several records into one visible row.
            val databaseListToDelete = findElementsAndRemoveFromDB(history)
            // Removal reports completion through a listener, so the latch lets this thread wait
            // for it after the message deletions are sent.
            callHistory.removeRecords(databaseListToDelete) { countDownLatch.countDown() }

            val messagingClient: MessagingServiceClient? =
                (context.applicationContext as SoftphoneApplication).messagingClient
            if (messagingClient != null) {
                // Conversations are deleted per matched record; a remote id that the gateway
                // reports as an IM login is deleted as a plain contact, any other id as an SMS
                // contact.
                for (messagesInList in findElementsAndRemoveFromMessages(history)) {
                    if (imLoginGateway.isImLogin(messagesInList.getRemoteId())) {
                        messagingClient.deleteContactsHistory(Contact(messagesInList.getRemoteId()))
                    } else {
                        messagingClient.deleteContactsHistory(
                            Contact(
                                messagesInList.getRemoteId(),
                                Contact.Type.SMS
                            )
                        )
                    }
                }
            }
            // Blocks until the removal listener has fired, so rebuildLists below reads the storage
            // after the records are gone.
            countDownLatch.await()
            callHistory.rebuildLists()
            onReady()
        }.start()
    }

    /**
     * onReady is invoked once for each entry that was new and got an update request, so it may run
     * several times or never. For example, with three calls of which two are new, it is invoked at
     * most twice. An exception from one update is logged and the loop goes on with the next call.
     */
    override fun clearCallsNewStatus(calls: List<SipCallLog>, onReady: (Boolean) -> Unit) {
        for (scl in calls) {
            if (scl.isNewEntry) {
                scl.setIsNewEntry(false)
                try {
                    callHistory.updateDBIntegerValue(
                        "is_new_entry", "call_id",
                        scl.callId, 0
                    ) { onReady.invoke(it) }
                } catch (e: Exception) {
                    RtuLog.e("Recovered exception while marking call log entry as viewed: ", e)
                }
            }
        }
    }

    /**
     * Ids are added to the stored set, so earlier viewed ids are kept. The stored set is copied
     * into a fresh HashSet rather than changed in place, because a set returned by getStringSet
     * must not be modified.
     */
    override fun storeViewedCallLogs(viewedCallLog: List<SipCallLog>) {
        val calls: MutableSet<String> = HashSet()
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val previousSet = pref.getStringSet(CALLS, HashSet())
        if (previousSet != null) {
            calls.addAll(previousSet)
        }
        calls.addAll(viewedCallLog.map { call -> call.callId })
        val editor = pref.edit()
        editor.putStringSet(CALLS, calls)
        // commit writes synchronously and returns false on failure; the failure is only logged and
        // the call ids are not kept.
        if (!editor.commit()) {
            RtuLog.d("Failed to storeViewedCallLogs!")
        }
    }

    /**
     * The key is the prefix followed by the number; a null number turns into the text "null" in
     * the key, so all drafts without a number share one key.
     */
    override fun saveDraftByNumber(text: String, number: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(PREFERENCES_KEY_DRAFT + number, text)
        if (!editor.commit()) {
            RtuLog.d("Failed to saveDraftByNumber!")
        }
    }

    override fun getDraftByNumber(number: String?): String {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns an empty string when no draft is stored under that key.
        return pref.getString(PREFERENCES_KEY_DRAFT + number, "") ?: ""
    }

    /**
     * Uses the same prefix-plus-number key as saveDraftByNumber, so a null number removes the
     * shared draft for all null numbers.
     */
    override fun deleteDraftByNumber(number: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.remove(PREFERENCES_KEY_DRAFT + number)
        if (!editor.commit()) {
            RtuLog.d("Failed to saveDraftByNumber!")
        }
    }

    /**
     * Checks every selected row against every loaded call and returns the loaded calls that match
     * one. A loaded call that matches two selected rows is returned twice. toList takes a
     * snapshot, so a loader replacing globalCalls meanwhile does not disturb the loop.
     */
    private fun findElementsAndRemoveFromDB(
        itemsList: List<CustomCallLog>
    ): List<CustomCallLog> {
        val toRemove: MutableList<CustomCallLog> = ArrayList()
        globalCalls?.toList()?.let { globCall ->
            itemsList.forEach { viewItem ->
                globCall.forEach { dbItem ->
                    fillLogsToRemove(toRemove, dbItem.remoteClearUserName, dbItem, viewItem)
                }
            }
        }
        return toRemove
    }

    /**
     * Same pairing as for calls, but over the loaded messages, and keyed by each message's clear
     * number.
     */
    private fun findElementsAndRemoveFromMessages(
        itemsList: List<CustomCallLog>
    ): List<CustomCallLog> {
        val toRemove: MutableList<CustomCallLog> = ArrayList()
        globalMessages?.toList()?.let { globMes ->
            itemsList.forEach { viewItem ->
                globMes.forEach { dbItem ->
                    fillLogsToRemove(toRemove, dbItem.messageClearNumber, dbItem, viewItem)
                }
            }
        }
        return toRemove
    }

    /**
     * The third argument is added when the given name equals the fourth argument's user name or
     * message number. It is also added when both lookup keys are equal and the third argument's
     * key is non-null.
     */
    private fun fillLogsToRemove(
        logsToRemoveFromDB: MutableList<CustomCallLog>,
        viewName: String,
        viewItem: CustomCallLog,
        logToRemove: CustomCallLog
    ) {
        val lookup = viewItem.lookup
        val dbName = logToRemove.remoteClearUserName
        val messageName = logToRemove.messageClearNumber
        val lookupKey = logToRemove.lookup
        if (viewName == dbName || viewName == messageName || (null != lookup && lookup == lookupKey)) {
            logsToRemoveFromDB.add(viewItem)
        }
    }

    /**
     * Inner class so that the worker can read callHistory and write the outer globalCalls and
     * globalMessages fields.
     */
    inner class CallsAndMessagesHistoryLoaderImpl(
        private val context: Context,
        private val onReady: (List<CustomCallLog>, Boolean) -> Unit,
        private val onCancel: (() -> Unit)? = null
    ) :
        HistoryRepository.CallsAndMessagesHistoryLoader {
        /**
         * The result handed to onReady: every call and message at first, minus the entries merging
         * drops.
         */
        private val mergedCallsAndMessages: MutableList<CustomCallLog> = ArrayList()
        private val calls: MutableList<CustomCallLog> = ArrayList()
        private val messages: MutableList<CustomCallLog> = ArrayList()
        /**
         * Set by restoreViewedCallLogs and mergeCallsAndMessages when any unread or missed count
         * is found; passed to onReady as the second argument.
         */
        private var hasNewCallsOrMessages = false
        /**
         * Written only by the worker thread and read by other threads through inProgress.
         */
        private var isInProgress = false
        private val thread: Thread

        override val inProgress: Boolean get() = isInProgress

        fun setInProgress(inProgress: Boolean) {
            this.isInProgress = inProgress
        }

        init {
            thread = Thread {
                setInProgress(true)
                RtuLog.i("Trying to update messages, thread " + Thread.currentThread().id + " started")

                // load all calls
                loadCalls()
                // Stores the same list object the merge works from. The merge only removes entries
                // from mergedCallsAndMessages, so this list still holds every loaded call for
                // deletion matching.
                globalCalls = calls

                // load all messages from db
                loadMessages()
                globalMessages = messages

                // Try to init some calls with contacts
                if (Thread.interrupted()) {
                    RtuLog.i(
                        "Thread " + Thread.currentThread()
                            .id + " can't update messages, it was interrupted (1)"
                    )
                    setInProgress(false)
                    onCancel?.let { it() }
                    return@Thread
                }
                // Contact lookup keys must be filled in before merging, since the merge matches
                // entries by lookup key as well as by number.
                initContacts()
                mergedCallsAndMessages.addAll(calls)
                // These are the same objects just added to the merged list, so marking them seen
                // here also shows in the result.
                restoreViewedCallLogs(calls)
                mergedCallsAndMessages.addAll(messages)
                mergeCallsAndMessages()
                Collections.sort(
                    mergedCallsAndMessages,
                    CustomCallLog.DESCENDING_COMPARATOR
                )
                // Catches an interrupt raised during contact lookup or merging, since those steps
                // also set the flag again when they stop early.
                if (Thread.interrupted()) {
                    RtuLog.i(
                        "Thread " + Thread.currentThread()
                            .id + " can't update messages, it was interrupted (2)"
                    )
                    setInProgress(false)
                    onCancel?.let { it() }
                    return@Thread
                }
                // An interrupt that arrives after the check above is not noticed, so onReady still
                // runs and onCancel does not.
                onReady(mergedCallsAndMessages, hasNewCallsOrMessages)
                RtuLog.i("Successfully updated messages, thread " + Thread.currentThread().id + " finished")
                setInProgress(false)
            }
            thread.start()
        }

        /**
         * Does nothing once the thread has finished; after an interrupt, onCancel runs only if the
         * worker reaches one of its checks.
         */
        override fun cancel() {
            if (thread.isAlive) {
                thread.interrupt()
                RtuLog.i(
                    "Interrupt CallsAndMessagesLoader thread " + thread.id
                )
            }
        }

        private fun loadCalls() {
            if (Thread.interrupted()) {
                // Sets the flag again, because interrupted() cleared it and the check in the
                // thread body depends on seeing it.
                Thread.currentThread().interrupt()
                return
            }
            calls.clear()
            // A snapshot copy, so later changes to CallHistory's list do not reach this pass.
            val copyOfCallsHistoryList: List<CustomCallLog> = ArrayList(callHistory.getCallsLog())
            calls.addAll(copyOfCallsHistoryList)
        }

        private fun loadMessages() {
            if (Thread.interrupted()) {
                RtuLog.i(
                    "Can't obtain messages for list: thread " + Thread.currentThread()
                        .id + " was interrupted (1)"
                )
                Thread.currentThread().interrupt()
                return
            }

            messages.clear()
            // Any exception, including a missing column, is only logged; messages then keeps the
            // rows read before the failure.
            try {
                (IMProviderHelper.queryLastMessages(
                    context, arrayOf<String>(), null,
                    null, null
                ) as Cursor).use { lastMessageCursor ->
                    lastMessageCursor.moveToFirst()
                    while (!lastMessageCursor.isAfterLast) {
                        val message = CustomCallLog()
                        message.setIsCall(false)
                        message.setDescription(
                            lastMessageCursor.getString(
                                lastMessageCursor.getColumnIndex(
                                    "message_text"
                                )
                            )
                        )
                        // A message counts as new only if it is flagged new, is incoming and is
                        // not deleted, the same filter getUnreadMessagesCount queries by.
                        message.setIsNewEntry(
                            1 == lastMessageCursor.getInt(
                                lastMessageCursor.getColumnIndex("is_new")
                            ) && 1 == lastMessageCursor.getInt(
                                lastMessageCursor.getColumnIndex("incoming")
                            ) && 0 == lastMessageCursor.getInt(
                                lastMessageCursor.getColumnIndex("deleted")
                            )
                        )
                        message.setRemoteId(lastMessageCursor.getString(
                            lastMessageCursor.getColumnIndex("remote_id")
                        ))
                        // The unread count is queried only for new entries, so a read conversation
                        // keeps its default count.
                        if (message.isNewEntry) {
                            message.setCallAndMessagesCount(
                                getUnreadMessagesCount(message.getRemoteId()))
                        }
                        message.setTime(lastMessageCursor.getLong(
                            lastMessageCursor.getColumnIndex("event_time")
                        ))
                        message.setIncoming(lastMessageCursor.getInt(
                            lastMessageCursor.getColumnIndex("incoming")
                        ))
                        // Checked once per row before the row is added, so rows already read stay
                        // in messages when the thread stops.
                        if (Thread.interrupted()) {
                            RtuLog.i(
                                "Can't obtain messages for list: thread " + Thread.currentThread()
                                    .id + " was interrupted (2)"
                            )
                            Thread.currentThread().interrupt()
                            return
                        }
                        messages.add(message)
                        lastMessageCursor.moveToNext()
                    }
                }
            } catch (ex: Exception) {
                RtuLog.e("Exception while obtaining messages", ex)
            }
        }

        /**
         * The result is the cursor's row count, so the moveToFirst outcome does not matter; it
         * returns 0 when no row matches.
         */
        private fun getUnreadMessagesCount(remoteId: String): Int {
            var result = 0
            (IMProviderHelper.queryMessages(
                context,
                arrayOf(
                    "event_id",
                    "remote_id"
                ),
                "remote_id =? AND is_new =? AND incoming =? AND deleted =?",
                arrayOf(remoteId, "1", "1", "0"),
                null
            ) as Cursor).use { cursor ->
                cursor.moveToFirst()
                result = cursor.count
            }
            return result
        }

        /**
         * Each entry is passed to setContactInfoToCall; the flag is set again on interrupt so that
         * the caller's second check stops the thread.
         */
        private fun initContacts() {
            // Try to set contact name for some calls
            for (call in calls) {
                if (Thread.interrupted()) {
                    Thread.currentThread().interrupt()
                    return
                }
                setContactInfoToCall(call, call.remoteClearUserName)
            }
            for (message in messages) {
                if (Thread.interrupted()) {
                    Thread.currentThread().interrupt()
                    return
                }
                setContactInfoToCall(message, message.messageClearNumber)
            }
        }

        /**
         * Three separate look-ups by the same number fill the lookup key, image and display name;
         * contact matching in the merge depends only on the lookup key.
         */
        private fun setContactInfoToCall(call: CustomCallLog, number: String) {
            call.lookup = AndroidContactOperations.findLookupKeyForContactByNumber(
                context, number
            )
            call.image = AndroidContactOperations.findImageUriForContactByNumber(
                context, number
            )
            call.infoString = AndroidContactOperations.findDisplayNameForContactByNumber(
                context, number
            )
        }

        /**
         * For each pair with the same non-null lookup key or the same normalized number, the later
         * entry is kept with the summed missed counts and the other is dropped. For example, a
         * call at time 200 with missedCount 2 and a message at time 100 with missedCount 1 leave
         * the call with a count of 3 and drop the message. When the timestamps are equal, the call
         * is dropped.
         */
        private fun mergeCallsAndMessages() {
            val dataToRemove = ArrayList<CustomCallLog>()

            if (Thread.interrupted()) {
                RtuLog.i("Can't merge messages and calls: thread was interrupted (1)")
                Thread.currentThread().interrupt()
                return
            }

            for (i in 0 until calls.size) {
                val call = calls[i]
                // Resets the count before any message or later call adds to it.
                call.setCallAndMessagesCount(0)
                // A call without a from value is dropped, and it is not merged with messages.
                if (null == call.from) {
                    dataToRemove.add(call)
                } else {
                    // merge messages with calls
                    for (message in messages) {
                        // Summed for every message, matching or not, so the flag below is set
                        // whenever this call or any message has a missed count above zero.
                        val unreadItemsCount = message.missedCount + call.missedCount
                        if (null != message.lookup && message.lookup == call.lookup ||
                            message.normalizedNumber == call.remoteNormalizedNumber
                        ) {
                            // save later messages in table
                            if (call.timestamp > message.timestamp) {
                                call.setCallAndMessagesCount(unreadItemsCount)
                                dataToRemove.add(message)
                            } else {
                                message.setCallAndMessagesCount(unreadItemsCount)
                                dataToRemove.add(call)
                            }
                        }
                        if (unreadItemsCount > 0) {
                            hasNewCallsOrMessages = true
                        }
                    }
                }

                // remove double calls
                for (j in i + 1 until calls.size) {
                    // Pairs each call with every later call once. The later call's count is reset
                    // to 0 before the comparison, on each outer pass.
                    val call2 = calls[j]
                    call2.setCallAndMessagesCount(0)
                    // Equal objects are skipped; otherwise the same rule applies as for calls and
                    // messages: the same non-null lookup key or the same normalized number.
                    if (call2 != call && (null != call2.lookup && call2.lookup == call.lookup ||
                                call2.remoteNormalizedNumber == call.remoteNormalizedNumber)
                    ) {

                        // save later call
                        if (call.timestamp > call2.timestamp) {
                            // The later call wins and takes both missed counts; the earlier one
                            // goes to the drop list.
                            call.setCallAndMessagesCount(call2.missedCount + call.missedCount)
                            dataToRemove.add(call2)
                        } else {
                            call2.setCallAndMessagesCount(call2.missedCount + call.missedCount)
                            dataToRemove.add(call)
                        }
                    }
                }
            }
            if (Thread.interrupted()) {
                RtuLog.i("Can't merge messages and calls: thread was interrupted (2)")
                Thread.currentThread().interrupt()
                return
            }

            // remove double messages
            for (i in 0 until messages.size) {
                // Messages are deduplicated pairwise in the same way as calls, and any message
                // with a missed count sets the new-items flag.
                val msg1 = messages[i]
                if (msg1.missedCount > 0) {
                    hasNewCallsOrMessages = true
                }
                for (j in i + 1 until messages.size) {
                    val msg2 = messages[j]
                    // Same match rule as for calls, using the message's normalized number.
                    if (null != msg2.lookup && msg2.lookup == msg1.lookup ||
                        msg2.normalizedNumber == msg1.normalizedNumber
                    ) {

                        // save later msg
                        if (msg1.timestamp > msg2.timestamp) {
                            msg1.setCallAndMessagesCount(msg2.missedCount + msg1.missedCount)
                            dataToRemove.add(msg2)
                        } else {
                            msg2.setCallAndMessagesCount(msg2.missedCount + msg1.missedCount)
                            dataToRemove.add(msg1)
                        }
                    }
                    if (msg2.missedCount + msg1.missedCount > 0) {
                        hasNewCallsOrMessages = true
                    }
                }
            }
            // Removes entries by equality and only from the merged list, so calls and messages,
            // which back the global lists, keep every entry.
            mergedCallsAndMessages.removeAll(dataToRemove)
        }

        /**
         * Marks a call as seen when its id is in the stored set. A call that is not in the set and
         * has a missed count sets the new-items flag.
         */
        private fun restoreViewedCallLogs(calls: List<CustomCallLog>) {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val viewedCallLogsId = pref.getStringSet(CALLS, HashSet())
            // With no stored ids, no call is marked seen and the flag is not set here; the merge
            // can still set it.
            if (null == viewedCallLogsId || viewedCallLogsId.isEmpty()) return
            for (call in calls) {
                if (call.isCall &&
                    viewedCallLogsId.contains(call.callId)) {
                    call.setSeen(true)
                } else if (call.isCall && call.missedCount > 0) {
                    hasNewCallsOrMessages = true
                }
            }
        }
    }

    companion object {
        /**
         * Prefix for each draft key; the number is appended to it.
         */
        private const val PREFERENCES_KEY_DRAFT = "history_draft"
        /**
         * Preference key of the string set of viewed call ids, written by storeViewedCallLogs and
         * read by restoreViewedCallLogs.
         */
        private const val CALLS = "calllogs"
    }
}
