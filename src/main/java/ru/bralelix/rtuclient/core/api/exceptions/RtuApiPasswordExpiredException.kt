/*
 * Marker exception with no fields; catching code tells it apart by its type alone.
 */
package ru.bralelix.rtuclient.core.api.exceptions

class RtuApiPasswordExpiredException: RtuApiException()
