/*
 * Maps the reply to deleting a missed call stored on the server. Simple XML collects the command
 * elements, and the commit hook copies the first one, or null if there are none, into command.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
internal class RtuDeleteServerMissedCallsResultApiEntity(
    override var command: Command? = null,

    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuDeleteServerMissedCallsResultApiEntity.Command>() {

    @Commit
    private fun fixApi() {
        // Переносим первую команду из списка в поле command
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {
        /**
         * guid is optional and stays null if the item omits it. result, which is also read from
         * inside item, is required.
         */
        @field:Element(required = false)
        @field:Path("item")
        var guid: String? = null   // GUID пропущенного вызова

        @field:Element
        @field:Path("item")
        var result: Boolean = false   // Результат выполнения запроса
    }
}
