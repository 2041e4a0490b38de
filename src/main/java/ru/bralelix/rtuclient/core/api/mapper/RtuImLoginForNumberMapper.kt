package ru.bralelix.rtuclient.core.api.mapper

import ru.bralelix.rtuclient.core.api.entity.RtuImLoginForNumberApiEntity

class RtuImLoginForNumberMapper {
	fun map(entity: RtuImLoginForNumberApiEntity): String {
		// Removes every line break, then surrounding whitespace. command must be non-null, or !!
		// throws.
		return entity.command!!.imLogin.replace("\n", "").trim()
	}
}
