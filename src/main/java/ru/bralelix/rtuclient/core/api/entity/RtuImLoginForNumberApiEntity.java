/*
 * Maps an XML reply whose Root element holds command elements to an optional instant-messaging
 * login. After parsing, the @Commit hook fixApi promotes the first parsed command to command, but
 * only when getErrors from the base entity is null. Command carries one optional im_login element.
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
public final class RtuImLoginForNumberApiEntity extends RtuBaseApiEntity<RtuImLoginForNumberApiEntity.Command> {
    /**
     * Staging list for parsed command elements. It is consulted only by fixApi.
     */
    @ElementList(inline = true, required = false, name = "command")
    private List<Command> tempCommand;
    /**
     * Unannotated. It keeps its constructor value, null for the no-argument constructor, whenever
     * fixApi skips the assignment.
     */
    private Command command;

    public RtuImLoginForNumberApiEntity() {
        this(null, null);
    }

    public RtuImLoginForNumberApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    @Commit
    private void fixApi() {
        // getErrors must already reflect the parsed reply here. On an error reply command
        // therefore stays null even if command elements were present.
        if (getErrors() == null) {
            // если нет ошибок
            setCommand(tempCommand == null ? null : CollectionsKt.firstOrNull(tempCommand));
        }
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
         * Read from an im_login child. It stays null when the element is absent.
         */
        @Element(required = false, name = "im_login")
        public String imLogin;

        public final String getImLogin() {
            return this.imLogin;
        }

        public final void setImLogin(String imLogin) {
            this.imLogin = imLogin;
        }
    }
}
