/*
 * Pairs a login with its AuthNode, login state and an optional webAccess string.
 */
package ru.bralelix.rtuclient.model

data class LocalAccount(val login: String,
                        val authNode: AuthNode,
                        val isLoggedIn: Boolean,
                        val webAccess: String = "")
