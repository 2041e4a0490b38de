/*
 * Holds one call forwarding rule: which caller numbers it applies to, the destination number, an
 * optional time window and weekday set, the condition that triggers it, its type, its priority and
 * several flags. Weekdays are kept twice, as a raw bit mask and as an EnumSet. The full
 * constructor fills both from one int, but their separate setters don't touch each other. Times
 * pass through normalizeTime on both set and get, so they are stored and returned as H:MM.
 * Localized text for the condition, the days and the time window is built from string resources
 * through a Context.
 */
package ru.bralelix.rtuclient.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.UUID;

import ru.bralelix.rtuclient.core.R;

public class RtuCallForwardingInfo implements Serializable {

    /**
     * Each forwarding trigger carries an integer code that the localized-text lookup and the
     * integer-to-constant mapping below work from.
     */
    public enum CallForwardingCondition {
        AlWAYS(0), UNANSWERED(1), UNREACHABLE(2), BUSY(3);

        private int value;

        CallForwardingCondition(int value) {
            this.value = value;
        }

        public int getCallForwardingCondition() {
            return value;
        }

        /**
         * Enum constants are single shared instances, so this changes the code of that constant
         * for every user in the process. The localized text then follows the new code, not the
         * constant's name.
         */
        public void setCallForwardingCondition(int value) {
            this.value = value;
        }

        /**
         * Chooses the resource by the stored code. A code outside 0..3 keeps the initial "always"
         * text.
         */
        public String getConditionAsLocalizedString(Context context) {
            String localizedCondition = context.getString(R.string.call_forwarding_condition_always);

            if (value == 0) {
                localizedCondition = context.getString(R.string.call_forwarding_condition_always);
            } else if (value == 1) {
                localizedCondition = context.getString(R.string.call_forwarding_condition_unanswered);
            } else if (value == 2) {
                localizedCondition = context.getString(R.string.call_forwarding_condition_unreachable);
            } else if (value == 3) {
                localizedCondition = context.getString(R.string.call_forwarding_condition_busy);
            }

            return localizedCondition;
        }

        /**
         * Maps a stored code back to its constant. Any value other than 1, 2 or 3, such as 7 or
         * -1, yields AlWAYS.
         */
        public static CallForwardingCondition getCallForwardingConditionByInteger(int value) {
            CallForwardingCondition condition = AlWAYS;

            switch (value) {
                case 0:
                    condition = AlWAYS;
                    break;
                case 1:
                    condition = UNANSWERED;
                    break;
                case 2:
                    condition = UNREACHABLE;
                    break;
                case 3:
                    condition = BUSY;
                    break;
            }

            return condition;
        }

    }

    public enum CallForwardingType {
        DND(0), CALL_FORWARDING(1), VOICE_MAIL_CALL_FORWARDING(2);

        private int value;

        CallForwardingType(int value) {
            this.value = value;
        }

        public int getCallForwardingType() {
            return value;
        }

        /**
         * As with the condition codes, this changes the code of the shared constant for everyone
         * who uses it.
         */
        public void setCallForwardingType(int value) {
            this.value = value;
        }

        /**
         * Reverse mapping for types. An unknown code, for example 5, falls back to CALL_FORWARDING
         * rather than DND.
         */
        public static CallForwardingType getCallForwardingTypeByInteger(int value) {
            CallForwardingType condition = CALL_FORWARDING;

            switch (value) {
                case 0:
                    condition = DND;
                    break;
                case 1:
                    condition = CALL_FORWARDING;
                    break;
                case 2:
                    condition = VOICE_MAIL_CALL_FORWARDING;
                    break;
            }

            return condition;
        }

    }

    /**
     * Each day is a single bit, so a set of days packs into one int: Monday is 1 and Sunday is 64,
     * and all seven sum to 127.
     */
    public enum CallForwardingWeekDays {
        MONDAY(1), TUESDAY(2), WEDNESDAY(4), THURSDAY(8), FRIDAY(16),
        SATURDAY(32), SUNDAY(64);

        private int value;

        CallForwardingWeekDays(int value) {
            this.value = value;
        }

        public int getCallForwardingDate() {
            return value;
        }

        public static Collection<CallForwardingWeekDays> all() {
            return EnumSet.allOf(CallForwardingWeekDays.class);
        }
    }

    private String mGuid;

    private boolean mIsDefault;

    private int mPriority;

    /**
     * Meaningful only for the UNANSWERED condition. The full constructor leaves it at 0 for every
     * other condition.
     */
    private int mUnansweredTimer;

    /**
     * Phone number that allowed to call.
     */
    private String mFromNumber;

    /**
     * Phone number that will receive call. Call will be forwarded to this number.
     */
    private String mToNumber;

    private boolean mIsTimeEnabled;

    private boolean mIsDaysEnabled;

    /**
     * Time start call forwarding
     */
    private String mFromTime;

    /**
     * time end call forwarding
     */
    private String mToTime;

    /**
     * Starts empty so that an instance from the no-argument constructor still has a non-null set.
     */
    private EnumSet<CallForwardingWeekDays> mCallForwardingWeekDays
            = EnumSet.noneOf(CallForwardingWeekDays.class);

    private CallForwardingCondition mCondition;

    private CallForwardingType mType;

    /**
     * Raw form of the day selection, kept beside the EnumSet. Only the full constructor sets the
     * two together.
     */
    private int mCallForwardingDaysBitMask;

    private boolean mIsEnabled;

    private boolean mIsSync;

    /**
     * Leaves numbers, times, guid, condition and type null, and priority and timer at 0. The time
     * getters then return "" because normalizeTime treats null as empty.
     */
    public RtuCallForwardingInfo() {
        mIsEnabled = false;

        mIsTimeEnabled = false;
        mIsDaysEnabled = false;
        mIsSync = false;
    }

    public RtuCallForwardingInfo(String fromNumber, String toNumber, String fromTime, String toTime, int weekDays, boolean enabled, boolean isDaysEnabled, boolean isTimeEnabled, CallForwardingCondition condition, int priority, int unansweredTimer, CallForwardingType type,
                                 String guid, boolean isSync, boolean isDefault) {

        setIsDefault(false);
        setFromNumber(fromNumber);
        setToNumber(toNumber);
        setFromTime(fromTime);
        setToTime(toTime);
        // The mask and the set are built from the same weekDays value so they agree. For example,
        // 5 gives the mask 5 and the set {MONDAY, WEDNESDAY}.
        setCallForwardingDaysBitMask(weekDays);
        setCallForwardingWeekDays(createCallForwardingWeekDays(weekDays));
        setIsEnabled(enabled);
        setIsDaysEnabled(isDaysEnabled);
        setIsTimeEnabled(isTimeEnabled);
        setIsSync(isSync);
        // priority starts at 100
        setPriority(priority + 100);
        setCondition(condition);
        setType(type);
        setGuid(guid);
        setIsDefault(isDefault);

        // unanswered timer value needed only when call forwarding condition is unanswered
        if (getCondition() == CallForwardingCondition.UNANSWERED) {
            // For any other condition the passed unansweredTimer is discarded and the field stays
            // 0.
            setUnansweredTimer(unansweredTimer);
        }
    }

    /**
     * Copies field by field, with times coming back normalized through their getters. The weekday
     * EnumSet is the same instance, not a copy, so changing the days on one object also changes
     * them on the other.
     */
    public RtuCallForwardingInfo(RtuCallForwardingInfo info) {
        this.mGuid = info.getGuid();
        this.mIsDefault = info.isDefault();
        this.mIsSync = info.isSync();
        this.mPriority = info.getPriority();
        this.mUnansweredTimer = info.getUnansweredTimer();
        this.mFromNumber = info.getFromNumber();
        this.mToNumber = info.getToNumber();
        this.mIsTimeEnabled = info.isTimeEnabled();
        this.mIsDaysEnabled = info.isDaysEnabled();
        this.mFromTime = info.getFromTime();
        this.mToTime = info.getToTime();
        this.mCallForwardingWeekDays = info.getCallForwardingWeekDays();
        this.mCallForwardingDaysBitMask = info.getCallForwardingDaysBitMask();
        this.mCondition = info.getCondition();
        this.mType = info.getType();
        this.mIsEnabled = info.isEnabled();
    }

    public void setType(CallForwardingType type) {
        this.mType = type;
    }

    public CallForwardingType getType() {
        return mType;
    }

    public static RtuCallForwardingInfo getNewTemplateCallForwardingInfo(CallForwardingCondition condition, int priority, int unansweredTimer, CallForwardingType type) {
        // The new rule applies to any caller (".*") for the whole day on all seven days (mask
        // 127), with time and day limits switched off. It starts enabled, unsynced and
        // non-default, and gets a random UUID as its guid.
        return new RtuCallForwardingInfo(".*", "", "00:00", "23:59", 127, true, false, false, condition, priority, unansweredTimer, type, UUID.randomUUID().toString(), false, false);
    }

    /**
     * Keeps each day whose bit is set in bitMask and ignores bits above 64. For example, 130 (128
     * + 2) gives only TUESDAY, and 0 gives an empty set.
     */
    public static EnumSet<CallForwardingWeekDays> createCallForwardingWeekDays(int bitMask) {
        EnumSet<CallForwardingWeekDays> result = EnumSet.noneOf(CallForwardingWeekDays.class);

        for (CallForwardingWeekDays callForwardingWeekDay : CallForwardingWeekDays.values()) {
            if ((callForwardingWeekDay.getCallForwardingDate() & bitMask) != 0) {
                result.add(callForwardingWeekDay);
            }
        }
        return result;
    }

    public boolean hasCallForwardingWeekDay(CallForwardingWeekDays callForwardingWeekDay) {
        return getCallForwardingWeekDays().contains(callForwardingWeekDay);
    }

    /**
     * Returns the every-day text both when day limits are off and when all seven days are
     * selected. Otherwise it joins the short labels in Monday-to-Sunday order, so an empty set
     * with limits on gives "".
     */
    public String getCallForwardingDaysAsString(Context context) {
        String result = "";

        if (!isDaysEnabled()) {
            return context.getString(R.string.call_forwarding_every_day);
        }

        if (getCallForwardingWeekDays().containsAll(CallForwardingWeekDays.all())) {
            result = context.getString(R.string.call_forwarding_every_day);
        } else {
            if (getCallForwardingWeekDays().contains(CallForwardingWeekDays.MONDAY)) {
                result += context.getString(R.string.call_forwarding_monday_short);
            }

            if (getCallForwardingWeekDays().contains(CallForwardingWeekDays.TUESDAY)) {
                result += context.getString(R.string.call_forwarding_tuesday_short);
            }

            if (getCallForwardingWeekDays().contains(CallForwardingWeekDays.WEDNESDAY)) {
                result += context.getString(R.string.call_forwarding_wednesday_short);
            }

            if (getCallForwardingWeekDays().contains(CallForwardingWeekDays.THURSDAY)) {
                result += context.getString(R.string.call_forwarding_thursday_short);
            }

            if (getCallForwardingWeekDays().contains(CallForwardingWeekDays.FRIDAY)) {
                result += context.getString(R.string.call_forwarding_friday_short);
            }

            if (getCallForwardingWeekDays().contains(CallForwardingWeekDays.SATURDAY)) {
                result += context.getString(R.string.call_forwarding_saturday_short);
            }

            if (getCallForwardingWeekDays().contains(CallForwardingWeekDays.SUNDAY)) {
                result += context.getString(R.string.call_forwarding_sunday_short);
            }
        }

        // Trims one trailing comma-and-space left after the last label, for short labels that
        // carry their own separator.
        if (result.endsWith(", ")) {
            result = result.substring(0, result.length() - ", ".length());
        }

        return result;
    }

    /**
     * When time limits are on, appends the window after a semicolon with an en dash between the
     * times, for example the days text followed by "; 9:00 – 18:30".
     */
    public String getCallForwardingTimeAndDaysAsString(Context context) {
        String result = "";

        result += getCallForwardingDaysAsString(context);

        if (isTimeEnabled()) {
            result += String.format("; %s \u2013 %s", getFromTime(), getToTime());
        }

        return result;
    }

    public void setCallForwardingCondition(CallForwardingCondition condition) {
        setCondition(condition);
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        this.mGuid = guid;
    }

    public int getCallForwardingDaysBitMask() {
        return mCallForwardingDaysBitMask;
    }

    public void setCallForwardingDaysBitMask(int weekDays) {
        this.mCallForwardingDaysBitMask = weekDays;
    }

    public CallForwardingCondition getCondition() {
        return mCondition;
    }

    public void setCondition(CallForwardingCondition condition) {
        this.mCondition = condition;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.mIsDefault = isDefault;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public String getFromTime() {
        // Normalizing again on read leaves stored values unchanged, because normalizeTime maps its
        // own H:MM output to itself, for example "0:00" to "0:00".
        return normalizeTime(mFromTime);
    }

    public void setFromTime(String fromTime) {
        mFromTime = normalizeTime(fromTime);
    }

    public String getToTime() {
        return normalizeTime(mToTime);
    }

    public void setToTime(String toTime) {
        mToTime = normalizeTime(toTime);
    }

    public String getToNumber() {
        return mToNumber;
    }

    public void setToNumber(String toNumber) {
        this.mToNumber = toNumber;
    }

    public String getFromNumber() {
        return mFromNumber;
    }

    public String getFromNumberHumanReadable(Context context) {
        // The template's any-caller value is shown as hint text rather than as the raw ".*".
        if (".*".equals(mFromNumber)) {
            return context.getResources().getString(R.string.call_forwarding_call_from_number_hint);
        }
        return mFromNumber;
    }

    public void setFromNumber(String fromNumber) {
        this.mFromNumber = fromNumber;
    }

    public boolean isDaysEnabled() {
        return mIsDaysEnabled;
    }

    public void setIsDaysEnabled(boolean isDaysEnabled) {
        mIsDaysEnabled = isDaysEnabled;
    }

    public boolean isTimeEnabled() {
        return mIsTimeEnabled;
    }

    public void setIsTimeEnabled(boolean isTimeEnabled) {
        mIsTimeEnabled = isTimeEnabled;
    }

    public boolean isSync() {
        return mIsSync;
    }

    public void setIsSync(boolean isSync) {
        mIsSync = isSync;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean mIsEnabled) {
        this.mIsEnabled = mIsEnabled;
    }

    public int getUnansweredTimer() {
        return mUnansweredTimer;
    }

    public void setUnansweredTimer(int unansweredTimer) {
        mUnansweredTimer = unansweredTimer;
    }

    /**
     * Returns the live set rather than a copy. A caller that edits it changes this rule's days
     * while the bit mask stays as it was.
     */
    public EnumSet<CallForwardingWeekDays> getCallForwardingWeekDays() {
        return mCallForwardingWeekDays;
    }

    public void setCallForwardingWeekDays(EnumSet<CallForwardingWeekDays> callForwardingWeekDays) {
        mCallForwardingWeekDays = callForwardingWeekDays;
    }

    /**
     * Rebuilds the time as H:MM, with the hour unpadded and the minute padded to two digits. For
     * example, "09:05" gives "9:05", "7:3" gives "7:03" and "00:00" gives "0:00". Null, empty or
     * colon-less input gives "". Non-numeric parts throw NumberFormatException, and a missing
     * minute part such as "12:" throws ArrayIndexOutOfBoundsException.
     */
    public static String normalizeTime(String timeString) {
        if (TextUtils.isEmpty(timeString))
            return "";

        if (!timeString.contains(":")) {
            return "";
        }
        String[] arr = timeString.split("[:]");
        int hour = Integer.parseInt(arr[0]);
        int minute = Integer.parseInt(arr[1]);

        // Integer division by 10 is zero exactly for minutes 0..9, so only those get a leading
        // zero. Any parts after a second colon are ignored.
        return hour
                + ":"
                + (minute / 10 == 0 ? "0" + minute : String.valueOf(minute));
    }
}
