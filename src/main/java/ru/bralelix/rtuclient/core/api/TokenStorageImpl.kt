/*
 * Keeps the token pair in a private SharedPreferences file behind an in-memory cache; getToken
 * fills the cache lazily, while saveToken and removeToken update the cache and the stored values
 * together.
 */
package ru.bralelix.rtuclient.core.api

import android.content.Context
import android.content.SharedPreferences
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.extensions.TAG

/**
 * Хранилище токенов
 */
class TokenStorageImpl(context: Context) : TokenStorage {
    private var tokenCache: AuthToken? = null
    private val preferences: SharedPreferences

    override fun getToken(): AuthToken? {
        // loadToken never returns null, so after the first call the cache stays set; after
        // removeToken the next call reloads AuthToken(null, null).
        if (tokenCache == null) {
            tokenCache = loadToken()
        }
        return tokenCache
    }

    override fun saveToken(token: AuthToken) {
        RtuLog.d(TAG, "saveToken")
        tokenCache = token
        // commit() writes synchronously on the calling thread, so the token is on disk when this
        // returns.
        preferences.edit()
                .putString(AUTH_TOKEN_ACCESS, token.accessToken)
                .putString(AUTH_TOKEN_REFRESH, token.refreshToken)
                .commit()
    }

    override fun removeToken() {
        RtuLog.d(TAG, "removeToken")
        tokenCache = null
        // clear() drops every key in this preferences file, not only the two token keys.
        preferences.edit().clear().commit()
    }

    private fun loadToken(): AuthToken {
        RtuLog.d(TAG, "loadToken")
        return AuthToken(preferences.getString(AUTH_TOKEN_ACCESS, null),
                preferences.getString(AUTH_TOKEN_REFRESH, null))
    }

    companion object {
        private const val AUTH_TOKEN_STORAGE = "AUTH_TOKEN_STORAGE"
        private const val AUTH_TOKEN_ACCESS = "AUTH_TOKEN_ACCESS"
        private const val AUTH_TOKEN_REFRESH = "AUTH_TOKEN_REFRESH"
    }

    init {
        preferences = context.getSharedPreferences(AUTH_TOKEN_STORAGE, Context.MODE_PRIVATE)
    }
}
