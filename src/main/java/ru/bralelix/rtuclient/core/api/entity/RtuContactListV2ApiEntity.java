/*
 * Maps the XML reply holding the contact book: one command with a last_time value and group
 * elements. Each group identifies itself through attributes and holds contact elements whose
 * details are also attributes. After parsing, fixApi moves the first command from tempCommand into
 * command for getCommand. Groups and contacts are optional, while last_time and every listed
 * attribute are required.
 */
package ru.bralelix.rtuclient.core.api.entity;

import androidx.annotation.Keep;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Keep
@Root(name = "Root")
public final class RtuContactListV2ApiEntity extends RtuBaseApiEntity<RtuContactListV2ApiEntity.Command> {

    /**
     * Элементы command разбираются списком; в command попадает первый из них.
     */
    @ElementList(name = "command", inline = true, required = false)
    private List<Command> tempCommand;

    /**
     * Not bound to XML; filled by a constructor, setCommand or fixApi.
     */
    private Command command;

    public RtuContactListV2ApiEntity() {
        this(null, null);
    }

    public RtuContactListV2ApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    /**
     * Commit hook: a null or empty tempCommand gives a null command, otherwise command is its
     * element 0.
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
         * Optional inline list: with no group elements this stays null rather than becoming an
         * empty list.
         */
        @ElementList(inline = true, entry = "group", required = false)
        private List<Group> groupsList;

        /**
         * Required element read as a long; the -1 start value remains only on instances built in
         * code.
         */
        @Element(name = "last_time")
        private long lastTime = -1;

        public final List<Group> getGroupsList() {
            return groupsList;
        }

        public final void setGroupsList(final List<Group> groupsList) {
            this.groupsList = groupsList;
        }

        public final long getLastTime() {
            return lastTime;
        }

        public final void setLastTime(final long lastTime) {
            this.lastTime = lastTime;
        }

        @Root(strict = false)
        @Keep
        public static final class Group {

            /**
             * Contacts appear directly inside group; a group with none leaves this null.
             */
            @ElementList(inline = true, entry = "contact", required = false)
            private List<Contact> contactsList;

            /**
             * guid, name and type are required attributes of the group element.
             */
            @Attribute
            public String guid;

            @Attribute
            public String name;

            @Attribute
            public String type;

            public final List<Contact> getContactsList() {
                return contactsList;
            }

            public final void setContactsList(final List<Contact> contactsList) {
                this.contactsList = contactsList;
            }

            public final String getGuid() {
                return guid;
            }

            public final void setGuid(final String guid) {
                this.guid = guid;
            }

            public final String getName() {
                return name;
            }

            public final void setName(final String name) {
                this.name = name;
            }

            public final String getType() {
                return type;
            }

            public final void setType(final String type) {
                this.type = type;
            }

            /**
             * All five values are attributes of a contact element and all are required, so a
             * contact missing email or any other one fails the parse.
             */
            @Root(strict = false)
            @Keep
            public static final class Contact {

                @Attribute
                public String email;

                @Attribute
                public String guid;

                @Attribute
                public String name;

                @Attribute
                public String number;

                /**
                 * rc_change_time is parsed as a long; -1 stays only on instances built in code.
                 */
                @Attribute(name = "rc_change_time")
                private long rcChangeTime = -1;

                public final String getEmail() {
                    return email;
                }

                public final void setEmail(final String email) {
                    this.email = email;
                }

                public final String getGuid() {
                    return guid;
                }

                public final void setGuid(final String guid) {
                    this.guid = guid;
                }

                public final String getName() {
                    return name;
                }

                public final void setName(final String name) {
                    this.name = name;
                }

                public final String getNumber() {
                    return number;
                }

                public final void setNumber(final String number) {
                    this.number = number;
                }

                public final long getRcChangeTime() {
                    return rcChangeTime;
                }

                public final void setRcChangeTime(final long rcChangeTime) {
                    this.rcChangeTime = rcChangeTime;
                }
            }
        }
    }
}
