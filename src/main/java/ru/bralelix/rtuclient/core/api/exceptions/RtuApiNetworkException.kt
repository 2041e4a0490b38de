/*
 * Exception with a numeric code and a reason; when these are not given, they are -1 and an empty
 * string.
 */
package ru.bralelix.rtuclient.core.api.exceptions

data class RtuApiNetworkException(
    val code: Int = -1,
    val reason: String = ""
): RtuApiException()
