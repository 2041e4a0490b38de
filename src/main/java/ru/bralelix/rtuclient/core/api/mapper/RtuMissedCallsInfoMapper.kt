/*
 * Turns the server's missed-call list into RtuServerMissedCall objects, converting each date
 * string to epoch milliseconds. A missing command or list gives an empty list.
 */
package ru.bralelix.rtuclient.core.api.mapper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.entity.RtuServerMissedCallsApiEntity
import ru.bralelix.rtuclient.model.RtuServerMissedCall

class RtuMissedCallsInfoMapper {

	fun map(entity: RtuServerMissedCallsApiEntity): List<RtuServerMissedCall> {
		val missedCalls: MutableList<RtuServerMissedCall> = mutableListOf()
		entity.command?.missedCalls?.forEach {
			missedCalls.add(
				RtuServerMissedCall(
					it.callId,
					it.number,
					convertDateStringToTimestamp(it.date),
					it.guid
				)
			)
		}
		return missedCalls
	}

	/**
	 * Date string pattern from the server: yyyy-MM-dd HH:mm:ss
	 *
	 * @return timestamp in millis, or the current time if parsing fails
	 */
	private fun convertDateStringToTimestamp(dateString: String): Long {
		// The date is parsed in the device's default time zone, with a new formatter on each call.
		val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
		// A failed parse is logged and replaced by the current time, so such a call appears to
		// have just been missed.
		val date = try {
			format.parse(dateString) ?: Date()
		} catch (e: Exception) {
			RtuLog.e("Date parsing failed", e)
			Date()
		}
		return date.time
	}

}
