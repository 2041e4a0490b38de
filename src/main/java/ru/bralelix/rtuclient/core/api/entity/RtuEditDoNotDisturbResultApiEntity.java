/*
 * Maps an XML reply whose Root element holds command elements into one command. The parser fills
 * tempCommand, and the @Commit hook fixApi then stores its first entry in command, which
 * getCommand exposes. Command reads one required result flag from a nested item element.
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
public final class RtuEditDoNotDisturbResultApiEntity extends RtuBaseApiEntity<RtuEditDoNotDisturbResultApiEntity.Command> {
    /**
     * Holds every parsed command element, but only its first entry is ever promoted to command.
     */
    @ElementList(inline = true, required = false, name = "command")
    private List<Command> tempCommand;
    /**
     * Not read from XML directly. It is assigned by fixApi, a constructor or setCommand.
     */
    private Command command;

    public RtuEditDoNotDisturbResultApiEntity() {
        this(null, null);
    }

    public RtuEditDoNotDisturbResultApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    @Commit
    private void fixApi() {
        // Executed after parsing. Both a missing list and an empty list leave command null, and
        // any commands after the first are discarded.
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
         * Parsed from command/item/result. The element is required, so a reply lacking it fails to
         * parse.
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
