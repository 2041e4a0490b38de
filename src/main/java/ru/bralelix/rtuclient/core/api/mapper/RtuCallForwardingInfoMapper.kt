/*
 * Converts the server's call forwarding response into one RtuCallForwardingInfo per Forward or
 * VoiceMailForwarding entry, and maps conditions back to server strings. map copies each field in
 * turn. It treats a value made only of a line break (spaces ignored) as blank, and fills in
 * defaults where the schedule is switched off. The time-enabled and days-enabled flags are read by
 * later steps, so they are written to the object first and the order of steps inside map matters.
 * The weekday strings are folded into a bitmask, from which the week-day list is built.
 */
package ru.bralelix.rtuclient.core.api.mapper

import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.common.Utils
import ru.bralelix.rtuclient.core.api.entity.RtuCallForwardingApiEntity
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo

/**
 * Transform a [RtuCallForwardingApiEntity] to a list of [RtuCallForwardingInfo]
 */
class RtuCallForwardingInfoMapper {

	/**
	 * Entries of any other service are skipped. A missing command or forwarding list gives an
	 * empty list, and the output keeps server order.
	 */
	fun map(entity: RtuCallForwardingApiEntity): List<RtuCallForwardingInfo> {

		val outputList = mutableListOf<RtuCallForwardingInfo>()

		RtuLog.d("GetCallForwarding",
			"===========================================================")

		entity.command?.forwardingList?.forEach {
			val service = it.service

			RtuLog.d(
				"GetCallForwarding",
				"SERVICE = ${it.service}")

			if (service == FORWARD_SERVICE ||
				service == VOICE_MAIL_FORWARD_SERVICE
			) {
				RtuLog.d("GetCallForwarding", "NEW CALL FORWARDING")

				val newCfu = RtuCallForwardingInfo()

				RtuLog.d("GetCallForwarding", "GUID = ${it.guid}")
				newCfu.guid = it.guid

				if (service == FORWARD_SERVICE) {
					newCfu.type = RtuCallForwardingInfo.CallForwardingType.CALL_FORWARDING
				} else if (service == VOICE_MAIL_FORWARD_SERVICE) {
					newCfu.type = RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING
				}

				RtuLog.d("GetCallForwarding", "PRIORITY = ${it.priority}")
				newCfu.priority = it.priority

				RtuLog.d("GetCallForwarding",
					"IS DEFAULT = ${it.isDefault()}")
				// The server sends the default flag as an integer, which Utils converts before it
				// is stored.
				newCfu.setIsDefault(Utils.getBoolFromInt(it.isDefault()))

				RtuLog.d("GetCallForwarding", "IS ENABLED = ${it.enabled}")
				newCfu.setIsEnabled(it.enabled)

				// An unrecognised state yields null, so the condition keeps whatever value a new
				// RtuCallForwardingInfo starts with.
				val condition =
					when (it.state) {
						UNREACHABLE_CONDITION -> RtuCallForwardingInfo.CallForwardingCondition.UNREACHABLE
						UNCONDITIONAL         -> RtuCallForwardingInfo.CallForwardingCondition.AlWAYS
						NOANSWER_CONDITION    -> RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED
						BUSY_CONDITION        -> RtuCallForwardingInfo.CallForwardingCondition.BUSY
						else                  -> null
					}
				if (condition != null) {
					RtuLog.d("GetCallForwarding", "STATE = ${it.state}")
					newCfu.condition = condition
				}


				// A forward value of only spaces and a line break becomes an empty number, while
				// an empty string leaves toNumber unset.
				it.forward.let { state ->
					if (state.isNotEmpty()) {
						runIfNotEmpty(state) { notEmpty ->
							RtuLog.d("GetCallForwarding",
								"FORWARD = $notEmpty")
							newCfu.toNumber = if (isApiEmptyString(notEmpty)) {
								""
							} else {
								notEmpty
							}
						}
					}
				}

				// unansweredTimer is only set when the entry carries a timeout.
				it.timeout?.toInt()?.let { state ->
					RtuLog.d("GetCallForwarding", "TIMEOUT = $state")
					newCfu.unansweredTimer = state
				}

				it.source.let { state ->
					if (state.isNotEmpty()) {
						runIfNotEmpty(state) { notEmpty ->
							RtuLog.d("GetCallForwarding",
								"SOURCE = $notEmpty")
							newCfu.fromNumber = if (isApiEmptyString(notEmpty)) {
								""
							} else {
								notEmpty
							}
						}
					}
				}

				// This must run before the time bounds below, because they read isTimeEnabled.
				it.schedule?.timeEnabled?.let { state ->
					RtuLog.d(
						"GetCallForwarding",
						"IS TIME ENABLED = $state")
					newCfu.setIsTimeEnabled(state)
				}

				it.schedule?.timeFrom?.let { state ->
					if (state.isNotEmpty()) {
						runIfNotEmpty(state) { notEmpty ->
							RtuLog.d("GetCallForwarding",
								"TIME FROM = $notEmpty")
							// With time disabled, a blank start becomes 00:00 and a blank end
							// becomes 23:59, covering the whole day. With time enabled, the raw
							// line break is kept.
							newCfu.fromTime =
								if (!newCfu.isTimeEnabled && isApiEmptyString(notEmpty)) {
									"00:00"
								} else {
									notEmpty
								}
						}
					}
				}

				it.schedule?.timeTo?.let { state ->
					if (state.isNotEmpty()) {
						runIfNotEmpty(state) { notEmpty ->
							RtuLog.d("GetCallForwarding",
								"TIME TO = $notEmpty")
							newCfu.toTime = if (!newCfu.isTimeEnabled && isApiEmptyString(notEmpty)) {
								"23:59"
							} else {
								notEmpty
							}
						}
					}
				}

				// This must run before the day checks below, because they read isDaysEnabled.
				it.schedule?.daysEnabled?.let { state ->
					RtuLog.d(
						"GetCallForwarding",
						"DAYS ENABLED = $state")
					newCfu.setIsDaysEnabled(state)
				}

				// Monday adds 1, and each following day doubles the value up to 64 for Sunday. A
				// day counts if its string is "true" in any letter case or, with days disabled, if
				// it is blank. Example: only Monday and Friday true gives 1 + 16 = 17, and days
				// disabled with every day blank gives 127.
				var bitmask = 0

				it.schedule?.monday?.let { state ->
					if (state.isNotEmpty()
						&& (state.toBoolean() || !newCfu.isDaysEnabled && isApiEmptyString(
							state
						))
					) {
						bitmask += 1
					}
				}

				it.schedule?.tuesday?.let { state ->
					if (state.isNotEmpty()
						&& (state.toBoolean() || !newCfu.isDaysEnabled && isApiEmptyString(
							state
						))
					) {
						bitmask += 2
					}
				}

				it.schedule?.wednesday?.let { state ->
					if (state.isNotEmpty()
						&& (state.toBoolean() || !newCfu.isDaysEnabled && isApiEmptyString(
							state
						))
					) {
						bitmask += 4
					}
				}

				it.schedule?.thursday?.let { state ->
					if (state.isNotEmpty()
						&& (state.toBoolean() || !newCfu.isDaysEnabled && isApiEmptyString(
							state
						))
					) {
						bitmask += 8
					}
				}

				it.schedule?.friday?.let { state ->
					if (state.isNotEmpty()
						&& (state.toBoolean() || !newCfu.isDaysEnabled && isApiEmptyString(
							state
						))
					) {
						bitmask += 16
					}
				}

				it.schedule?.saturday?.let { state ->
					if (state.isNotEmpty()
						&& (state.toBoolean() || !newCfu.isDaysEnabled && isApiEmptyString(
							state
						))
					) {
						bitmask += 32
					}
				}

				it.schedule?.sunday?.let { state ->
					if (state.isNotEmpty()
						&& (state.toBoolean() || !newCfu.isDaysEnabled && isApiEmptyString(
							state
						))
					) {
						bitmask += 64
					}
				}

				RtuLog.d("GetCallForwarding", "DAY BITMASK = $bitmask")
				newCfu.callForwardingDaysBitMask = bitmask
				// The week-day list is derived from the same mask, so both fields agree.
				newCfu.callForwardingWeekDays =
					RtuCallForwardingInfo.createCallForwardingWeekDays(bitmask)

				outputList.add(newCfu)
			}
		}

		return outputList
	}

	/**
	 * Checks whether the value, ignoring spaces, is a single line break.
	 */
	private fun isApiEmptyString(sourceString: String): Boolean {
		// Only spaces are removed, so a tab or carriage return next to the line break does not
		// match, and an empty string is not treated as blank.
		return sourceString.replace(" ", "") == "\n"
	}

	/**
	 * Invokes the [action] function if the [sourceString] is NOT empty.
	 */
	private inline fun runIfNotEmpty(
		sourceString: String,
		action: (String) -> Unit
	) {
		if (sourceString.isNotEmpty()) {
			action(sourceString)
		}
	}

	companion object {

		/**
		 * Call forwarding types
		 */
		const val FORWARD_SERVICE = "Forward"
		const val VOICE_MAIL_FORWARD_SERVICE = "VoiceMailForwarding"

		/**
		 * Call forwarding conditions
		 */
		const val UNREACHABLE_CONDITION = "Unreachable"
		const val UNCONDITIONAL = "Unconditional"
		const val NOANSWER_CONDITION = "NoAnswer"
		const val BUSY_CONDITION = "Busy"

		/**
		 * Transform [RtuCallForwardingInfo.condition] to its server representation
		 */
		fun getConditionAsApiString(condition: RtuCallForwardingInfo.CallForwardingCondition): String {
			// This is the inverse of the state mapping in map. The when covers every enum value,
			// so adding a condition fails to compile until a string is added here.
			return when (condition) {
				RtuCallForwardingInfo.CallForwardingCondition.UNREACHABLE -> UNREACHABLE_CONDITION
				RtuCallForwardingInfo.CallForwardingCondition.AlWAYS      -> UNCONDITIONAL
				RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED  -> NOANSWER_CONDITION
				RtuCallForwardingInfo.CallForwardingCondition.BUSY        -> BUSY_CONDITION
			}
		}

	}

}
