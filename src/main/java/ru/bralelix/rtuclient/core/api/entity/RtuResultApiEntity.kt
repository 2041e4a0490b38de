/*
 * Maps a reply that reports only success or failure. The command elements sit inline under Root,
 * and after deserialization fixApi keeps the first one as command, or null if there are none.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
internal class RtuResultApiEntity(
    override var command: Command? = null,

    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuResultApiEntity.Command>() {

    @Commit
    private fun fixApi() {
        // Переносим первую команду из списка в поле command
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {
        /**
         * Read directly from command without an item wrapper. It is required, so a command without
         * result fails to parse.
         */
        @field:Element
        var result: Boolean = false     // Результат выполнения запроса
    }
}
