/*
 * Exception holding a reason and the response text, both required; as a data class, it compares
 * equal to another with the same values.
 */
package ru.bralelix.rtuclient.core.api.exceptions

data class RtuApiParserException(
    val reason: String,
    val response: String
): RtuApiException()
