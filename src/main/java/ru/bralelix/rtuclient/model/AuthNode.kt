/*
 * Holds a server and domain pair; manual domain entry defaults to enabled.
 */
package ru.bralelix.rtuclient.model

data class AuthNode(val server: String, val domain: String, val isManualDomainEnabled: Boolean = true)
