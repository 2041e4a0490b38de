/*
 * Exposes the password change and token requests as RtuApiCall objects. The api field is assigned
 * from outside. While it is null, each method returns an AuthGatewayErrorCall, so callers get a
 * failing call instead of null.
 */
package ru.bralelix.rtuclient.data.gateways

import ru.bralelix.rtuclient.core.api.AuthToken
import ru.bralelix.rtuclient.core.api.RtuApi
import ru.bralelix.rtuclient.core.api.RtuApiCall
import ru.bralelix.rtuclient.model.RtuUserInfo

class AuthGateway {

    /**
     * Must be set before requests can succeed. Until then every call fails with a network
     * exception.
     */
    var api: RtuApi? = null

    fun changePassword(currentPassword: String, newPassword: String): RtuApiCall<RtuUserInfo> = api?.getUserInfoWithNewPassword(currentPassword, newPassword) ?: createError()

    fun getAuthToken(userName: String, password: String): RtuApiCall<AuthToken> = api?.getAuthToken(userName, password) ?: createError()

    fun getAuthTokenByRefreshToken(refreshToken: String): RtuApiCall<AuthToken> = api?.getAuthTokenByRefreshToken(refreshToken) ?: createError()

    private fun <T> createError(): RtuApiCall<T> = AuthGatewayErrorCall()

}
