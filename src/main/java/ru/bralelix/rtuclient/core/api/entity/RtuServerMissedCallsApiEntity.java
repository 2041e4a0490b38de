/*
 * Maps an XML reply whose Root element holds command elements to a list of missed calls. The
 * parser fills tempCommand, and the @Commit hook fixApi keeps the first command as command. That
 * Command collects repeated MissedCall elements, each carrying guid, call_id, number and date as
 * text.
 */
package ru.bralelix.rtuclient.core.api.entity;

import androidx.annotation.Keep;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name = "Root")
@Keep
public final class RtuServerMissedCallsApiEntity extends RtuBaseApiEntity<RtuServerMissedCallsApiEntity.Command> {
    /**
     * Staging list for all parsed command elements. Only the first reaches command.
     */
    @ElementList(inline = true, required = false, name = "command")
    private List<Command> tempCommand;
    /**
     * Not mapped from XML. It is assigned by fixApi, a constructor or setCommand.
     */
    private Command command;

    public RtuServerMissedCallsApiEntity() {
        this(null, null);
    }

    public RtuServerMissedCallsApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    @Commit
    private void fixApi() {
        // Runs after parsing. A missing or empty list leaves command null, and commands after the
        // first are dropped together with their missed calls.
        setCommand(tempCommand == null ? null : CollectionsKt.firstOrNull(tempCommand));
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
         * Inline, so MissedCall elements sit directly inside command with no wrapper, e.g.
         * <command><MissedCall>...</MissedCall><MissedCall>...</MissedCall></command> gives two
         * entries. The list is optional, so with no MissedCall elements this stays null rather
         * than becoming an empty list.
         */
        @ElementList(inline = true, entry = "MissedCall", required = false)
        private List<MissedCall> missedCalls;

        public final List<MissedCall> getMissedCalls() {
            return missedCalls;
        }

        public final void setMissedCalls(List<MissedCall> missedCalls) {
            this.missedCalls = missedCalls;
        }

        @Root(strict = false)
        @Keep
        public static final class MissedCall {
            /**
             * Required. A MissedCall missing guid, call_id, number or date fails to parse, since
             * all four elements are required.
             */
            @Element
            public String guid;

            /**
             * Read from the call_id element rather than one named after the field.
             */
            @Element(name = "call_id")
            public String callId;

            @Element
            public String number;

            /**
             * Kept as the raw text of the date element, with no parsing into a date type.
             */
            @Element
            public String date;

            public final String getCallId() {
                return callId;
            }

            public final String getDate() {
                return date;
            }

            public final String getGuid() {
                return guid;
            }

            public final String getNumber() {
                return number;
            }

            public final void setCallId(String callId) {
                this.callId = callId;
            }

            public final void setDate(String date) {
                this.date = date;
            }

            public final void setGuid(String guid) {
                this.guid = guid;
            }

            public final void setNumber(String number) {
                this.number = number;
            }
        }
    }
}
