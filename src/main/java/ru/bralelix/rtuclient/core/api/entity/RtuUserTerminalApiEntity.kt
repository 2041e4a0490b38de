/*
 * Maps a terminal listing response: the commit hook moves the first parsed command into command,
 * and that command may hold a Terminals block with an available count and zero or more terminal
 * entries. Each Terminal carries login credentials, client type, description, id, optional device
 * token and kind, plus separate audio and video codec lists.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
class RtuUserTerminalApiEntity(
    override var command: Command? = null,
    @field:ElementList(inline = true, name = "command", required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuUserTerminalApiEntity.Command>() {
    // The inline list is read first; its first entry becomes the command
    @Commit
    private fun fixApi() {
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {

        @field:Element(required = false)
        var terminals: Terminals? = null

        @Root(strict = false)
        class Terminals {

            /**
             * Optional and inline, so a Terminals block with no terminal elements leaves this null
             * rather than an empty list.
             */
            @field:ElementList(entry = "terminal", inline = true, required = false)
            var terminalsList: List<Terminal>? = null

            /**
             * The -1 initial value is replaced when parsing succeeds; the element is required, so
             * a response without it is not accepted.
             */
            @field:Element(name = "available_terminals_count")
            var availableTerminalsCount: Int = -1
        }

        @Root(strict = false)
        class Terminal {

            @field:Element
            lateinit var codecs: Codecs

            @field:Element(name = "device_token", required = false)
            var deviceToken: String? = null

            @field:Element
            lateinit var login: String

            @field:Element
            lateinit var password: String

            @field:Element(name = "rtu_client_type")
            lateinit var rtuClientType: String

            @field:Element(name = "terminal_description")
            lateinit var terminalDescription: String

            @field:Element(name = "terminal_id")
            lateinit var terminalId: String

            /**
             * Declared nullable, yet the annotation still marks the element as required.
             */
            @field:Element(name = "terminal_kind")
            var terminalKind: String? = null

            @Root(strict = false)
            class Codecs {

                /**
                 * Both lists use codec as the entry name but are not inline, so each is read from
                 * its own wrapping element named after its field, audio or video.
                 */
                @field:ElementList(entry = "codec")
                lateinit var audio: List<String>

                @field:ElementList(entry = "codec")
                lateinit var video: List<String>
            }
        }
    }
}
