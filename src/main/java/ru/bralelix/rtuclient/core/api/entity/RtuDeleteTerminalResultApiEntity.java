/*
 * Maps an XML reply whose Root element holds command elements. The parser fills tempCommand, and
 * the @Commit hook fixApi then reduces it to the first command, which getCommand returns. Command
 * carries a required result flag plus an optional numeric code and reason text, all read as direct
 * children of the command element.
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
public final class RtuDeleteTerminalResultApiEntity extends RtuBaseApiEntity<RtuDeleteTerminalResultApiEntity.Command> {
    /**
     * Staging list for the parsed command elements. Consumers use the single command field
     * instead.
     */
    @ElementList(inline = true, required = false, name = "command")
    private List<Command> tempCommand;
    /**
     * Has no XML annotation; only fixApi, a constructor or setCommand assign it.
     */
    private Command command;

    public RtuDeleteTerminalResultApiEntity() {
        this(null, null);
    }

    public RtuDeleteTerminalResultApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    @Commit
    private void fixApi() {
        // Called once parsing finishes. A null list leaves command null, and so does an empty one
        // through firstOrNull. Extra commands beyond the first are ignored, e.g. three parsed
        // entries yield only the first.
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
         * Required direct child of command, e.g. <command><result>false</result></command>. A
         * missing result makes the parse fail.
         */
        @Element
        private boolean result;

        /**
         * Boxed Integer so that an absent code stays null, which an int field could not express.
         */
        @Element(required = false)
        private Integer code;

        /**
         * Optional text that stays null when the element is missing.
         */
        @Element(required = false)
        private String reason;

        public final boolean getResult() {
            return result;
        }

        public final Integer getCode() {
            return code;
        }

        public final String getReason() {
            return reason;
        }

        public final void setResult(boolean result) {
            this.result = result;
        }

        public final void setCode(Integer code) {
            this.code = code;
        }

        public final void setReason(String reason) {
            this.reason = reason;
        }
    }
}
