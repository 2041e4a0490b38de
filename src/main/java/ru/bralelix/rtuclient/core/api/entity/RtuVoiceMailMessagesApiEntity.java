/*
 * Reads an XML voicemail reply whose root is Root into one Command holding a list of voicemail
 * entries. The parser fills the inline command list, and the commit hook keeps only its first
 * element as the command that getCommand returns. Each VoiceMail carries sender, date, duration,
 * folder and guid, and all of them are required elements.
 */
package ru.bralelix.rtuclient.core.api.entity;

import androidx.annotation.Keep;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name = "Root")
@Keep
public final class RtuVoiceMailMessagesApiEntity extends RtuBaseApiEntity<RtuVoiceMailMessagesApiEntity.Command>{

    private Command command;

    public RtuVoiceMailMessagesApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    public RtuVoiceMailMessagesApiEntity() {
        this(null,null);
    }

    @Override
    public Command getCommand() {
        return command;
    }

    @Override
    public void setCommand(Command c) {
        command = c;
    }

    /**
     * Runs once parsing is done. Command elements past the first are dropped, and a reply with
     * none gives a null command.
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

        /**
         * VoiceMail elements appear directly inside command with no wrapper. If there are none,
         * the list stays null rather than empty.
         */
        @ElementList(inline = true, entry = "VoiceMail", required = false)
        private List<VoiceMail> voiceMailsList;

        public final List<VoiceMail> getVoiceMailsList() {
            return voiceMailsList;
        }

        public final void setVoiceMailsList(@Nullable List<VoiceMail> list) {
            voiceMailsList = list;
        }

        @Root(strict = false)
        @Keep
        public static final class VoiceMail {

            @Element
            public String sender;

            /**
             * The date is kept as the raw text from the XML, and no conversion to a date type
             * happens here.
             */
            @Element
            public String date;

            /**
             * This element is required like the others, so a parsed message always takes its
             * duration from the XML. The -1 value survives only on objects created in code.
             */
            @Element
            private int duration = -1;

            @Element
            public String folder;

            @Element
            public String guid;

            public final String getSender() {
                return sender;
            }

            public final void setSender(@NotNull String s) {
                sender = s;
            }

            public final String getDate() {
                return date;
            }

            public final void setDate(@NotNull String d) {
                date = d;
            }

            public final int getDuration() {
                return duration;
            }

            public final void setDuration(int d) {
                duration = d;
            }

            public final String getFolder() {
                return folder;
            }

            public final void setFolder(@NotNull String f) {
                folder = f;
            }

            public final String getGuid() {
                return guid;
            }

            public final void setGuid(@NotNull String g) {
                guid = g;
            }
        }
    }
}
