/*
 * Converts a voice-mail-messages API entity into a list of VoiceMail objects, one per entry,
 * copying guid, folder, sender, duration and date. A missing command or a missing list gives an
 * empty list instead of an error.
 */
package app.rtu.mapper;

import java.util.ArrayList;
import java.util.List;

import runtime.Checks;

import ru.bralelix.rtuclient.core.api.entity.RtuVoiceMailMessagesApiEntity;

import app.model.VoiceMail;

public final class VoiceMailMapper {
    /**
     * Only the entity itself must be non-null; each call returns a new list in source order, e.g.
     * three voice mails give a three-element list.
     */
    public final List toVoiceMails(RtuVoiceMailMessagesApiEntity rtuVoiceMailMessagesApiEntity) {
        Checks.checkNotNullParameter(rtuVoiceMailMessagesApiEntity, "entity");
        ArrayList result = new ArrayList();
        RtuVoiceMailMessagesApiEntity.Command command = rtuVoiceMailMessagesApiEntity.getCommand();
        if (command != null) {
            List<RtuVoiceMailMessagesApiEntity.Command.VoiceMail> voiceMailList = command.getVoiceMailsList();
            if (voiceMailList != null) {
                for (RtuVoiceMailMessagesApiEntity.Command.VoiceMail voiceMail : voiceMailList) {
                    // Values are passed through unchanged, in the order the VoiceMail constructor
                    // takes them, with no null defaults applied here.
                    result.add(
                            new VoiceMail(
                                    voiceMail.getGuid(),
                                    voiceMail.getFolder(),
                                    voiceMail.getSender(),
                                    voiceMail.getDuration(),
                                    voiceMail.getDate()
                            )
                    );
                }
            }
        }
        return result;
    }
}
