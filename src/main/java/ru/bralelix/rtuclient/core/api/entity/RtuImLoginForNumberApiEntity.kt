package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
internal class RtuImLoginForNumberApiEntity(
    override var command: Command? = null,

    @field:ElementList(name = "command", inline = true, required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuImLoginForNumberApiEntity.Command>() {

    @Commit
    private fun fixApi() {
        // When errors is set, command is left as constructed, which is null by default.
        if (errors != null) return

        // Переносим первую команду из списка в поле command
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {
        /**
         * This element is optional. When it is absent, imLogin stays an empty string.
         */
        @field:Element(name = "im_login", required = false)
        var imLogin: String = "" // IM-логин для номера
    }
}
