/*
 * Describes the result of creating a group. The commit hook keeps the first inline command, which
 * has an optional guid and a required result read directly under command.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
class RtuCreateGroupResultApiEntity(
    private var command: Command? = null,
    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuCreateGroupResultApiEntity.Command>() {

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
        @field:Element(required = false)
        var guid: String? = null

        /**
         * Declared nullable unlike the other result flags, but the element is required, so a
         * successful read always sets it; false is only the initial value.
         */
        @field:Element
        var result: Boolean? = false
    }
}
