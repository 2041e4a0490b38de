/*
 * Describes the call forwarding response. After Simple XML reads the inline command elements, the
 * commit hook keeps the first one, whose inline AdditionalForwarding entries each describe a rule
 * with an optional weekly Schedule. The non-strict nested roots ignore unknown elements, while
 * each element not marked optional must be present or the read fails.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
class RtuCallForwardingApiEntity(
    private var command: Command? = null,
    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuCallForwardingApiEntity.Command>() {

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
         * Entries sit directly inside command with no wrapping element around them.
         */
        @field:ElementList(entry = "AdditionalForwarding", inline = true)
        lateinit var forwardingList: List<AdditionalForwarding>

        @Root(strict = false)
        class AdditionalForwarding {
            @field:Element
            var enabled: Boolean = false

            @field:Element
            lateinit var forward: String

            @field:Element
            lateinit var guid: String

            // Null when the rule has no schedule element; when one is present, each of its day and
            // time elements is required too.
            @field:Element(required = false)
            var schedule: Schedule? = null

            @field:Element
            lateinit var service: String

            @field:Element
            lateinit var source: String

            @field:Element
            lateinit var state: String

            // Stays null when timeout is absent, so a missing timeout stays distinct from zero.
            @field:Element(required = false)
            var timeout: Int? = null

            // -1 is only the Kotlin initial value; the element is required, so every successful
            // read replaces it.
            @field:Element
            var priority: Int = -1

            // Read from is_default as an integer, not a Boolean; the field is private, so the
            // accessor pair below is the only way to reach it.
            @field:Element(name = "is_default")
            private var isDefault: Int = -1

            fun isDefault(): Int {
                return isDefault
            }

            fun setDefault(isDefault: Int) {
                this.isDefault = isDefault
            }

            @Root(strict = false)
            class Schedule {
                /**
                 * Day values and the time_from and time_to window are kept as raw strings; no
                 * parsing or validation happens here.
                 */
                @field:Element(name = "days_enabled")
                var daysEnabled: Boolean = false

                @field:Element
                lateinit var friday: String

                @field:Element
                lateinit var monday: String

                @field:Element
                lateinit var saturday: String

                @field:Element
                lateinit var sunday: String

                @field:Element
                lateinit var thursday: String

                @field:Element(name = "time_enabled")
                var timeEnabled: Boolean = false

                @field:Element(name = "time_from")
                lateinit var timeFrom: String

                @field:Element(name = "time_to")
                lateinit var timeTo: String

                @field:Element
                lateinit var tuesday: String

                @field:Element
                lateinit var wednesday: String
            }
        }
    }
}
