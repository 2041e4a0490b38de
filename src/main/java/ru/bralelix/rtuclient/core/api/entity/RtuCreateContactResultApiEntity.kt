/*
 * Describes the result of creating a contact. The commit hook keeps the first inline command,
 * which holds a required result flag and an optional guid read directly under command.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
class RtuCreateContactResultApiEntity(
    private var command: Command? = null,
    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuCreateContactResultApiEntity.Command>() {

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
        @field:Element
        var result: Boolean = false

        /**
         * Stays null when no guid element is sent, regardless of the value of result.
         */
        @field:Element(required = false)
        var guid: String? = null
    }
}
