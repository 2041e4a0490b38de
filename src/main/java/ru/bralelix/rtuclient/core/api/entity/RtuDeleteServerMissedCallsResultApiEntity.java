/*
 * Maps an XML reply whose Root element holds command elements. Simple XML collects those elements
 * into tempCommand, and the @Commit hook fixApi then keeps only the first one as the single
 * command that getCommand returns. Each Command reads a required result flag and an optional guid
 * from a nested item element.
 */
package ru.bralelix.rtuclient.core.api.entity;

import androidx.annotation.Keep;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name = "Root")
@Keep
public final class RtuDeleteServerMissedCallsResultApiEntity extends RtuBaseApiEntity<RtuDeleteServerMissedCallsResultApiEntity.Command> {
    /**
     * Staging list filled by the parser. Callers read the separate command field, never this list.
     */
    @ElementList(inline = true, required = false, name = "command")
    private List<Command> tempCommand;
    /**
     * Not annotated, so the parser never writes it. It is set by fixApi, a constructor or
     * setCommand.
     */
    private Command command;

    public RtuDeleteServerMissedCallsResultApiEntity() {
        this(null, null);
    }

    public RtuDeleteServerMissedCallsResultApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    @Commit
    private void fixApi() {
        // Runs after parsing completes. A missing list leaves command null, and an empty list also
        // gives null through firstOrNull. With two or more commands only the first is kept and the
        // rest are dropped.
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
         * Read from command/item/result, e.g.
         * <command><item><result>true</result></item></command>. It is required, so a reply
         * without it fails to parse.
         */
        @Element
        @Path("item")
        private boolean result;

        /**
         * Optional and read from the same item element. It stays null when absent.
         */
        @Element(required = false)
        @Path("item")
        private String guid;

        public final boolean getResult() {
            return result;
        }

        public final String getGuid() {
            return guid;
        }

        public final void setResult(boolean result) {
            this.result = result;
        }

        public final void setGuid(String guid) {
            this.guid = guid;
        }
    }
}
