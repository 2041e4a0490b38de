/*
 * Picks the first DoNotDisturb forwarding entry whose default flag equals 1 and returns it with
 * its enabled state and guid; if none matches, it returns a not-found, disabled result.
 */
package ru.bralelix.rtuclient.core.api.mapper

import ru.bralelix.rtuclient.core.api.entity.RtuCallForwardingApiEntity
import ru.bralelix.rtuclient.model.DoNotDisturbSettings

class DoNotDisturbSettingsMapper {

	fun map(entity: RtuCallForwardingApiEntity): DoNotDisturbSettings {
		// The !! throws if the response has no command.
		val forwardingList = entity.command!!.forwardingList
		forwardingList.forEach {
			if (it.service == DO_NOT_DISTURB_SERVICE && it.isDefault() == 1) {
				return DoNotDisturbSettings(true, it.enabled, it.guid)
			}
		}
		return DoNotDisturbSettings(false, false, "")
	}

	companion object {
		private const val DO_NOT_DISTURB_SERVICE = "DoNotDisturb"
	}
}
