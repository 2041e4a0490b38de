/*
 * Copies each voice mail entry, field for field, into an RtuVoicemailMessageInfo in input order. A
 * null command or list gives an empty list instead of an error.
 */
package ru.bralelix.rtuclient.core.api.mapper

import ru.bralelix.rtuclient.core.api.entity.RtuVoiceMailMessagesApiEntity
import ru.bralelix.rtuclient.model.RtuVoicemailMessageInfo

class RtuVoiceMailMessageMapper {

    fun map(entity: RtuVoiceMailMessagesApiEntity): List<RtuVoicemailMessageInfo> {
        val list = ArrayList<RtuVoicemailMessageInfo>()
        entity.command?.voiceMailsList?.forEach { voiceMail ->
            list += RtuVoicemailMessageInfo(
                voiceMail.guid,
                voiceMail.folder,
                voiceMail.sender,
                voiceMail.duration,
                voiceMail.date
            )
        }
        return list
    }
}
