/*
 * Wraps a vCard response: Simple XML collects inline command elements, the commit hook keeps the
 * first as command, and that command exposes the optional vcard element as a raw string, null when
 * absent.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
class RtuVcardApiEntity(
    override var command: Command? = null,
    @field:ElementList(inline = true, name = "command", required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuVcardApiEntity.Command>() {
    // The inline list is read first; its first entry becomes the command
    @Commit
    private fun fixApi() {
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {

        @field:Element(name = "vcard", required = false)
        var vCard: String? = null
    }
}
