/*
 * Maps the reply to creating a contact group, whose command has a required result and an optional
 * guid. fixApi, called by Simple after the document is read, copies the first parsed command into
 * command, or null when none came.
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
public final class RtuCreateGroupResultApiEntity extends RtuBaseApiEntity<RtuCreateGroupResultApiEntity.Command> {

    /**
     * Элементы command разбираются списком; в command попадает первый из них.
     */
    @ElementList(name = "command", inline = true, required = false)
    private List<Command> tempCommand;

    /**
     * Not annotated, so only a constructor, setCommand or fixApi set it.
     */
    private Command command;

    public RtuCreateGroupResultApiEntity() {
        this(null, null);
    }

    public RtuCreateGroupResultApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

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
         * Optional; stays null when the element is absent.
         */
        @Element(required = false)
        private String guid = null;

        /**
         * Boxed Boolean starting at false; a parsed command always overwrites it because the
         * element is required.
         */
        @Element
        private Boolean result = false;

        public final String getGuid() {
            return guid;
        }

        public final void setGuid(final String guid) {
            this.guid = guid;
        }

        /**
         * Returns the boxed value, so a null stored through setResult reaches callers as null.
         */
        public final Boolean getResult() {
            return result;
        }

        public final void setResult(final Boolean result) {
            this.result = result;
        }
    }
}
