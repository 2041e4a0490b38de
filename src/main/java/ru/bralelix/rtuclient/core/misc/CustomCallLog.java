/*
 * Groups call-log entries for one remote number into a single history row, newest entry at index
 * 0. Most SipCallLog getters read that head entry and fall back to fixed defaults when the group
 * is empty. The same object can also stand for a message row (isCall false), which takes its
 * number from mRemoteId and its time from mTime. The missed badge comes either from a counter set
 * from outside or, when that is zero, from counting unseen missed entries. Rows sort newest first
 * by timestamp.
 */
package ru.bralelix.rtuclient.core.misc;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.bralelix.webrtc.sip.CallDirection;
import org.bralelix.webrtc.sip.SipAddress;
import org.bralelix.webrtc.sip.SipCallLog;

import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.model.AndroidContactOperations;

public class CustomCallLog implements SipCallLog, Comparable<CustomCallLog> {
    /**
     * Normalized remote number of the most recently added entry; findCall matches other entries
     * against it.
     */
    private String mNumber = "";
    private String mRemoteId = "";
    private Long mTime = 0L;

    private String mDescription = "";
    private boolean isCall = true;
    /**
     * Returned by isNewEntry only while the group is empty; otherwise it is recomputed from the
     * entries.
     */
    private boolean mIsNewEntry = false;
    private boolean mSeen = false;
    private CallDirection mIncoming = CallDirection.Incoming;
    /**
     * When nonzero, this count overrides the computed missed count; setSeen resets it to zero.
     */
    private int callAndMessagesCount = 0;

    private LinkedList<SipCallLog> log;
    private String lookup = "";
    private Uri image = null;
    private String infoString = "";

    /**
     * Only delegates to compareTo, which already puts larger timestamps first, so sorting with it
     * gives newest-first order.
     */
    public static final Comparator<CustomCallLog> DESCENDING_COMPARATOR = new Comparator<CustomCallLog>() {
        @Override
        public int compare(CustomCallLog first, CustomCallLog second) {
            return first.compareTo(second);
        }
    };

    static CustomCallLog createFromList(List<SipCallLog> call_logs) {
        CustomCallLog ret = new CustomCallLog();
        for (SipCallLog new_log : call_logs) {
            ret.addCall(new_log);
        }
        return ret;
    }

    /**
     * 0 maps to Outgoing and any other value to Incoming; the value is read only while the group
     * holds no entries.
     */
    public void setIncoming(int incoming) {
        mIncoming = incoming == 0 ? CallDirection.Outgoing : CallDirection.Incoming;
    }

    public CustomCallLog() {
        log = new LinkedList<>();
    }

    /**
     * Missed or incoming calls take the number from From, outgoing ones from To, and any other
     * direction gives an empty number. Each call overwrites mNumber, and the entry goes to index
     * 0, so the last added entry drives all delegated getters.
     */
    public void addCall(SipCallLog new_log) {
        String addr;

        if (Utils.isMissed(new_log) || new_log.getDirection() == CallDirection.Incoming) {
            addr = new_log.getFrom().getClearUserName();
        } else if (new_log.getDirection() == CallDirection.Outgoing) {
            addr = new_log.getTo().getClearUserName();
        } else {
            addr = "";
        }

        mNumber = AndroidContactOperations.normalizeNumber(addr);
        log.add(0, new_log);
    }

    public String getLookup() {
        return lookup;
    }

    public void setLookup(String lookup) {
        this.lookup = lookup;
    }

    /**
     * Returns null instead of throwing when index is past the end, e.g. index 2 on a two-entry
     * group.
     */
    public SipCallLog getCall(int index) {
        if (log.isEmpty() || log.size() < index + 1)
            return null;
        return log.get(index);
    }

    /**
     * Picks the remote number the same way addCall does, normalizes it and compares it with
     * mNumber. An empty group always answers false.
     */
    boolean findCall(SipCallLog toFind) {
        if (log.isEmpty())
            return false;

        String addr;
        if (Utils.isMissed(toFind) || toFind.getDirection() == CallDirection.Incoming) {
            addr = toFind.getFrom().getClearUserName();
        } else if (toFind.getDirection() == CallDirection.Outgoing) {
            addr = toFind.getTo().getClearUserName();
        } else {
            RtuLog.d("findCall cannot find number");
            addr = "";
        }

        String currentNumber = AndroidContactOperations.normalizeNumber(addr);
        return mNumber.equals(currentNumber);
    }

    /**
     * The counter drops only if the entry was actually in this group and was an incoming missed
     * call, and it never goes below zero.
     */
    void removeCall(SipCallLog toRemove) {
        if (log.remove(toRemove) && toRemove.getDirection().equals(CallDirection.Incoming) && toRemove.getStatus().equals(CallStatus.Missed) && callAndMessagesCount > 0) {
            callAndMessagesCount--;
        }
    }

    int getCallsCount() {
        if (log.isEmpty())
            return 0;

        return log.size();
    }

    public void setCallAndMessagesCount(int callAndMessagesCount) {
        this.callAndMessagesCount = callAndMessagesCount;
    }

    @Override
    public String getRemoteClearUserName() {
        String ret;

        // Any direction other than Incoming, including an empty group whose fallback is Outgoing,
        // reads the To address. A missing address gives "".
        if (getDirection() == CallDirection.Incoming) {
            ret = getFrom() != null ? getFrom().getClearUserName() : "";
        } else {
            ret = getTo() != null ? getTo().getClearUserName() : "";
        }

        return ret;
    }

    @Override
    public String getRemoteNormalizedNumber() {
        String ret = getRemoteClearUserName();

        ret = AndroidContactOperations.normalizeNumber(ret);

        return ret;
    }

    @Override
    public SipAddress getFrom() {
        if (!log.isEmpty()) {
            return log.get(0).getFrom();
        }
        return null;
    }

    @Override
    public SipAddress getTo() {
        if (!log.isEmpty()) {
            return log.get(0).getTo();
        }
        return null;
    }

    public SipAddress getLinphoneAddress() {
        SipAddress addr;
        if (getDirection() == CallDirection.Incoming) {
            addr = getFrom();
        } else {
            addr = getTo();
        }

        return addr;
    }

    @Override
    public CallDirection getDirection() {
        if (!log.isEmpty()) {
            return log.get(0).getDirection();
        }
        return mIncoming;
    }

    @Override
    public CallStatus getStatus() {
        if (!log.isEmpty()) {
            return log.get(0).getStatus();
        }
        return null;
    }

    @Override
    public String getStartDate() {
        if (!log.isEmpty()) {
            return log.get(0).getStartDate();
        }
        return null;
    }

    /**
     * Message rows (isCall false) and empty groups use the time set through setTime.
     */
    @Override
    public long getTimestamp() {
        // Example: a call row whose head entry has timestamp 500 returns 500 even if setTime(900)
        // was called.
        return !log.isEmpty() && isCall ? log.get(0).getTimestamp() : mTime;
    }

    @Override
    public int getCallDuration() {
        if (!log.isEmpty()) {
            return log.get(0).getCallDuration();
        }
        return 0;
    }

    @Override
    public String getCallId() {
        if (!log.isEmpty()) {
            return log.get(0).getCallId();
        }
        // Empty groups report "0" as their call id.
        return "0";
    }

    @Override
    public boolean getTracked() {
        return true;
    }

    @Override
    public CallReason getReason() {
        if (!log.isEmpty()) {
            return log.get(0).getReason();
        }
        return CallReason.None;
    }

    public boolean isEmpty() {
        return log.isEmpty();
    }

    /**
     * Example with the counter at zero: three entries, two missed, one of which is seen, gives 1.
     */
    public int getMissedCount() {
        if (callAndMessagesCount != 0) {
            return callAndMessagesCount;
        }

        if (log.isEmpty())
            return 0;

        int result = 0;
        for (SipCallLog entry : log)
            if (!entry.isSeen() && Utils.isMissed(entry))
                ++result;

        return result;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this group.
     */
    public List<SipCallLog> getCalls() {
        return log;
    }

    @Override
    public boolean isNewEntry() {
        // A single new entry anywhere in the group marks the whole row as new, and this replaces
        // any value given to setIsNewEntry.
        if (!log.isEmpty()) {
            mIsNewEntry = false;
            for (int i = 0; i < log.size(); i++) {
                if (log.get(i).isNewEntry()) {
                    mIsNewEntry = true;
                    break;
                }
            }
        }
        return mIsNewEntry;
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String mRemoteId) {
        this.mRemoteId = mRemoteId;
    }

    public void setTime(Long mTime) {
        this.mTime = mTime;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isCall() {
        return isCall;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setIsCall(boolean isCall) {
        this.isCall = isCall;
    }

    @Override
    public void setIsNewEntry(boolean isNewEntry) {
        mIsNewEntry = isNewEntry;
    }

    public String getMessageClearNumber() {
        String phone = mRemoteId;

        // Takes the text from index 5 up to the first "@"; an id without "sip:" is returned
        // unchanged.
        if (phone.contains("sip:")) {
            int start = 5;
            int end = phone.indexOf("@");
            phone = phone.substring(start, end);
        }
        return phone;
    }

    /**
     * Call rows read the address chosen by direction, message rows parse mRemoteId. The result is
     * null only for a call row with no address, which is an empty group.
     */
    public String getNormalizedNumber() {
        String number = null;
        if (isCall()) {
            SipAddress addr = getLinphoneAddress();
            if (addr != null) {
                number = addr.getClearUserName();
            }
        } else {
            number = getMessageClearNumber();
        }

        if (number != null) {
            number = AndroidContactOperations.normalizeNumber(number);
        }

        return number;
    }

    @Override
    public void setSeen(boolean seen) {
        // Clearing the counter makes getMissedCount count entries again; after setSeen(true) every
        // entry is seen, so it returns 0.
        callAndMessagesCount = 0;
        if (!log.isEmpty()) {
            for (SipCallLog call : log) {
                call.setSeen(seen);
            }
        }
        mSeen = seen;
    }

    @Override
    public boolean isSeen() {
        return mSeen;
    }

    /*
     * Newer call should come first
     */
    @Override
    public int compareTo(CustomCallLog another) {

        int rv;

        // Example: timestamps 200 and 100 give -1, so the row at 200 sorts first.
        if (getTimestamp() > another.getTimestamp()) {
            rv = -1;
        } else if (another.getTimestamp() > getTimestamp()) {
            rv = +1;
        } else {
            rv = 0;
        }

        return rv;
    }

    @Override
    public boolean isOutgoingCall() {
        return getDirection() == CallDirection.Outgoing;
    }

    @Override
    public boolean isIncomingCall() {
        return getDirection() == CallDirection.Incoming;
    }

    public Uri getImage() {
        return image;
    }

    public void setImage(Uri image) {
        this.image = image;
    }

    public String getInfoString() {
        return infoString;
    }

    public void setInfoString(String infoString) {
        this.infoString = infoString;
    }

    public String getDisplayName() {

        // Falls back to the bare user name when the remote display name is null or empty.
        String name = getRemoteDisplayName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        } else {
            return getRemoteClearUserName();
        }
    }

    private String getRemoteDisplayName() {
        String ret = "";

        if (getDirection() == CallDirection.Incoming) {
            ret = getFrom() != null ? getFrom().getDisplayName() : "";
        } else {
            ret = getTo() != null ? getTo().getDisplayName() : "";
        }

        return ret;
    }
}
