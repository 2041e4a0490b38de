/*
 * Maps the reply to creating a terminal: its command holds login, password and terminal_id values,
 * a required result flag, and optional code and reason elements. As in the other entities,
 * tempCommand receives the parsed command elements and fixApi exposes the first one through
 * getCommand.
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
public final class RtuCreateTerminalResultApiEntity extends RtuBaseApiEntity<RtuCreateTerminalResultApiEntity.Command> {

    /**
     * Элементы command разбираются списком; в command попадает первый из них.
     */
    @ElementList(name = "command", inline = true, required = false)
    private List<Command> tempCommand;

    /**
     * Not bound to XML; a constructor, setCommand or fixApi set it.
     */
    private Command command;

    public RtuCreateTerminalResultApiEntity() {
        this(null, null);
    }

    public RtuCreateTerminalResultApiEntity(Command command, List<Command> tempCommand) {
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
         * Optional and boxed, so null means the reply carried no code element.
         */
        @Element(required = false)
        private Integer code = null;

        /**
         * login, password and terminal_id are required elements, so a command missing any of them
         * fails to parse, whatever the value of result.
         */
        @Element
        public String login;

        @Element
        public String password;

        /**
         * Optional text; null when the reply has no reason element.
         */
        @Element(required = false)
        private String reason = null;

        /**
         * Required flag read from the result element.
         */
        @Element
        private boolean result;

        @Element(name = "terminal_id")
        public String terminalId;

        public final Integer getCode() {
            return code;
        }

        public final void setCode(final Integer code) {
            this.code = code;
        }

        public final String getLogin() {
            return login;
        }

        public final void setLogin(final String login) {
            this.login = login;
        }

        public final String getPassword() {
            return password;
        }

        public final void setPassword(final String password) {
            this.password = password;
        }

        public final String getReason() {
            return reason;
        }

        public final void setReason(final String reason) {
            this.reason = reason;
        }

        public final boolean getResult() {
            return result;
        }

        public final void setResult(final boolean result) {
            this.result = result;
        }

        public final String getTerminalId() {
            return terminalId;
        }

        public final void setTerminalId(final String terminalId) {
            this.terminalId = terminalId;
        }
    }
}
