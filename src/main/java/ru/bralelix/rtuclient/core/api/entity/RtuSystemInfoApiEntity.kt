/*
 * Maps an XML document whose root is named Root and holds inline command elements into a system
 * info model; Simple XML fills tempCommand, then the commit hook copies its first entry into the
 * inherited command property. Any further command elements are dropped, and a missing or empty
 * list leaves command null because firstOrNull returns null. Each command carries the IM server,
 * optional awake and selector server addresses, component version entries and SIP listener
 * strings.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
class RtuSystemInfoApiEntity(
    override var command: Command? = null,
    @field:ElementList(inline = true, name = "command", required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuSystemInfoApiEntity.Command>() {

    // The inline list is read first; its first entry becomes the command
    @Commit
    private fun fixApi() {
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {

        @field:Element(name = "IMServer")
        lateinit var iMServer: String

        @field:Element(name = "AwakeServerAddress", required = false)
        var awakeServerAddress: String? = null

        @field:Element(name = "SelectorServer", required = false)
        var selectorServerAddress: String? = null

        /**
         * Being inline, each VersionInfo element sits directly inside the command element, with no
         * wrapping list element around the entries.
         */
        @field:ElementList(entry = "VersionInfo", inline = true)
        lateinit var versionsInfoList: List<VersionInfo>

        @field:ElementList(entry = "ActiveSIPListenersInfo", inline = true)
        lateinit var activeSIPListenersInfo: List<String>

        @Root(strict = false)
        class VersionInfo {

            @field:Element
            lateinit var component: String

            @field:Element
            lateinit var version: String
        }
    }
}
