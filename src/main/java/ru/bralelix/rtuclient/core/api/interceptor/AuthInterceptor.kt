package ru.bralelix.rtuclient.core.api.interceptor

import okhttp3.Interceptor
import okhttp3.Response
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.TokenStorage
import ru.bralelix.rtuclient.data.gateways.AuthGateway
import ru.bralelix.rtuclient.extensions.getTAG

/**
 * Класс получения токена из данных авторизации и
 * автоматического добавления его для выполнения последующих запросов к API
 * @param tokenStorage - Хранилище токена
 */
class AuthInterceptor(
    private val tokenStorage: TokenStorage,
    private var authGateway: AuthGateway
    ): Interceptor {

    /**
     * A request that already has an "Authorize" header counts as an auth request: it gets no
     * stored token and no refresh on 401.
     */
    override fun intercept(chain: Interceptor.Chain): Response {

        val builder = chain.request().newBuilder()

        // Проверка на request авторизации
        val isAuthRequest = chain.request().header("Authorize") != null

        // Добавление access token при каждом запросе (если это не запрос авторизации)
        val accessToken = tokenStorage.getToken()?.accessToken
        if (accessToken != null && !isAuthRequest) {
            builder.header("Authorize", accessToken)
        }

        // Отправка запроса
        val response: Response = chain.proceed(builder.build())

        // При коде ошибки "не авторизованно" (401)
        if (response.code == 401 && !isAuthRequest) {
            var isNeedRepeat = false
            // The token this request was refused with: a refresh made by another thread since
            // (while this request ran or waited for the lock) shows up as a changed token.
            val accessTokenBeforeUpdate = accessToken

            // Чтоб сразу несколько запросов не могли пытаться обновить токен авторизации
            synchronized(tokenStorage) {
                RtuLog.d(getTAG(), "Update access token")
                // Локальная переменная для хранения refresh-токена
                val refreshToken = tokenStorage.getToken()?.refreshToken
                // Another request already refreshed the token, so this one only retries.
                if (accessTokenBeforeUpdate != tokenStorage.getToken()?.accessToken) {
                    isNeedRepeat = true
                } else if (!refreshToken.isNullOrEmpty()) {
                    try {
                        RtuLog.d(getTAG(), "Get access token by refresh token")
                        val authToken = authGateway.getAuthTokenByRefreshToken(refreshToken).execute()
                        tokenStorage.saveToken(authToken)
                        isNeedRepeat = true
                        RtuLog.d(getTAG(), "Update access token success")
                    } catch (e: Exception) {
                        RtuLog.e(getTAG(), "Get access token error: $e")
                    }
                } else {
                    // With no refresh token a retry is still attempted, but only if an access
                    // token exists.
                    isNeedRepeat = true
                }

            }

            // Если переотправка
            val accessTokenAfterUpdate = tokenStorage.getToken()?.accessToken
            // The request is repeated at most once; a second 401 is returned as is.
            if (isNeedRepeat && accessTokenAfterUpdate != null) {
                RtuLog.d(getTAG(), "Repeat API request with new token")
                builder.header("Authorize", accessTokenAfterUpdate)
                response.close()
                return chain.proceed(builder.build())
            }

        }
        return response
    }

}
