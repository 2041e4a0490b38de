/*
 * Keeps an in-memory view of the call log stored by CallLogDbHelper. Calls are grouped by remote
 * normalized number into CustomCallLog entries kept newest first, with a cap on the number of
 * groups. New local calls and server-reported missed calls are written to the database first and
 * then merged into the groups, and incoming missed calls also feed a missed counter and list. A
 * cached voicemail list is kept alongside, guarded by a lock on the database helper. Several
 * changes ask MissedCallsNotificationWorker to refresh missed-call notifications.
 */
package ru.bralelix.rtuclient.data.repositories.history;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.bralelix.webrtc.sip.CallDirection;
import org.bralelix.webrtc.sip.SipCallLog;

import ru.bralelix.rtuclient.MissedCallsNotificationWorker;
import ru.bralelix.rtuclient.OnNewMissedCallsListener;
import ru.bralelix.rtuclient.OnServerMissedCallsSavedListener;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.misc.CustomCallLog;
import ru.bralelix.rtuclient.model.RtuServerMissedCall;
import ru.bralelix.rtuclient.model.RtuVoicemailMessageInfo;
import ru.bralelix.rtuclient.model.db.CallLogDbHelper;
import ru.bralelix.rtuclient.model.db.OnDBCallLogRemovedListener;
import ru.bralelix.rtuclient.model.db.OnDBValueUpdatedListener;

class CallHistory {

    private final CallLogDbHelper mDbHelper;

    private OnNewMissedCallsListener mOnNewMissedCallsListener;

    /**
     * Counts missed calls added since the last clearMissedCalls() and grows together with
     * mMissedCallsList. Marking calls as seen does not lower it.
     */
    private int mMissedCalls;
    private final ArrayList<SipCallLog> mMissedCallsList = new ArrayList<>();

    private final Context mContext;

    /**
     * One group per remote normalized number, kept newest first by mComparator.
     */
    private final LinkedList<CustomCallLog> mCallLog = new LinkedList<>();

    private final ArrayList<RtuVoicemailMessageInfo> mVoicemailMessages = new ArrayList<>();

    /**
     * Sorts in descending timestamp order. For example, timestamps 100 and 200 give diff 100, so 1
     * is returned and the entry at 200 comes first.
     */
    private final Comparator<CustomCallLog> mComparator = (customCallLog, customCallLog1)
            -> {
        long diff = customCallLog1.getTimestamp() - customCallLog.getTimestamp();
        if (diff > 0) {
            return 1;
        }else {
            if (diff < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    public CallHistory(Context context) {
        mContext = context;
        mDbHelper = new CallLogDbHelper(mContext.getApplicationContext());
        rebuildLists();
    }

    public void rebuildLists() {
        List<SipCallLog> callLogs = getRawCallLogs();
        rebuildCallLog(callLogs);
    }

    /**
     * Searches linearly for the first group with the same normalized number. A call with no
     * matching group starts a new group at the end, so callers sort afterwards.
     */
    private void addCallLogInternal(SipCallLog linphoneCallLog) {
        boolean newCustomCallLogEntry = true;
        for (CustomCallLog customCallLog : mCallLog) {
            String remoteAddress1 = customCallLog.getRemoteNormalizedNumber();
            if (linphoneCallLog.getRemoteNormalizedNumber().equals(remoteAddress1)) {
                customCallLog.addCall(linphoneCallLog);
                newCustomCallLogEntry = false;
                break;
            }
        }

        if (newCustomCallLogEntry) {
            CustomCallLog customCallLog = new CustomCallLog();
            customCallLog.addCall(linphoneCallLog);
            mCallLog.add(customCallLog);
        }
    }

    /**
     * A null or empty list leaves the existing groups untouched instead of clearing them.
     */
    private void rebuildCallLog(List<SipCallLog> linphoneCallLogs) {
        if (linphoneCallLogs != null && !linphoneCallLogs.isEmpty()) {
            mCallLog.clear();
            for (SipCallLog callLog : linphoneCallLogs) {
                addCallLogInternal(callLog);
            }
            Collections.sort(mCallLog, mComparator);
        }

    }

    /**
     * Stored calls are sorted oldest first before grouping, so each group receives its calls in
     * time order.
     */
    private List<SipCallLog> getRawCallLogs() {
        List<SipCallLog> logs = mDbHelper.readCallLogs();
        return sortLinphoneCallLogListByTimestamp(logs);
    }

    public String getLastNumber() {
        if (mCallLog.isEmpty()) {
            return "";
        }

        // After sorting, the first group is the newest; an empty log gives an empty string.
        SipCallLog linphoneCallLog = mCallLog.getFirst();
        String number = "";
        if (linphoneCallLog != null) {
            number = linphoneCallLog.getRemoteClearUserName();
        }
        return number;
    }

    /**
     * Clears only the in-memory missed count and list; stored calls and their seen flags stay as
     * they are.
     */
    public void clearMissedCalls() {
        RtuLog.d("dbg", "clear missed calls");
        mMissedCalls = 0;
        mMissedCallsList.clear();
        MissedCallsNotificationWorker.requestMissedCalls(mContext, true);
    }

    /**
     * Matches groups by exact remote clear user name. In a matching group, the group and its
     * incoming missed calls are flagged seen, but the missed counter is not changed.
     */
    public void markCallsAsSeen(String address) {
        for (CustomCallLog customCallLog : mCallLog) {

            RtuLog.d("Local Debug Log", "========== Call Manager Get All Calls New Custom Call Log");

            if (customCallLog.getRemoteClearUserName().equals(address)) {
                customCallLog.setSeen(true);
                for (SipCallLog linphoneCallLog1 : customCallLog.getCalls()) {
                    if (linphoneCallLog1.getDirection().equals(CallDirection.Incoming)
                            && linphoneCallLog1.getStatus().equals(SipCallLog.CallStatus.Missed)) {
                        linphoneCallLog1.setSeen(true);

                        RtuLog.d("Local Debug Log", "Call id = " + linphoneCallLog1.getCallId() + " marked as seen ");
                    }
                }
            }
        }
        MissedCallsNotificationWorker.requestMissedCalls(mContext, true);
    }

    /**
     * Recreates the table and drops the groups, but the missed counter and list are kept.
     */
    public void clearCallLog() {
        mDbHelper.recreateTable();
        mCallLog.clear();
    }

    public List<CustomCallLog> getCallsLog() {
        return mCallLog;
    }



    public void onNewCall(SipCallLog callLog) {

        // Any incoming call that did not end in success triggers a refresh, including untracked
        // calls, because this check comes before the tracked test.
        if(callLog.isIncomingCall() && callLog.getStatus() != SipCallLog.CallStatus.Success) {
            MissedCallsNotificationWorker.requestMissedCalls(mContext, false);
        }

        RtuLog.i("onNewCall: callId: " + callLog.getCallId() + " from:" + callLog.getFrom().asString() + ", to:"
                + callLog.getTo().asString() + ", status: " + callLog.getStatus().toString());

        if (callLog.getTracked()) {
            // The copy returned by insert(), not the argument, joins the missed list and the
            // groups.
            SipCallLog newCallLog = mDbHelper.insert(callLog);
            int size = getCallsLog().size();
            // The MAX_CALLS cap counts groups, not calls. Trimming happens before it is known
            // whether the new call joins an existing group.
            if (size >= Constants.MAX_CALLS) {
                removeLastRecord();
            }
            if (callLog.getDirection() == CallDirection.Incoming
                    && callLog.getStatus() == SipCallLog.CallStatus.Missed) {
                addMissedCall(newCallLog);
            }

            addCallLogInternal(newCallLog);
            Collections.sort(mCallLog, mComparator);
        }
    }

    public void saveServerMissedCalls(List<RtuServerMissedCall> missedCalls, OnServerMissedCallsSavedListener listener) {

        // These columns of the calllog table are queried to find a server missed call already
        // stored under the same call_id.
        String[] projection = new String[]{
                "call_from",
                "call_to",
                "call_direction",
                "call_status",
                "call_timestamp",
                "call_duration",
                "call_reason",
                "call_id",
                "is_new_entry"
        };



        for (RtuServerMissedCall missedCall : missedCalls) {

            RtuLog.i("saveMissedCalls: callId: " + missedCall.getCallId());

            Cursor missedCallsCursor = mDbHelper.getCursorWithData("calllog", projection,
                    "call_id=?", new String[]{missedCall.getCallId()}, null, null, null);

            // A call is inserted only when no stored row has its call_id. Each insert happens
            // before the next query, so duplicates within one batch are skipped too. Unlike
            // onNewCall(), the missed count grows before the cap check.
            if (!missedCallsCursor.moveToFirst()) {
                SipCallLog newCallLog = mDbHelper.insert(missedCall);

                if (newCallLog == null) {
                    RtuLog.e("[CallHistory]", "Cant create sip call log for " + missedCall );
                    missedCallsCursor.close();
                    continue;
                }

                addMissedCall(newCallLog);

                int size = getCallsLog().size();
                if (size >= Constants.MAX_CALLS) {
                    removeLastRecord();
                }

                addCallLogInternal(newCallLog);
                Collections.sort(mCallLog, mComparator);
            }
            missedCallsCursor.close();
        }
        // The listener gets the whole input list, including calls skipped as duplicates or failed
        // inserts.
        if (listener != null) {
            listener.onServerMissedCallSaved(missedCalls, mOnNewMissedCallsListener);
        }
    }

    /**
     * Drops the last group, the oldest after sorting, from memory and from the database. It is
     * called only once the size has reached MAX_CALLS.
     */
    private void removeLastRecord() {
        CustomCallLog customCallLog = getCallsLog().get(getCallsLog().size() - 1);
        mCallLog.remove(customCallLog);
        mDbHelper.remove(customCallLog);
    }

    /**
     * The groups leave memory at once; the database removal reports through the listener.
     */
    public void removeRecords(List<CustomCallLog> records, OnDBCallLogRemovedListener listener) {
        for (CustomCallLog customCallLog : records) {
            mCallLog.remove(customCallLog);
        }
        mDbHelper.remove(records, listener);
    }

    public void updateDBIntegerValue(String columnName, String whereColumnName, String whereValue, int value, OnDBValueUpdatedListener listener) {
        mDbHelper.updateIntValue(columnName, whereColumnName, whereValue, value, listener);
    }

    private void addMissedCall(SipCallLog log) {
        mMissedCalls++;
        mMissedCallsList.add(log);
    }

    public int getMissedEventsCount() {
        return mMissedCalls;
    }

    /**
     * Sorts the internal list oldest first in place and returns that list itself, so callers see
     * later additions.
     */
    public List<SipCallLog> getMissedEventsList() {
        return sortLinphoneCallLogListByTimestamp(mMissedCallsList);
    }

    public boolean setVoicemailMessages(List<RtuVoicemailMessageInfo> messages) {
        // Shares the mDbHelper lock with the unread count. A null list clears everything and
        // returns false. When sizes are equal, a message with no matching guid, or a changed unread
        // flag on a message with a matching guid, counts as a difference.
        synchronized (mDbHelper) {
            boolean hasDiffs = false;
            if (messages == null) {
                mVoicemailMessages.clear();
            } else {
                if (mVoicemailMessages.size() != messages.size()) {
                    hasDiffs = true;
                } else {
                    // compare differences
                    for (RtuVoicemailMessageInfo newMessage : messages) {
                        boolean found = false;
                        for (RtuVoicemailMessageInfo oldMessage : mVoicemailMessages) {
                            if (oldMessage.equalsByGuid(newMessage)) {
                                found = true;
                                if (oldMessage.isUnread() != newMessage.isUnread()) {
                                    hasDiffs = true;
                                }
                                break;
                            }
                        }
                        if (!found) {
                            hasDiffs = true;
                        }
                        if (hasDiffs) {
                            break;
                        }
                    }
                }
                // The cache is replaced even when no difference was found, so it always holds the
                // objects and order of the latest list.
                mVoicemailMessages.clear();
                mVoicemailMessages.addAll(messages);
                Collections.sort(mVoicemailMessages, RtuVoicemailMessageInfo.COMPARATOR);
            }
            return hasDiffs;
        }
    }

    /**
     * Holds the same lock as setVoicemailMessages(), so the count is never taken while the list is
     * half replaced.
     */
    public int getUnreadVoicemailMessagesCount() {
        synchronized (mDbHelper) {
            int count = 0;
            for (RtuVoicemailMessageInfo message : mVoicemailMessages) {
                if (message.isUnread()) {
                    ++count;
                }
            }
            return count;
        }
    }

    public void setOnNewMissedCallsListener(OnNewMissedCallsListener listener) {
        mOnNewMissedCallsListener = listener;
    }

    /**
     * Sorts in place, oldest first, and returns the same list. A pair containing null compares as
     * equal.
     */
    private List<SipCallLog> sortLinphoneCallLogListByTimestamp(List<SipCallLog> callLogs) {
        Collections.sort(callLogs, (SipCallLog callLog1, SipCallLog callLog2) -> {
            if (callLog1 == null || callLog2 == null) return 0;
            return Long.compare(callLog1.getTimestamp(), callLog2.getTimestamp());
        });

        return callLogs;
    }
}
