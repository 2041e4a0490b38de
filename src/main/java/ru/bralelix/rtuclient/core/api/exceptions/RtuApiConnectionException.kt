/*
 * Exception carrying a response string, an error text and an error code, all of which must be
 * given.
 */
package ru.bralelix.rtuclient.core.api.exceptions

data class RtuApiConnectionException(
    val response: String,
    val error: String,
    val errorCode: Int
): RtuApiException()
