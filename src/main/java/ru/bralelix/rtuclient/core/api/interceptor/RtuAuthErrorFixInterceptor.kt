package ru.bralelix.rtuclient.core.api.interceptor

import java.nio.charset.StandardCharsets
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Интерсептор перехвата ответов от API
 * Ответ, в теле которого сервер сообщает об ошибке авторизации,
 * преобразуется в ответ с кодом 401 (UnAuthorize)
 */
class RtuAuthErrorFixInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val responseIsAuthError = isAuthErrorDetected(response)

        // AuthInterceptor sees this synthetic 401 only if this interceptor sits closer to the
        // network in the chain.
        return if (responseIsAuthError) {
            response.close()
            val responseBuilder = Response.Builder()
                .body("Authentication failed".toResponseBody("-".toMediaTypeOrNull()))
                .protocol(Protocol.HTTP_2)
                .code(401)
                .request(chain.request())
                .message("Authentication failed")
            responseBuilder.build()
        } else {
            response
        }
    }

    /**
     * Проверка на наличие ошибки авторизации
     * @param response - Полученный ответ от сервера
     * @return - true, если в ответе найдена ошибка о неудачной авторизации
     */
    private fun isAuthErrorDetected(response: Response): Boolean {
        // A missing body cannot carry the error.
        val responseBody = response.body ?: return false
        val contentType = responseBody.contentType()
        // Uses the charset from Content-Type, or UTF-8 when none is given.
        val charset = contentType?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
        val source = responseBody.source()
        // The search covers only buffered bytes, at least the first 200 when the body has them.
        source.request(200)
        // Reads a copy, so the body stays unread for the caller.
        val buffer = source.buffer.clone()
        var result = ""
        buffer.use { result = it.readString(charset) }
        return result.contains("reason=\"Authentication failed\"")
    }

}
