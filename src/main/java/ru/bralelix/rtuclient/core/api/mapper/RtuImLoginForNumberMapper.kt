package ru.bralelix.rtuclient.core.api.mapper

import ru.bralelix.rtuclient.core.api.entity.RtuImLoginForNumberApiEntity

class RtuImLoginForNumberMapper {
	fun map(entity: RtuImLoginForNumberApiEntity): String {
		// Removes every line break, then surrounding whitespace. command must be non-null, or !!
		// throws. An absent im_login (null) gives "", the same as an empty one: no IM login.
		return (entity.command!!.imLogin ?: "").replace("\n", "").trim()
	}
}
