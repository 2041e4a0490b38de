/*
 * Flattens the server's list of contact groups into unique RtuContact objects, keyed by guid, each
 * holding every group it was listed in. The list order follows each contact's first appearance.
 */
package ru.bralelix.rtuclient.core.api.mapper

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.entity.RtuContactListV2ApiEntity
import ru.bralelix.rtuclient.model.RtuContact
import ru.bralelix.rtuclient.model.RtuGroup

class RtuContactInfoMapper {

	fun map(entity: RtuContactListV2ApiEntity): List<RtuContact> {
		val newContactsList = mutableListOf<RtuContact>()

		// One RtuGroup is built per server group and shared by every contact listed in it.
		entity.command?.groupsList?.forEach { group ->
			val newGroup =
				RtuGroup(
					group.guid,
					group.name,
					group.type)

			group.contactsList?.forEach { contact ->
				var exist = false
				// A repeated guid only gains the new group, and its name, number, email and change
				// time stay as first seen. Example: a contact listed in group A and then in group
				// B yields one contact with groups A and B.
				for (newContact in newContactsList) {
					if (newContact.guid == contact.guid) {
						exist = true
						newContact.groups.add(newGroup)
						RtuLog.d("contacts", "Update contact $newContact")
						break
					}
				}

				if (!exist) {
					val newContact =
						RtuContact(
							contact.guid,
							contact.name,
							contact.number,
							contact.email,
							contact.rcChangeTime)
					newContact.groups.add(newGroup)
					newContactsList.add(newContact)
					RtuLog.d("contacts", "Create contact $newContact")
				}
			}
		}
		RtuLog.d("Contacts: $newContactsList")

		return newContactsList
	}

	private fun parseChangeTime(changeTime: String): Long {
		var timeUpdate: Date? = null
		if (changeTime.isNotEmpty()) {
			try {
				timeUpdate = SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(changeTime)
			} catch (ignored: ParseException) {
			}
			if (timeUpdate == null) {
				try {
					timeUpdate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(changeTime)
				} catch (ignored: ParseException) {
				}
			}
		}
		return timeUpdate?.time ?: 0
	}
}
