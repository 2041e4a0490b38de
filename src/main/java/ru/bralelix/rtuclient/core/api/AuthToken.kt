/*
 * Pairs the access and refresh tokens; either one can be null.
 */
package ru.bralelix.rtuclient.core.api

data class AuthToken(val accessToken: String?, val refreshToken: String?)
