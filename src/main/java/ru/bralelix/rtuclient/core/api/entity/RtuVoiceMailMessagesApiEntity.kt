/*
 * Maps a voicemail listing: the commit hook promotes the first parsed command, whose inline
 * VoiceMail siblings fill voiceMailsList, which stays null when none appear. Each VoiceMail holds
 * date, folder, guid and sender as unparsed strings, plus an integer duration.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Commit

@Root(name = "Root")
class RtuVoiceMailMessagesApiEntity(
    override var command: Command? = null,
    @field:ElementList(inline = true, name = "command", required = false)
    private var tempCommand: List<Command>? = null
) : RtuBaseApiEntity<RtuVoiceMailMessagesApiEntity.Command>() {
    // The inline list is read first; its first entry becomes the command
    @Commit
    private fun fixApi() {
        command = tempCommand?.firstOrNull()
    }

    @Root(strict = false)
    class Command {

        @field:ElementList(entry = "VoiceMail", inline = true, required = false)
        var voiceMailsList: List<VoiceMail>? = null

        @Root(strict = false)
        class VoiceMail {

            @field:Element
            lateinit var date: String

            @field:Element
            lateinit var folder: String

            @field:Element
            lateinit var guid: String

            @field:Element
            lateinit var sender: String

            /**
             * Required element, so the -1 starting value is overwritten whenever parsing succeeds.
             */
            @field:Element
            var duration: Int = -1
        }
    }
}
