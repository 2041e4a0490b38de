/*
 * Builds RtuUserInfo from the user inside entity.command, copying its id and pServedUser and
 * turning its service list into RtuService values. Both map and parseServices read command with
 * !!, so a null command throws before any result exists.
 */
package ru.bralelix.rtuclient.core.api.mapper

import ru.bralelix.rtuclient.core.api.entity.RtuUserInfoApiEntity
import ru.bralelix.rtuclient.model.RtuService
import ru.bralelix.rtuclient.model.RtuUserInfo

class RtuUserInfoMapper {

    fun map(entity: RtuUserInfoApiEntity): RtuUserInfo {
        val serviceUserData = entity.command!!.user
        return RtuUserInfo(
            serviceUserData.id,
            serviceUserData.pServedUser,
            parseServices(entity)
        )
    }

    /**
     * Service names are matched case-sensitively against a fixed table. A name not in it, such as
     * "hold" or an unknown service, is skipped by return@forEach, which ends only the current
     * lambda call and moves on to the next service. Input order and duplicates are kept, so a
     * service listed twice appears twice.
     */
    private fun parseServices(entity: RtuUserInfoApiEntity): List<RtuService> {
        return ArrayList<RtuService>().apply {
            entity.command!!.user.services.forEach { service ->
                val command = when (service.command) {
                    "Hold" -> RtuService.Command.HOLD
                    "Redial" -> RtuService.Command.REDIAL
                    "Forward" -> RtuService.Command.CALL_FORWARD
                    "DoNotDisturb" -> RtuService.Command.DO_NOT_DISTURB
                    "CallWaiting" -> RtuService.Command.CALL_WAITING
                    "SpeedDial" -> RtuService.Command.SPEED_DIAL
                    "Conference" -> RtuService.Command.CONFERENCE
                    "Transfer" -> RtuService.Command.TRANSFER
                    "CLIP" -> RtuService.Command.CLIP
                    "CLIR" -> RtuService.Command.CLIR
                    "VoiceMailBoxAccess" -> RtuService.Command.VOICE_MAIL_BOX_ACCESS
                    "VoiceMailForwarding" -> RtuService.Command.VOICE_MAIL_FORWARDING
                    "WebToFax" -> RtuService.Command.WEB_TO_FAX
                    "MultiTerminal" -> RtuService.Command.MULTI_TERMINAL
                    "MptyConference" -> RtuService.Command.MPTY_CONFERENCE
                    "SavePrompt" -> RtuService.Command.SAVE_PROMPT
                    "FollowMe" -> RtuService.Command.FOLLOW_ME
                    "QueryFwd" -> RtuService.Command.QUERY_FWD
                    "QuerySpeedDial" -> RtuService.Command.QUERY_SPEED_DIAL
                    "QueryServiceList" -> RtuService.Command.QUERY_SERVICE_LIST
                    "QueryAlarm" -> RtuService.Command.QUERY_ALARM
                    "SubscriberAutoDialCallBack" -> RtuService.Command.SUBSCRIBER_AUTO_DIAL_CALLBACK
                    "SubscriberPickUp" -> RtuService.Command.SUBSCRIBER_PICKUP
                    "VotePhone" -> RtuService.Command.VOTE_PHONE
                    "WebCallbackOrder" -> RtuService.Command.WEB_CALLBACK_ORDER
                    "IVR" -> RtuService.Command.IVR
                    "InstantMessaging" -> RtuService.Command.INSTANT_MESSAGING
                    "ChatRoom API" -> RtuService.Command.CHAT_ROOM_API
                    else -> return@forEach
                }
                // A missing number is stored as an empty string.
                add(RtuService(command, service.number ?: ""))
            }
        }
    }
}
