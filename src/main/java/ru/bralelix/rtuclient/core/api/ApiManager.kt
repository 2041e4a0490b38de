/*
 * Wires the RTU client together: createApi builds an authenticated Retrofit service for one
 * server, wraps it with a domain, and hands the same RtuApi to authGateway and to the api
 * property, which stays null until createApi runs.
 */
package ru.bralelix.rtuclient.core.api

import ru.bralelix.rtuclient.common.Constants
import ru.bralelix.rtuclient.core.api.interceptor.AuthInterceptor
import ru.bralelix.rtuclient.data.gateways.AuthGateway

class ApiManager(
        private val tokenStorage: TokenStorage,
        private val authGateway: AuthGateway) {

   var api: RtuApi? = null

    fun createApi(server: String, domain: String) {
        val authInterceptor = AuthInterceptor(tokenStorage, authGateway)
        val baseUrl = buildUrl(server)
        val rtuService = RtuRetrofitBuilder(authInterceptor, baseUrl, true, true).rtuApi
        val api = RtuApiImpl(rtuService, domain)
        authGateway.api = api
        this.api = api
    }

    private fun buildUrl(server:String): String{
        val serverUrl = if (server.split(":").size == 1) "$server:${Constants.DEFAULT_API_PORT}" else server
        return "https://$serverUrl/mobile_request/"
    }
}
