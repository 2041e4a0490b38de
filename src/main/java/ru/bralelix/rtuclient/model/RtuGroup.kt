/*
 * Contact group identified by guid; RtuContact.isFavorite matches on its name.
 */
package ru.bralelix.rtuclient.model

data class RtuGroup(
    val guid: String,
    val name: String,
    val type: String
)
