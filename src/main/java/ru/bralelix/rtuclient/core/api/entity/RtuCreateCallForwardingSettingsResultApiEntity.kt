/*
 * Describes the result of creating a call forwarding setting. The commit hook keeps the first
 * inline command, whose result and guid are read from an item child rather than directly under
 * command.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
class RtuCreateCallForwardingSettingsResultApiEntity(
    private var command: Command? = null,
    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuCreateCallForwardingSettingsResultApiEntity.Command>() {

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
         * Optional, so it stays null when item carries no guid, while the result element beside it
         * is required.
         */
        @field:Element(required = false)
        @field:Path("item")
        var guid: String? = null

        @field:Element
        @field:Path("item")
        var result: Boolean = false
    }
}
