/*
 * Maps the reply to creating a call forwarding setting. Its command wraps an item element holding
 * a required result flag and an optional guid. Parsing fills tempCommand, and fixApi then keeps
 * only its first entry as command, or null when there are none.
 */
package ru.bralelix.rtuclient.core.api.entity;

import androidx.annotation.Keep;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Keep
@Root(name = "Root")
public final class RtuCreateCallForwardingSettingsResultApiEntity extends RtuBaseApiEntity<RtuCreateCallForwardingSettingsResultApiEntity.Command> {

    /**
     * Элементы command разбираются списком; в command попадает первый из них.
     */
    @ElementList(name = "command", inline = true, required = false)
    private List<Command> tempCommand;

    private Command command;

    public RtuCreateCallForwardingSettingsResultApiEntity() {
        this(null, null);
    }

    public RtuCreateCallForwardingSettingsResultApiEntity(Command command, List<Command> tempCommand) {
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

        @Element
        @Path("item")
        private boolean result;

        /**
         * Also read from inside item; it is optional, so it is null when item has no guid element.
         */
        @Element(required = false)
        @Path("item")
        private String guid;

        public final boolean getResult() {
            return result;
        }

        public final void setResult(final boolean result) {
            this.result = result;
        }

        public final String getGuid() {
            return guid;
        }

        public final void setGuid(final String guid) {
            this.guid = guid;
        }
    }
}
