package ru.bralelix.rtuclient.core.api

import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ru.bralelix.rtuclient.core.api.entity.RtuBaseApiEntity
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiCommandException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiConnectionException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiNetworkException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiParserException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiPasswordExpiredException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiPasswordInUseException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiPasswordTooEasyException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiUnknownException

/**
 * Оборачивает Retrofit-запрос в [RtuApiCall]: выполняет его, разбирает ответ и переводит ответ
 * сервера в результат через [map].
 *
 * Every failure reaches the caller as an [RtuApiException]:
 * - no connection, timeout, TLS failure (IOException) -> [RtuApiNetworkException] (code -1);
 * - an HTTP status outside 2xx (401 included) -> [RtuApiConnectionException] with the error body,
 *   the status message and the status code;
 * - a body Simple XML cannot read, or no body -> [RtuApiParserException];
 * - an `<Errors><error code reason/></Errors>` in the body -> the first error, by the table below;
 * - a failure inside [map] (missing command, bad number, ...) -> [RtuApiParserException]; an
 *   [RtuApiException] thrown by [map] passes through as it is.
 *
 * Error codes of `<Errors>` (the server stand-in stubs/rtu-server uses the same table):
 *   2 -> [RtuApiPasswordExpiredException]  ("Password expired")
 *   3 -> [RtuApiPasswordTooEasyException]  ("Password too easy")
 *   4 -> [RtuApiPasswordInUseException]    ("Password in use")
 *   5 -> [RtuApiCommandException] with code 5 ("Current password is incorrect")
 *   any other code -> [RtuApiCommandException] (code, reason, response)
 * An authentication failure (`reason="Authentication failed"`) never gets here: the
 * RtuAuthErrorFixInterceptor turns it into an HTTP 401 before.
 *
 * [enqueue] reports on the thread of Retrofit's callback executor (the main thread, see
 * RtuRetrofitBuilder).
 */
internal class RetrofitCallAdapter<Entity : RtuBaseApiEntity<*>, Result>(
    private val call: Call<Entity>,
    private val map: (Entity) -> Result
) : RtuApiCall<Result>() {

    override fun execute(): Result {
        val response = try {
            call.execute()
        } catch (t: Throwable) {
            throw toRtuException(t)
        }
        return handle(response)
    }

    override fun enqueue(listener: OnResultListener<Result>) {
        call.enqueue(object : Callback<Entity> {
            override fun onResponse(call: Call<Entity>, response: Response<Entity>) {
                val result = try {
                    handle(response)
                } catch (e: RtuApiException) {
                    listener.onError(e)
                    return
                }
                listener.onSuccess(result)
            }

            override fun onFailure(call: Call<Entity>, t: Throwable) {
                listener.onError(toRtuException(t))
            }
        })
    }

    private fun handle(response: Response<Entity>): Result {
        if (!response.isSuccessful) {
            val errorBody = try {
                response.errorBody()?.string() ?: ""
            } catch (e: IOException) {
                ""
            }
            throw RtuApiConnectionException(errorBody, response.message(), response.code())
        }
        val body = response.body()
            ?: throw RtuApiParserException("Empty response body", response.raw().toString())

        // The errors are checked before mapping: a response with errors usually has no command.
        val error = body.errors?.firstOrNull()
        if (error != null) {
            throw when (error.code) {
                ERROR_PASSWORD_EXPIRED -> RtuApiPasswordExpiredException()
                ERROR_PASSWORD_TOO_EASY -> RtuApiPasswordTooEasyException()
                ERROR_PASSWORD_IN_USE -> RtuApiPasswordInUseException()
                else -> RtuApiCommandException(error.code, error.reason ?: "", body.toString())
            }
        }

        return try {
            map(body)
        } catch (e: RtuApiException) {
            throw e
        } catch (e: Exception) {
            throw RtuApiParserException(e.toString(), body.toString())
        }
    }

    /**
     * Retrofit reports a failed connection as IOException, and a body the converter could not
     * read as RuntimeException.
     */
    private fun toRtuException(t: Throwable): RtuApiException = when (t) {
        is RtuApiException -> t
        is IOException -> RtuApiNetworkException(-1, t.toString())
        is RuntimeException -> RtuApiParserException(t.toString(), "")
        else -> RtuApiUnknownException(t)
    }

    companion object {
        const val ERROR_PASSWORD_EXPIRED = 2
        const val ERROR_PASSWORD_TOO_EASY = 3
        const val ERROR_PASSWORD_IN_USE = 4
        /** Stays an [RtuApiCommandException]; the password change tells it apart by this code. */
        const val ERROR_CURRENT_PASSWORD_INCORRECT = 5
    }
}
