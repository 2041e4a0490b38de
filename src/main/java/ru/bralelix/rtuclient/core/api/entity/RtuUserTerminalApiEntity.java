/*
 * Reads an XML reply whose root is Root and reduces it to a single Command holding terminal data,
 * using the Simple XML framework. The parser fills the inline list of command elements. Once
 * parsing ends, the commit hook copies the first of them into the command field that the base
 * class exposes, so callers read getCommand and not the list. Command wraps an optional Terminals
 * block, which carries a required count and an optional inline list of terminal entries. Each
 * entry has credentials, client type, description, id, kind, an optional device token and audio
 * and video codec lists.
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

/**
 * Keep stops code shrinking from removing or renaming the class, since the XML framework reaches
 * its fields and commit method by reflection.
 */
@Root(name = "Root")
@Keep
public final class RtuUserTerminalApiEntity extends RtuBaseApiEntity<RtuUserTerminalApiEntity.Command> {

    /**
     * Starts null and stays null after parsing when the reply has no command element, because
     * fixApi then finds an absent or empty list.
     */
    private Command command = null;
    @Override
    public Command getCommand() {
        return command;
    }

    @Override
    public void setCommand(Command c) {
        command = c;
    }

    /**
     * Simple calls this after the whole document is read, so tempCommand is already filled. With
     * two command elements only the first is kept. With none, the null check or firstOrNull on an
     * empty list yields null.
     */
    @Commit
    private void fixApi() {
        setCommand((tempCommand != null) ? CollectionsKt.firstOrNull(tempCommand) : null);
    }

    /**
     * Inline means command elements sit directly under Root with no wrapper element. Because
     * required is false, a reply without any of them still parses and leaves this list null.
     */
    @ElementList(inline = true, name = "command", required = false)
    private List<Command> tempCommand;

    /**
     * The no-argument constructor delegates here with nulls for both values.
     */
    public RtuUserTerminalApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    public RtuUserTerminalApiEntity() {
        this(null,null);
    }

    /**
     * Non-strict parsing ignores child elements that have no matching field instead of failing.
     */
    @Root(strict = false)
    @Keep
    public static final class Command {

        @Element(required = false)
        private Terminals terminals;

        public final Terminals getTerminals() {
            return terminals;
        }

        public final void setTerminals(@Nullable Terminals terminals) {
            this.terminals = terminals;
        }

        @Root(strict = false)
        @Keep
        public static final class Terminals {

            /**
             * Required by the mapping, so a reply that lacks it fails to parse and the -1 default
             * remains only on instances built in code.
             */
            @Element(name = "available_terminals_count")
            private int availableTerminalsCount = -1;

            /**
             * Terminal elements sit directly inside terminals. If none are present, the list stays
             * null rather than becoming empty.
             */
            @ElementList(inline = true, entry = "terminal", required = false)
            private List<Terminal> terminalsList;


            public final int getAvailableTerminalsCount() {
                return availableTerminalsCount;
            }

            public final void setAvailableTerminalsCount(int c) {
                availableTerminalsCount = c;
            }

            public final List<Terminal> getTerminalsList() {
                return terminalsList;
            }

            public final void setTerminalsList(@Nullable List<Terminal> list) {
                terminalsList = list;
            }
        }

        @Root(strict = false)
        @Keep
        public static final class Terminal {

            /**
             * Every element in Terminal except device_token is required, so a terminal entry
             * missing any of them fails the parse.
             */
            @Element
            public String login;

            @Element
            public String password;

            @Element(name = "rtu_client_type")
            public String rtuClientType;

            @Element(name = "terminal_description")
            public String terminalDescription;

            @Element(name = "terminal_id")
            public String terminalId;

            @Element
            public Codecs codecs;

            public final String getLogin() {
                return login;
            }

            public final void setLogin(@NotNull String l) {
                login = l;
            }

            public final String getPassword() {
                return password;
            }

            public final void setPassword(@NotNull String p) {
                password = p;
            }

            public final String getRtuClientType() {
                return rtuClientType;
            }

            public final void setRtuClientType(@NotNull String r) {
                rtuClientType = r;
            }

            public final String getTerminalDescription() {
                return terminalDescription;
            }

            public final void setTerminalDescription(@NotNull String t) {
                terminalDescription = t;
            }

            public final String getTerminalId() {
                return terminalId;
            }

            public final void setTerminalId(@NotNull String t) {
                terminalId = t;
            }

            public final Codecs getCodecs() {
                return codecs;
            }

            public final void setCodecs(@NotNull Codecs c) {
                codecs = c;
            }

            @Element(name = "terminal_kind")
            private String terminalKind;

            public final String getTerminalKind() {
                return terminalKind;
            }

            public final void setTerminalKind(@Nullable String tk) {
                terminalKind = tk;
            }

            /**
             * Optional, so it is null when the terminal entry has no device_token element.
             */
            @Element(name = "device_token", required = false)
            private String deviceToken;

            public final String getDeviceToken() {
                return deviceToken;
            }

            public final void setDeviceToken(@Nullable String t) {
                deviceToken = t;
            }

            @Root(strict = false)
            @Keep
            public static final class Codecs {

                /**
                 * Not inline: the parser expects an audio wrapper element whose codec children
                 * become this list, and likewise a video wrapper below. Both wrappers are
                 * required.
                 */
                @ElementList(entry = "codec")
                public List<String> audio;

                @ElementList(entry = "codec")
                public List<String> video;

                public final List<String> getAudio() {
                    return audio;
                }

                public final void setAudio(@NotNull List<String> a) {
                    audio = a;
                }

                public final List<String> getVideo() {
                    return video;
                }

                public final void setVideo(@NotNull List<String> v) {
                    video = v;
                }
            }
        }
    }
}
