/*
 * Maps an XML token response with Simple XML. The reader fills tempCommand from inline command
 * elements and an optional Errors list, then the commit hook moves the first entry into command,
 * which getCommand returns.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
class RtuAuthTokenApiEntity(
    private var command: Command? = null,
    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuAuthTokenApiEntity.Command>() {

    override fun getCommand(): Command? {
        return command
    }

    override fun setCommand(command: Command?) {
        this.command = command
    }

    // Commands arrive as an inline list; only the first one is kept.
    @Commit
    private fun fixApi() {
        // An absent or empty command list leaves command null, so callers must check getCommand
        // before reading either token.
        setCommand(tempCommand?.firstOrNull())
    }

    @Root(strict = false)
    class Command {
        /**
         * Both token elements are required, so a command lacking either one fails the read.
         */
        @field:Element(name = "access_token")
        lateinit var accessToken: String

        @field:Element(name = "refresh_token")
        lateinit var refreshToken: String
    }
}
