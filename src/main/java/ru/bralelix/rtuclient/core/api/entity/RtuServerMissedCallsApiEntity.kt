/*
 * Maps the server's list of missed calls. Simple XML collects the command elements, and fixApi
 * keeps the first one as command. Inside it, the MissedCall elements sit inline with no wrapper
 * and form missedCalls.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
internal class RtuServerMissedCallsApiEntity(
    override var command: Command? = null,

    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuServerMissedCallsApiEntity.Command>() {

    @Commit
    private fun fixApi() {
        // Переносим первую команду из списка в поле command
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {
        /**
         * Stays null when a command has no MissedCall children. An empty list should not be
         * assumed.
         */
        @field:ElementList(entry = "MissedCall", inline = true, required = false)
        var missedCalls: MutableList<MissedCall>? = null

        @Root(strict = false)
        class MissedCall {
            /**
             * All four fields are required, so a single incomplete MissedCall makes the whole
             * reply fail to parse. date is kept as raw text and is not parsed here.
             */
            @field:Element(name = "call_id")
            lateinit var callId: String     // Уникальный идентификатор вызова
            @field:Element
            lateinit var number: String     // Номер вызова
            @field:Element
            lateinit var date: String       // Дата и время вызова
            @field:Element
            lateinit var guid: String       // Гуид вызова
        }
    }
}
