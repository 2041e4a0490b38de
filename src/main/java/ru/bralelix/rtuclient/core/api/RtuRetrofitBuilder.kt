/*
 * Assembles the Retrofit service used for RTU requests: the rtuApi getter builds an OkHttpClient
 * with optional TLS setup, optional body logging, the supplied auth interceptor and
 * RtuAuthErrorFixInterceptor, then creates the RtuRetrofitApi proxy with XML conversion. The
 * getter does this on every read, so each access yields a new client with its own connection pool;
 * ApiManager reads it once and keeps the result.
 */
package ru.bralelix.rtuclient.core.api

import android.os.Handler
import android.os.Looper
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.interceptor.RtuAuthErrorFixInterceptor

/**
 * Создает API для работы с протоколом RTU
 */
class RtuRetrofitBuilder @JvmOverloads constructor(
        /**
         * Интерцептор отвечающий за авторизационный токен
         */
        private val authInterceptor: Interceptor,
        private val baseUrl: String,
        private val enableSSL: Boolean = true,
        private val enableLogging: Boolean = false) {

    /**
     * API для запросов к RTU
     */
    val rtuApi: RtuRetrofitApi
        get() {
            val client = buildRtuOkHttpClient()
            val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    // Results of enqueue() (RetrofitCallAdapter) arrive on the main thread, as
                    // Retrofit does by itself on a device; it does not when it finds no Dalvik VM.
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .build()
            return retrofit.create(RtuRetrofitApi::class.java)
        }

    /**
     * Application interceptors run in the order added, so logging sees the request before
     * authInterceptor and RtuAuthErrorFixInterceptor act on it, and the response after they have
     * handled it.
     */
    private fun buildRtuOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient().newBuilder()
        if (enableSSL) setSslSocketFactory(builder)
        if (enableLogging) builder.addInterceptor(createLoggingInterceptor("OkHttp"))
        builder.addInterceptor(authInterceptor)
        builder.addInterceptor(RtuAuthErrorFixInterceptor())
        return builder.build()
    }

    private fun buildTokenOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient().newBuilder()
        if (enableSSL) setSslSocketFactory(builder)
        if (enableLogging) builder.addInterceptor(createLoggingInterceptor("OkHttpToken"))
        return builder.build()
    }

    private fun createLoggingInterceptor(tag: String): Interceptor {
        val networkLoggingInterceptor = HttpLoggingInterceptor(
                object : HttpLoggingInterceptor.Logger {
                    override fun log(message: String) {
                        RtuLog.i(tag, message)
                    }
                })
        // BODY level logs headers plus full request and response bodies through RtuLog under the
        // given tag.
        networkLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        // заголовок с токеном не выводится в лог
        networkLoggingInterceptor.redactHeader("Authorize")
        return networkLoggingInterceptor
    }


    private fun setSslSocketFactory(okHttpClientBuilder: OkHttpClient.Builder) {
        val sc = SSLContext.getInstance("TLS")
        // сертификат сервера проверяется системным хранилищем доверенных сертификатов
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory fall back to the platform's default trusted
        // certificates.
        tmf.init(null as KeyStore?)
        // first() throws NoSuchElementException if no X509TrustManager is present; the same
        // manager is passed to OkHttp below, which expects it to match the socket factory.
        val trustManager = tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager
        val trusts = arrayOf<TrustManager>(trustManager)
        // No key managers are given, so the client presents no certificate of its own.
        sc.init(null, trusts, SecureRandom())
        val factory = sc.socketFactory
        okHttpClientBuilder.sslSocketFactory(factory, trustManager)
    }
}
