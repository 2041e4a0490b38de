/*
 * Describes an account by its services list and answers queries over it: each availability check
 * scans services for one command, and lookups take the first match. Only systemInfo can be
 * reassigned after construction.
 */
package ru.bralelix.rtuclient.model

data class RtuAccount(val id: String,
                      val pServedUser: String,
                      val services : List<RtuService>,
                      var systemInfo: RtuSystemInfo) {
    fun getVoiceMailNumber() : String {
        // Returns an empty string when no voice mail box access service is found.
        return services.firstOrNull { it.command == RtuService.Command.VOICE_MAIL_BOX_ACCESS }?.number ?: ""
    }

    /**
     * With duplicate numbers the earliest service in the list wins; null when none match.
     */
    fun findServiceByNumber(number: String) : RtuService? {
        return services.firstOrNull { it.number == number }
    }

    fun isDnDAvailable() : Boolean {
        return services.any { it.command == RtuService.Command.DO_NOT_DISTURB }
    }

    fun isCallForwardAvailable() : Boolean {
        return services.any { it.command == RtuService.Command.CALL_FORWARD }
    }

    fun isVoiceMailForwardingAvailable() : Boolean {
        return services.any { it.command == RtuService.Command.VOICE_MAIL_FORWARDING }
    }

    fun isVoicemailBoxAccessAvailable() : Boolean {
        return services.any { it.command == RtuService.Command.VOICE_MAIL_BOX_ACCESS }
    }

    fun isInstantMessagingAvailable() : Boolean {
        return services.any { it.command == RtuService.Command.INSTANT_MESSAGING }
    }
}
