package ru.bralelix.rtuclient.core.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import ru.bralelix.rtuclient.core.api.entity.RtuAuthTokenApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuCallForwardingApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuContactListV2ApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuCreateCallForwardingSettingsResultApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuCreateContactResultApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuCreateGroupResultApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuCreateTerminalResultApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuDeleteCallForwardingSettingsResultApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuDeleteServerMissedCallsResultApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuDeleteTerminalResultApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuEditCallForwardingSettingsResultApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuEditDoNotDisturbResultApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuImLoginForNumberApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuResultApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuServerMissedCallsApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuSystemInfoApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuUserInfoApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuUserTerminalApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuVcardApiEntity
import ru.bralelix.rtuclient.core.api.entity.RtuVoiceMailMessagesApiEntity
import ru.bralelix.rtuclient.core.api.requests.GetTokenRequest
import ru.bralelix.rtuclient.core.api.requests.RefreshTokenRequest

/**
 * Описание Api для работы с сервером Rtu
 */
interface RtuRetrofitApi {

    /**
     * получение Токена для дальнейших запросов
     */
    @POST("get2.aspx?authorize")
    fun getAuthToken(@Body body: GetTokenRequest): Call<RtuAuthTokenApiEntity>

    /**
     * Sends the refresh token in the Authorize header together with a RefreshTokenRequest body;
     * the logging interceptor in RtuRetrofitBuilder redacts this header.
     */
    @POST("get2.aspx?userToken")
    fun getAuthTokenByRefreshToken(@Header("Authorize") refreshToken: String, @Body body: RefreshTokenRequest): Call<RtuAuthTokenApiEntity>

    /**
     * получение списка Контактов
     */
    @POST("get2.aspx?user")
    fun getContacts2(@Body body: RequestBody): Call<RtuContactListV2ApiEntity>

    /**
     * получение вкарт для контакта по его guid
     */
    @POST("get2.aspx?user")
    fun getVCard(@Body body: RequestBody): Call<RtuVcardApiEntity>

    /**
     * Создание контакта
     */
    @POST("get2.aspx?user")
    fun createContact(@Body body: RequestBody): Call<RtuCreateContactResultApiEntity>

    /**
     * Редактирование контакта
     */
    @POST("get2.aspx?user")
    fun editContact(@Body body: RequestBody): Call<RtuResultApiEntity>

    /**
     * Удаление контакта
     */
    @POST("get2.aspx?user")
    fun deleteContact(@Body body: RequestBody): Call<RtuResultApiEntity>

    /**
     * Add contact into group
     */
    @POST("get2.aspx?user")
    fun addContactToGroup(@Body body: RequestBody): Call<RtuResultApiEntity>

    /**
     * Получение информации о пользователе
     */
    @POST("get2.aspx?user")
    fun getUserInfo(@Body body: RequestBody): Call<RtuUserInfoApiEntity>

    /**
     * Получение информации о пользователе с новым паролем
     */
    @POST("get2.aspx?user")
    fun getUserInfoNewPassword(@Body body: RequestBody): Call<RtuUserInfoApiEntity>

    /**
     * получение информации о настройках переадресации к пользователю
     */
    @POST("get2.aspx?user")
    fun getRtuCallForwarding(@Body body: RequestBody): Call<RtuCallForwardingApiEntity>

    /**
     * получение информации о системе
     */
    @POST("get2.aspx?user")
    fun getSystemInfo(@Body body: RequestBody): Call<RtuSystemInfoApiEntity>

    /**
     * Returns missed calls stored on the server; deleteServerMissedCalls below uses the same URL,
     * so only the body decides which of the two happens.
     */
    @POST("get2.aspx?user")
    fun getServerMissedCalls(@Body body: RequestBody): Call<RtuServerMissedCallsApiEntity>

    /**
     * Its result has a dedicated entity, unlike editContact or deleteGroup, which share
     * RtuResultApiEntity.
     */
    @POST("get2.aspx?user")
    fun deleteServerMissedCalls(@Body body: RequestBody?): Call<RtuDeleteServerMissedCallsResultApiEntity>

    /**
     * получение списка голосовых уведомлений
     */
    @POST("get2.aspx?user")
    fun getVoiceMailMessages(@Body body: RequestBody): Call<RtuVoiceMailMessagesApiEntity>

    /**
     * создание новой группы
     */
    @POST("get2.aspx?user")
    fun createGroup(@Body body: RequestBody): Call<RtuCreateGroupResultApiEntity>

    /**
     * Удаление группы
     */
    @POST("get2.aspx?user")
    fun deleteGroup(@Body body: RequestBody): Call<RtuResultApiEntity>

    /**
     * Редактирование группы
     */
    @POST("get2.aspx?user")
    fun editGroup(@Body body: RequestBody): Call<RtuResultApiEntity>

    /**
     * Terminal operations: the list, create and delete results each have their own entity, while
     * editUserTerminal reuses the generic RtuResultApiEntity.
     */
    @POST("get2.aspx?user")
    fun getUserTerminals(@Body body: RequestBody): Call<RtuUserTerminalApiEntity>

    @POST("get2.aspx?user")
    fun createUserTerminal(@Body body: RequestBody): Call<RtuCreateTerminalResultApiEntity>

    @POST("get2.aspx?user")
    fun editUserTerminal(@Body body: RequestBody): Call<RtuResultApiEntity>

    @POST("get2.aspx?user")
    fun deleteUserTerminal(@Body body: RequestBody): Call<RtuDeleteTerminalResultApiEntity>

    /**
     * Same URL as every user call, so the number being looked up travels only in the request body.
     */
    @POST("get2.aspx?user")
    fun getIMLoginForNumber(@Body body: RequestBody): Call<RtuImLoginForNumberApiEntity>

    /**
     * Create, edit and delete of call-forwarding settings each parse into a dedicated result
     * entity rather than the shared RtuResultApiEntity.
     */
    @POST("get2.aspx?user")
    fun createCallForwardingSettings(@Body body: RequestBody): Call<RtuCreateCallForwardingSettingsResultApiEntity>

    @POST("get2.aspx?user")
    fun editCallForwardingSettings(@Body body: RequestBody): Call<RtuEditCallForwardingSettingsResultApiEntity>

    @POST("get2.aspx?user")
    fun deleteCallForwardingSettings(@Body body: RequestBody): Call<RtuDeleteCallForwardingSettingsResultApiEntity>

    /**
     * Do-not-disturb changes likewise parse into their own result entity.
     */
    @POST("get2.aspx?user")
    fun editDoNotDisturbSettings(@Body body: RequestBody): Call<RtuEditDoNotDisturbResultApiEntity>
}
