/*
 * Maps the XML reply listing call forwarding settings: one command wrapping AdditionalForwarding
 * entries, each with its target, state, priority and an optional timeout and weekly Schedule.
 * Parsing fills tempCommand, then the commit hook fixApi copies its first element into command,
 * which getCommand returns. Classes marked strict = false skip XML elements and attributes they do
 * not map. Each element not marked required = false must be present, or parsing fails.
 */
package ru.bralelix.rtuclient.core.api.entity;

import androidx.annotation.Keep;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Keep
@Root(name = "Root")
public final class RtuCallForwardingApiEntity extends RtuBaseApiEntity<RtuCallForwardingApiEntity.Command> {

    /**
     * Элементы command разбираются списком; в command попадает первый из них.
     */
    @ElementList(name = "command", inline = true, required = false)
    private List<Command> tempCommand;

    /**
     * Not annotated, so the XML binding ignores it; it holds whatever the constructor, setCommand
     * or fixApi last stored.
     */
    private Command command;

    /**
     * With this constructor both fields start null until parsing and fixApi fill them.
     */
    public RtuCallForwardingApiEntity() {
        this(null, null);
    }

    /**
     * Stores both values as given without linking them; a later fixApi call overwrites command
     * with the first element of tempCommand.
     */
    public RtuCallForwardingApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    /**
     * Commit hook, run once the whole Root is read. Example: three command elements leave
     * tempCommand with three entries and command set to the first; no command elements leave both
     * tempCommand and command null.
     */
    @Commit
    private void fixApi() {
        setCommand((tempCommand == null || tempCommand.size() <= 0) ? null : tempCommand.get(0));
    }

    @Override
    public Command getCommand() {
        return command;
    }

    @Override
    public void setCommand(Command command) {
        this.command = command;
    }

    @Root(strict = false)
    @Keep
    public static final class Command {

        /**
         * AdditionalForwarding elements sit directly inside command with no wrapping list element,
         * and this list is not marked required = false, unlike the lists in the other entities.
         */
        @ElementList(inline = true, entry = "AdditionalForwarding")
        public List<AdditionalForwarding> forwardingList;

        public final List<AdditionalForwarding> getForwardingList() {
            return forwardingList;
        }

        public final void setForwardingList(final List<AdditionalForwarding> forwardingList) {
            this.forwardingList = forwardingList;
        }

        @Root(strict = false)
        @Keep
        public static final class AdditionalForwarding {

            /**
             * Required elements: a reply lacking any of enabled, forward, guid, priority, service,
             * source, state or is_default fails to parse.
             */
            @Element
            private boolean enabled;

            @Element
            public String forward;

            @Element
            public String guid;

            /**
             * Starts at -1, which survives only on an instance built in code, since a parsed entry
             * must contain a priority element.
             */
            @Element
            private int priority = -1;

            @Element
            public String service;

            @Element
            public String source;

            @Element
            public String state;

            /**
             * Read from is_default as an int, not a boolean; -1 stays only on instances built in
             * code before setDefault is called.
             */
            @Element(name = "is_default")
            private int isDefault = -1;

            /**
             * Optional and boxed, so it is null when the entry has no timeout element.
             */
            @Element(required = false)
            private Integer timeout;

            /**
             * Optional; null when the entry carries no schedule element.
             */
            @Element(required = false)
            private Schedule schedule;

            public final boolean getEnabled() {
                return enabled;
            }

            public final void setEnabled(final boolean enabled) {
                this.enabled = enabled;
            }

            public final String getForward() {
                return forward;
            }

            public final void setForward(final String forward) {
                this.forward = forward;
            }

            public final String getGuid() {
                return guid;
            }

            public final void setGuid(final String guid) {
                this.guid = guid;
            }

            public final int getPriority() {
                return priority;
            }

            public final void setPriority(final int priority) {
                this.priority = priority;
            }

            public final String getService() {
                return service;
            }

            public final void setService(final String service) {
                this.service = service;
            }

            public final String getSource() {
                return source;
            }

            public final void setSource(final String source) {
                this.source = source;
            }

            public final String getState() {
                return state;
            }

            public final void setState(final String state) {
                this.state = state;
            }

            /**
             * Returns the raw is_default number rather than a boolean, so callers must compare it
             * themselves.
             */
            public final int isDefault() {
                return isDefault;
            }

            public final void setDefault(final int isDefault) {
                this.isDefault = isDefault;
            }

            public final Integer getTimeout() {
                return timeout;
            }

            public final void setTimeout(final Integer timeout) {
                this.timeout = timeout;
            }

            public final Schedule getSchedule() {
                return schedule;
            }

            public final void setSchedule(final Schedule schedule) {
                this.schedule = schedule;
            }

            /**
             * Every element here is required, so a schedule missing any weekday, days_enabled,
             * time_enabled, time_from or time_to makes the whole parse fail.
             */
            @Root(strict = false)
            @Keep
            public static final class Schedule {
                @Element(name = "days_enabled")
                private boolean daysEnabled;

                /**
                 * Each weekday is kept as the raw text of its element; nothing here converts or
                 * checks it.
                 */
                @Element
                public String friday;

                @Element
                public String monday;

                @Element
                public String saturday;

                @Element
                public String sunday;

                @Element
                public String thursday;

                @Element(name = "time_enabled")
                private boolean timeEnabled;

                /**
                 * time_from and time_to are likewise stored as unparsed text.
                 */
                @Element(name = "time_from")
                public String timeFrom;

                @Element(name = "time_to")
                public String timeTo;

                @Element
                public String tuesday;

                @Element
                public String wednesday;

                public final boolean getDaysEnabled() {
                    return daysEnabled;
                }

                public final void setDaysEnabled(final boolean daysEnabled) {
                    this.daysEnabled = daysEnabled;
                }

                public final String getFriday() {
                    return friday;
                }

                public final void setFriday(final String friday) {
                    this.friday = friday;
                }

                public final String getMonday() {
                    return monday;
                }

                public final void setMonday(final String monday) {
                    this.monday = monday;
                }

                public final String getSaturday() {
                    return saturday;
                }

                public final void setSaturday(final String saturday) {
                    this.saturday = saturday;
                }

                public final String getSunday() {
                    return sunday;
                }

                public final void setSunday(final String sunday) {
                    this.sunday = sunday;
                }

                public final String getThursday() {
                    return thursday;
                }

                public final void setThursday(final String thursday) {
                    this.thursday = thursday;
                }

                public final boolean getTimeEnabled() {
                    return timeEnabled;
                }

                public final void setTimeEnabled(final boolean timeEnabled) {
                    this.timeEnabled = timeEnabled;
                }

                public final String getTimeFrom() {
                    return timeFrom;
                }

                public final void setTimeFrom(final String timeFrom) {
                    this.timeFrom = timeFrom;
                }

                public final String getTimeTo() {
                    return timeTo;
                }

                public final void setTimeTo(final String timeTo) {
                    this.timeTo = timeTo;
                }

                public final String getTuesday() {
                    return tuesday;
                }

                public final void setTuesday(final String tuesday) {
                    this.tuesday = tuesday;
                }

                public final String getWednesday() {
                    return wednesday;
                }

                public final void setWednesday(final String wednesday) {
                    this.wednesday = wednesday;
                }
            }
        }
    }
}
