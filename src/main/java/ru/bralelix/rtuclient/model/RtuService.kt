/*
 * Pairs a service command with the number it applies to.
 */
package ru.bralelix.rtuclient.model

data class RtuService(
    val command: Command,
    val number: String
) {
    /**
     * Entries carry no values, so adding, removing or reordering them changes their ordinals and
     * the order of entries, which matters to any code that relies on either.
     */
    enum class Command {
        CALL_WAITING,
        CLIP,
        CLIR,
        CONFERENCE,
        FOLLOW_ME,
        HOLD,
        INSTANT_MESSAGING,
        IVR,
        MPTY_CONFERENCE,
        MULTI_TERMINAL,
        QUERY_ALARM,
        QUERY_FWD,
        QUERY_SERVICE_LIST,
        QUERY_SPEED_DIAL,
        REDIAL,
        SAVE_PROMPT,
        SPEED_DIAL,
        SUBSCRIBER_AUTO_DIAL_CALLBACK,
        SUBSCRIBER_PICKUP,
        TRANSFER,
        VOICE_MAIL_BOX_ACCESS,
        VOICE_MAIL_FORWARDING,
        CALL_FORWARD,
        DO_NOT_DISTURB,
        WEB_CALLBACK_ORDER,
        WEB_TO_FAX,
        CHAT_ROOM_API,
        VOTE_PHONE
    }
}
