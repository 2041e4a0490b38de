/*
 * Reads an XML reply whose root is Root into one Command carrying an optional vCard string. The
 * parser collects inline command elements into tempCommand, and the commit hook promotes the first
 * one to the command field that getCommand returns.
 */
package ru.bralelix.rtuclient.core.api.entity;

import androidx.annotation.Keep;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.Nullable;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name = "Root")
@Keep
public final class RtuVcardApiEntity extends RtuBaseApiEntity<RtuVcardApiEntity.Command>{

    private Command command;

    public RtuVcardApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    public RtuVcardApiEntity() {
        this(null,null);
    }

    @Override
    public Command getCommand() {
        return command;
    }

    @Override
    public void setCommand(Command c) {
        this.command = c;
    }

    /**
     * Runs after parsing. A missing or empty command list leaves command null, and any command
     * elements after the first are dropped.
     */
    @Commit
    private void fixApi() {
        setCommand((tempCommand!=null) ? CollectionsKt.firstOrNull(tempCommand) : null);
    }

    @ElementList(inline = true, name = "command", required = false)
    private List<Command> tempCommand;

    @Root(strict = false)
    @Keep
    public static final class Command {

        @Element(name = "vcard", required = false)
        private String vCard;

        @Nullable
        public final String getVCard() {
            return vCard;
        }

        public final void setVCard(@Nullable String v) {
            vCard = v;
        }
    }
}
