/*
 * Parses a user info response the same way: Simple XML fills the temporary inline command list,
 * then the commit hook keeps only its first entry as command, or null when none appear. Each
 * command holds one required User with an id, a served-user value and a list of services, each
 * naming a command and an optional number.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
class RtuUserInfoApiEntity(
    override var command: Command? = null,
    @field:ElementList(inline = true, name = "command", required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuUserInfoApiEntity.Command>() {
    // The inline list is read first; its first entry becomes the command
    @Commit
    private fun fixApi() {
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {

        @field:Element(name = "User")
        lateinit var user: User

        @Root(strict = false)
        class User {

            @field:Element
            lateinit var id: String

            @field:Element(name = "p_served_user")
            lateinit var pServedUser: String

            /**
             * This list is not inline, so the Service entries arrive inside a single wrapping
             * element named after the field, services.
             */
            @field:ElementList
            lateinit var services: List<Service>

            @Root(strict = false)
            class Service {

                @field:Element
                lateinit var command: String

                @field:Element(required = false)
                var number: String? = null
            }
        }
    }
}
