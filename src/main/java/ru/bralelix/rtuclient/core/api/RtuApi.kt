/*
 * Declares the operations the app performs against the RTU server, each returning a deferred
 * RtuApiCall that sends nothing until the caller invokes execute(), which blocks and may throw
 * RtuApiException, or enqueue() with a listener. Parameters and results use app model types and
 * plain values, not the XML entity types returned by RtuRetrofitApi.
 */
package ru.bralelix.rtuclient.core.api

import ru.bralelix.rtuclient.model.DoNotDisturbSettings
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo
import ru.bralelix.rtuclient.model.RtuContact
import ru.bralelix.rtuclient.model.RtuServerMissedCall
import ru.bralelix.rtuclient.model.RtuSystemInfo
import ru.bralelix.rtuclient.model.RtuTerminals
import ru.bralelix.rtuclient.model.RtuUserInfo
import ru.bralelix.rtuclient.model.RtuVoicemailMessageInfo

interface RtuApi {

    /**
     * Logs in with credentials; the returned AuthToken carries both tokens, either of which may be
     * null.
     */
    fun getAuthToken(userName: String, password: String): RtuApiCall<AuthToken>

    /**
     * Obtains a new token pair from the refresh token alone, without the password.
     */
    fun getAuthTokenByRefreshToken(refreshToken: String): RtuApiCall<AuthToken>

    /**
     * @param timestamp время последней синхронизации
     * @return список контактов
     */
    fun getContactsV2(timestamp: Long): RtuApiCall<List<RtuContact>>

    fun getVCard(guid: String): RtuApiCall<String>

    /**
     * Only name and number are required; contactGuid, groupGuid, email and vcard may each be null.
     */
    fun createContact(contactGuid: String?, groupGuid: String?, name: String, number: String,
                      email: String?, vcard: String?): RtuApiCall<String>

    /**
     * Only guid is non-null; name, number, email and vcard may each be passed as null.
     */
    fun editContact(guid: String, name: String?, number: String?,
                    email: String?, vcard: String?): RtuApiCall<Boolean>

    fun deleteContact(groupGuid: String?, guid: String): RtuApiCall<Boolean>

    fun addContactToGroup(contactGuid: String, groupGuid: String): RtuApiCall<Boolean>

    fun getUserInfo(): RtuApiCall<RtuUserInfo>

    fun getUserInfoWithNewPassword(currentPassword: String, newPassword: String): RtuApiCall<RtuUserInfo>

    fun getCallForwardingSettings(): RtuApiCall<List<RtuCallForwardingInfo>>

    fun getDoNotDisturbSettings(): RtuApiCall<DoNotDisturbSettings>

    fun getSystemInfo(): RtuApiCall<RtuSystemInfo>

    fun getServerMissedCalls(): RtuApiCall<List<RtuServerMissedCall>>

    /**
     * Takes several guids at once, so one call removes a batch of missed calls, with a single
     * Boolean for the outcome.
     */
    fun deleteServerMissedCalls(guids: List<String>): RtuApiCall<Boolean>

    fun getVoicemailMessages(): RtuApiCall<List<RtuVoicemailMessageInfo>>

    fun createGroup(title: String): RtuApiCall<String>

    fun deleteGroup(guid: String): RtuApiCall<Boolean>

    fun editGroup(guid: String, name: String): RtuApiCall<Boolean>

    fun getUserTerminals(): RtuApiCall<RtuTerminals>

    fun createUserTerminal(title: String, enabledReceivingCall: Boolean, deviceToken: String): RtuApiCall<String>

    fun editUserTerminal(id: String, title: String, enabledReceivingCall: Boolean, deviceToken: String): RtuApiCall<Boolean>

    fun deleteUserTerminal(id: String): RtuApiCall<Boolean>

    fun getIMLoginForNumber(number: String): RtuApiCall<String>

    /**
     * The three call-forwarding mutations each take a whole list of settings rather than a single
     * entry.
     */
    fun createCallForwardingSettings(infoList: List<RtuCallForwardingInfo>): RtuApiCall<Boolean>

    fun editCallForwardingSettings(infoList: List<RtuCallForwardingInfo>): RtuApiCall<Boolean>

    fun deleteCallForwardingSettings(infoList: List<RtuCallForwardingInfo>): RtuApiCall<Boolean>

    fun editDoNotDisturbSettings(isEnabled: Boolean, guid: String): RtuApiCall<Boolean>



}
