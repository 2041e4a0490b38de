/*
 * Maps a generic XML reply whose Root element holds command elements to one command. It exposes a
 * single required boolean result, read as a direct child of that command. The parser fills
 * tempCommand, and the @Commit hook fixApi then keeps its first entry as command for getCommand.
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
public final class RtuResultApiEntity extends RtuBaseApiEntity<RtuResultApiEntity.Command> {
    /**
     * Parser-filled list of command elements. Callers use command instead.
     */
    @ElementList(inline = true, required = false, name = "command")
    private List<Command> tempCommand;
    /**
     * Set only through fixApi, a constructor or setCommand, never directly by the parser.
     */
    private Command command;

    public RtuResultApiEntity() {
        this(null, null);
    }

    public RtuResultApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    @Commit
    private void fixApi() {
        // Runs after parsing. A null or empty list gives a null command, and only the first of
        // several commands is kept.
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
         * Required child, e.g. <command><result>true</result></command>. Parsing fails without it.
         */
        @Element
        private boolean result;

        public final boolean getResult() {
            return result;
        }

        public final void setResult(boolean result) {
            this.result = result;
        }
    }
}
