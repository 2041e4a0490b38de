/*
 * Maps the reply to deleting a terminal. After parsing, fixApi copies the first command element
 * into command, and command stays null when the reply has no command element.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
internal class RtuDeleteTerminalResultApiEntity(
    override var command: Command? = null,

    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuDeleteTerminalResultApiEntity.Command>() {

    @Commit
    private fun fixApi() {
        // Переносим первую команду из списка в поле command
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {
        /**
         * Only code and reason may be absent, and then they stay null. Without a result element
         * the reply fails to parse, so a parsed Command always carries the flag.
         */
        @field:Element(required = false)
        var code: Int? = null   // Код ошибки

        @field:Element(required = false)
        var reason: String? = null   // Описание ошибки

        @field:Element
        var result: Boolean = false   // Результат выполнения запроса
    }
}
