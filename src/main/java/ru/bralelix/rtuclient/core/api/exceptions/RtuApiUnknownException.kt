/*
 * Holds any other Throwable in t, so an unexpected failure can still be handled as this
 * hierarchy's type.
 */
package ru.bralelix.rtuclient.core.api.exceptions

data class RtuApiUnknownException(
    val t: Throwable
): RtuApiException()
