/*
 * Maps an XML reply whose Root element holds command elements to user details. The parser fills
 * tempCommand, and the @Commit hook fixApi keeps the first command as command. That Command
 * requires a User element, which holds an id, a p_served_user value and a wrapped list of Service
 * entries. Each Service has a required command text and an optional number.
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
public final class RtuUserInfoApiEntity extends RtuBaseApiEntity<RtuUserInfoApiEntity.Command> {
    /**
     * Parsed command elements kept only until fixApi picks the first one.
     */
    @ElementList(inline = true, required = false, name = "command")
    private List<Command> tempCommand;
    /**
     * Not read from XML. It is assigned by fixApi, a constructor or setCommand.
     */
    private Command command;

    public RtuUserInfoApiEntity() {
        this(null, null);
    }

    public RtuUserInfoApiEntity(Command command, List<Command> tempCommand) {
        this.command = command;
        this.tempCommand = tempCommand;
    }

    @Commit
    private void fixApi() {
        // Runs after parsing. A missing or empty list leaves command null, and commands after the
        // first are ignored.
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
         * Required User element. A command without it fails to parse.
         */
        @Element(name = "User")
        public User user;

        public final void setUser(User user) {
            this.user = user;
        }

        public final User getUser() {
            return this.user;
        }

        @Root(strict = false)
        @Keep
        public static final class User {
            @Element
            public String id;

            /**
             * Not inline, so entries are read from inside a wrapping services element under User
             * rather than directly from User. The list is required by default.
             */
            @ElementList
            public List<Service> services;

            /**
             * Read from the p_served_user element. The field name does not match the XML name, so
             * both must be kept in step.
             */
            @Element(name = "p_served_user")
            public String pServedUser;

            public final String getId() {
                return id;
            }

            public final String getPServedUser() {
                return this.pServedUser;
            }

            public final List<Service> getServices() {
                return services;
            }

            public final void setId(String id) {
                this.id = id;
            }

            public final void setPServedUser(String pServedUser) {
                this.pServedUser = pServedUser;
            }

            public final void setServices(List<Service> services) {
                this.services = services;
            }

            @Root(strict = false)
            @Keep
            public static final class Service {
                /**
                 * Required text of this service's command element. It is unrelated to the outer
                 * command field of the reply entity.
                 */
                @Element
                public String command;

                /**
                 * Optional, and stays null when a service carries no number element.
                 */
                @Element(required = false)
                private String number;

                public final String getCommand() {
                    return command;
                }

                public final String getNumber() {
                    return number;
                }

                public final void setCommand(String command) {
                    this.command = command;
                }

                public final void setNumber(String number) {
                    this.number = number;
                }
            }
        }
    }
}
