/*
 * Maps the XML token reply: a Root element with command elements carrying access_token and
 * refresh_token, plus the inherited Errors list. The Simple XML framework fills tempCommand while
 * parsing and then calls the commit hook fixApi, so command is filled only once the whole document
 * has been read.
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
public final class RtuAuthTokenApiEntity extends RtuBaseApiEntity<RtuAuthTokenApiEntity.Command> {

    /**
     * Элементы command разбираются списком; в command попадает первый из них.
     */
    @ElementList(name = "command", inline = true, required = false)
    private List<Command> tempCommand;

    /**
     * Has no XML annotation, so the binding never reads or writes it; only a constructor,
     * setCommand or fixApi set it.
     */
    private Command command;

    public RtuAuthTokenApiEntity() {
        this(null, null);
    }

    public RtuAuthTokenApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    /**
     * Example: a reply with no command elements leaves tempCommand null and command null; a reply
     * with two sets command to the first.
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
         * Both token elements are required, so a command missing either one fails to parse.
         */
        @Element(name = "access_token")
        public String accessToken;

        @Element(name = "refresh_token")
        public String refreshToken;

        public final String getAccessToken() {
            return accessToken;
        }

        public final void setAccessToken(final String accessToken) {
            this.accessToken = accessToken;
        }

        public final String getRefreshToken() {
            return refreshToken;
        }

        public final void setRefreshToken(final String refreshToken) {
            this.refreshToken = refreshToken;
        }
    }

}
