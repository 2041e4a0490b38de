/*
 * Maps an XML reply whose Root element holds command elements to one set of system details. After
 * parsing, the @Commit hook fixApi keeps the first command as command. Command gathers repeated
 * VersionInfo entries, two optional server addresses, a required IMServer value and repeated
 * ActiveSIPListenersInfo strings. Each VersionInfo pairs a component name with a version string.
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
public final class RtuSystemInfoApiEntity extends RtuBaseApiEntity<RtuSystemInfoApiEntity.Command> {
    /**
     * Staging list filled by the parser. Only its first entry is promoted to command.
     */
    @ElementList(inline = true, required = false, name = "command")
    private List<Command> tempCommand;
    /**
     * Unannotated. It is set by fixApi, a constructor or setCommand.
     */
    private Command command;

    public RtuSystemInfoApiEntity() {
        this(null, null);
    }

    public RtuSystemInfoApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    @Commit
    private void fixApi() {
        // Called after parsing. A null or empty list yields a null command, and any further
        // commands are discarded.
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
         * Inline list of VersionInfo elements placed directly inside command. It is marked
         * required, unlike the optional address fields below.
         */
        @ElementList(inline = true, entry = "VersionInfo")
        public List<VersionInfo> versionsInfoList;

        /**
         * Read from AwakeServerAddress. It is optional and stays null when absent.
         */
        @Element(name = "AwakeServerAddress", required = false)
        private String awakeServerAddress;

        /**
         * Read from the SelectorServer element. The field name differs from the XML name, so
         * renaming either side breaks the mapping.
         */
        @Element(name = "SelectorServer", required = false)
        private String selectorServerAddress;

        /**
         * Required element named IMServer. A reply without it fails to parse.
         */
        @Element(name = "IMServer")
        public String iMServer;

        /**
         * Inline list of plain strings: each <ActiveSIPListenersInfo>text</ActiveSIPListenersInfo>
         * child of command adds its text as one entry. Two such elements give a two-item list.
         */
        @ElementList(inline = true, entry = "ActiveSIPListenersInfo")
        public List<String> activeSIPListenersInfo;

        public final List<VersionInfo> getVersionsInfoList() {
            return versionsInfoList;
        }

        public final String getAwakeServerAddress() {
            return awakeServerAddress;
        }

        public final String getSelectorServerAddress() {
            return selectorServerAddress;
        }

        public final String getIMServer() {
            return iMServer;
        }

        public final List<String> getActiveSIPListenersInfo() {
            return activeSIPListenersInfo;
        }

        public final void setVersionsInfoList(List<VersionInfo> versionsInfoList) {
            this.versionsInfoList = versionsInfoList;
        }

        public final void setAwakeServerAddress(String awakeServerAddress) {
            this.awakeServerAddress = awakeServerAddress;
        }

        public final void setSelectorServerAddress(String selectorServerAddress) {
            this.selectorServerAddress = selectorServerAddress;
        }

        public final void setIMServer(String iMServer) {
            this.iMServer = iMServer;
        }

        public final void setActiveSIPListenersInfo(List<String> activeSIPListenersInfo) {
            this.activeSIPListenersInfo = activeSIPListenersInfo;
        }

        @Root(strict = false)
        @Keep
        public static final class VersionInfo {
            /**
             * Both component and version are required, so a VersionInfo lacking either fails to
             * parse.
             */
            @Element
            public String component;

            @Element
            public String version;

            public final String getComponent() {
                return component;
            }

            public final String getVersion() {
                return version;
            }

            public final void setComponent(String component) {
                this.component = component;
            }

            public final void setVersion(String version) {
                this.version = version;
            }
        }
    }
}
