/*
 * Common abstract base that every exception class here extends, so one catch of this type handles
 * all of them.
 */
package ru.bralelix.rtuclient.core.api.exceptions

abstract class RtuApiException: Exception()
