/*
 * Contract for the call and message history: the call log, missed-call counts and lists, voicemail
 * counters, per-number message drafts, and listeners for new and server-side missed calls.
 * Removing records, clearing the new status, saving server missed calls and loading history report
 * their outcome through callbacks or listeners rather than through return values.
 */
package ru.bralelix.rtuclient.data.repositories.history

import org.bralelix.webrtc.sip.SipCallLog
import ru.bralelix.rtuclient.OnNewMissedCallsListener
import ru.bralelix.rtuclient.OnServerMissedCallsSavedListener
import ru.bralelix.rtuclient.core.misc.CustomCallLog
import ru.bralelix.rtuclient.model.RtuServerMissedCall
import ru.bralelix.rtuclient.model.RtuVoicemailMessageInfo
import ru.bralelix.rtuclient.model.db.OnDBCallLogRemovedListener

interface HistoryRepository {
    val callsLog: MutableList<CustomCallLog>
    val missedEventsCount: Int
    val missedEventsList: MutableList<SipCallLog>
    val lastNumber: String
    val unreadVoicemailMessagesCount: Int

    fun clearMissedCalls()
    fun clearCallLog()
    fun removeRecords(logsToRemove: List<CustomCallLog>, listener: OnDBCallLogRemovedListener)
    fun markCallsAsSeen(contactName: String?)
    fun storeViewedCallLogs(viewedCallLog: List<SipCallLog>)
    fun clearCallsNewStatus(calls: List<SipCallLog>, onReady: (isSuccessful: Boolean) -> Unit)
    fun deleteDraftByNumber(number: String?)
    fun onNewCall(newCall: SipCallLog)
    fun saveServerMissedCalls(
            calls: MutableList<RtuServerMissedCall>,
            listener: OnServerMissedCallsSavedListener
    )

    fun setVoicemailMessages(messages: List<RtuVoicemailMessageInfo>?): Boolean
    fun setOnNewMissedCallsListener(listener: OnNewMissedCallsListener?)


    /**
     * Results arrive through onReady, whose isFullListReady flag tells a partial list from the
     * complete one. The returned loader exposes inProgress and cancel, and onCanceled may be left
     * out.
     */
    fun getCallsAndMessagesHistory(
            onReady: (items: List<CustomCallLog>, isFullListReady: Boolean) -> Unit,
            onCanceled: (() -> Unit)? = null
    ): CallsAndMessagesHistoryLoader

    fun getDraftByNumber(number: String?): String
    fun saveDraftByNumber(msg: String, number: String?)
    fun deleteCallsAndMessagesHistory(history: List<CustomCallLog>, onReady: () -> Unit)

    /**
     * Handle to a running history load, as returned by getCallsAndMessagesHistory.
     */
    interface CallsAndMessagesHistoryLoader {

        val inProgress: Boolean

        fun cancel()

    }
}
