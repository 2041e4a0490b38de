/*
 * Exception carrying a numeric code, a reason and a response string; when these are not given,
 * code is -1 and both strings are empty.
 */
package ru.bralelix.rtuclient.core.api.exceptions

data class RtuApiCommandException(
    val code: Int = -1,
    val reason: String = "",
    val response: String = ""
): RtuApiException()
