/*
 * Maps the XML reply to a terminal-creation request. Simple XML fills tempCommand from the command
 * elements that sit directly under Root, and the commit hook keeps only the first of them in
 * command.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
internal class RtuCreateTerminalResultApiEntity(
    override var command: Command? = null,

    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuCreateTerminalResultApiEntity.Command>() {

    /**
     * Runs once deserialization is complete. If the reply has two command elements, only the first
     * is kept; if it has none, command stays null.
     */
    @Commit
    private fun fixApi() {
        // Переносим первую команду из списка в поле command
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {
        @field:Element(required = false)
        var code: Int? = null

        /**
         * login, password, terminal_id and result have no required=false, so a reply that lacks
         * any of them fails to parse instead of leaving a lateinit field unset.
         */
        @field:Element
        lateinit var login: String   // Логин терминала

        @field:Element
        lateinit var password: String   // Пароль терминала

        @field:Element(required = false)
        var reason: String? = null   // Причина ошибки

        @field:Element
        var result: Boolean = false  // Результат выполнения запроса

        @field:Element(name = "terminal_id")
        lateinit var terminalId: String   // ID терминала
    }
}
