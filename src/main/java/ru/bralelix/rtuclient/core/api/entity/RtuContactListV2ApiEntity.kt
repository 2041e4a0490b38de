/*
 * Describes the contact list response. The commit hook keeps the first inline command, which
 * carries last_time and optional inline groups, each holding optional inline contacts. Group and
 * contact values are read from XML attributes rather than child elements, and each declared
 * attribute is required.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
class RtuContactListV2ApiEntity(
    private var command: Command? = null,
    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuContactListV2ApiEntity.Command>() {

    override fun getCommand(): Command? {
        return command
    }

    override fun setCommand(command: Command?) {
        this.command = command
    }

    // Commands arrive as an inline list; only the first one is kept.
    @Commit
    private fun fixApi() {
        setCommand(tempCommand?.firstOrNull())
    }

    @Root(strict = false)
    class Command {
        /**
         * The element is required, so the -1 initial value is replaced on every successful read.
         */
        @field:Element(name = "last_time")
        var lastTime: Long = -1

        /**
         * Stays null, not empty, when the command has no group elements.
         */
        @field:ElementList(entry = "group", inline = true, required = false)
        var groupsList: List<Group>? = null

        @Root(strict = false)
        class Group {
            @field:Attribute
            lateinit var guid: String

            @field:Attribute
            lateinit var name: String

            @field:Attribute
            lateinit var type: String

            /**
             * Stays null when a group has no contact elements.
             */
            @field:ElementList(entry = "contact", inline = true, required = false)
            var contactsList: List<Contact>? = null

            @Root(strict = false)
            class Contact {
                @field:Attribute
                lateinit var guid: String

                @field:Attribute
                lateinit var name: String

                @field:Attribute
                lateinit var number: String

                @field:Attribute
                lateinit var email: String

                /**
                 * Parsed as a Long from the rc_change_time attribute, so a non-numeric value fails
                 * the read.
                 */
                @field:Attribute(name = "rc_change_time")
                var rcChangeTime: Long = -1
            }
        }
    }
}
