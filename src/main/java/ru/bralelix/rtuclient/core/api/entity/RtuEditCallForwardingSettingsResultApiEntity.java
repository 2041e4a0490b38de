/*
 * Maps an XML reply whose Root element holds command elements down to the single first command.
 * Simple XML fills tempCommand, and the @Commit method fixApi copies its first entry into command
 * for getCommand. Each Command holds only a required result flag nested inside an item element.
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
public final class RtuEditCallForwardingSettingsResultApiEntity extends RtuBaseApiEntity<RtuEditCallForwardingSettingsResultApiEntity.Command> {
    /**
     * Parser-filled staging list. Nothing outside fixApi reads it.
     */
    @ElementList(inline = true, required = false, name = "command")
    private List<Command> tempCommand;
    /**
     * Unannotated, so it is set only by fixApi, a constructor or setCommand.
     */
    private Command command;

    public RtuEditCallForwardingSettingsResultApiEntity() {
        this(null, null);
    }

    public RtuEditCallForwardingSettingsResultApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    @Commit
    private void fixApi() {
        // Runs after parsing. A null or empty list yields a null command, and with several
        // commands only the first survives.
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
         * Taken from command/item/result, e.g.
         * <command><item><result>true</result></item></command>. It is required, so parsing fails
         * when it is missing.
         */
        @Element
        @Path("item")
        private boolean result;

        public final boolean getResult() {
            return result;
        }

        public final void setResult(boolean result) {
            this.result = result;
        }
    }
}
