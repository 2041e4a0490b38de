/*
 * Maps the reply to editing call-forwarding settings. The inline command list is filled during
 * parsing, and the commit hook then keeps its first entry as command.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
internal class RtuEditCallForwardingSettingsResultApiEntity(
    override var command: Command? = null,

    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuEditCallForwardingSettingsResultApiEntity.Command>() {

    @Commit
    private fun fixApi() {
        // Переносим первую команду из списка в поле command
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {
        /**
         * The flag sits one level down, inside an item element of command. It is required, so the
         * reply fails to parse if it is missing.
         */
        @field:Element
        @field:Path("item")
        var result: Boolean = false   // Результат выполнения запроса
    }
}
