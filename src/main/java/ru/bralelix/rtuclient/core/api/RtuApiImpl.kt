/*
 * Adapts the typed RtuApi operations to the Retrofit service by building a request body and
 * wrapping the resulting call with a conversion into a domain model. Token operations send
 * dedicated request objects carrying the configured domain. Every other operation runs the same
 * RtuRequestBuilder chain: makeRequest, an authorize step with the domain, one command, end, then
 * build. The built body goes to the matching RtuRetrofitApi method, and the lambda given to
 * RetrofitCallAdapter turns the parsed response entity into the result type, using a mapper class
 * or reading the command's result, guid or similar fields. Failures detected in the response are
 * raised as RtuApiParserException or RtuApiCommandException from inside that lambda.
 */
package ru.bralelix.rtuclient.core.api

import ru.bralelix.rtuclient.core.api.entity.RtuAuthTokenApiEntity
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiCommandException
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiParserException
import ru.bralelix.rtuclient.core.api.mapper.DoNotDisturbSettingsMapper
import ru.bralelix.rtuclient.core.api.mapper.RtuCallForwardingInfoMapper
import ru.bralelix.rtuclient.core.api.mapper.RtuContactInfoMapper
import ru.bralelix.rtuclient.core.api.mapper.RtuImLoginForNumberMapper
import ru.bralelix.rtuclient.core.api.mapper.RtuMissedCallsInfoMapper
import ru.bralelix.rtuclient.core.api.mapper.RtuSystemInfoMapper
import ru.bralelix.rtuclient.core.api.mapper.RtuTerminalsMapper
import ru.bralelix.rtuclient.core.api.mapper.RtuUserInfoMapper
import ru.bralelix.rtuclient.core.api.mapper.RtuVoiceMailMessageMapper
import ru.bralelix.rtuclient.core.api.requests.GetTokenRequest
import ru.bralelix.rtuclient.core.api.requests.RefreshTokenRequest
import ru.bralelix.rtuclient.model.DoNotDisturbSettings
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo
import ru.bralelix.rtuclient.model.RtuContact
import ru.bralelix.rtuclient.model.RtuServerMissedCall
import ru.bralelix.rtuclient.model.RtuSystemInfo
import ru.bralelix.rtuclient.model.RtuTerminals
import ru.bralelix.rtuclient.model.RtuUserInfo
import ru.bralelix.rtuclient.model.RtuVoicemailMessageInfo

/**
 * Holds no state besides the Retrofit service and the domain string, which is put into every
 * request it builds, so one instance can be shared across calls.
 */
class RtuApiImpl(private val api: RtuRetrofitApi, private val domain: String) : RtuApi {

    /**
     * Sends the credentials and domain in a GetTokenRequest; the conversion reads both tokens from
     * the response's command, and if command is absent the !! throws NullPointerException.
     */
    override fun getAuthToken(userName: String, password: String): RtuApiCall<AuthToken> =
        RetrofitCallAdapter<RtuAuthTokenApiEntity, AuthToken>(
                api.getAuthToken(GetTokenRequest(userName, password, domain))
            ) {
                AuthToken(it.command!!.accessToken, it.command!!.refreshToken)
            }

    /**
     * Passes the refresh token as a separate argument from the domain-only request body and
     * converts the response exactly as getAuthToken does.
     */
    override fun getAuthTokenByRefreshToken(refreshToken: String): RtuApiCall<AuthToken> =
        RetrofitCallAdapter<RtuAuthTokenApiEntity, AuthToken>(
            api.getAuthTokenByRefreshToken(refreshToken, RefreshTokenRequest(domain))
        ) {
            AuthToken(it.command!!.accessToken, it.command!!.refreshToken)
        }

    /**
     * Each builder call here creates a fresh body, so no request state leaks between operations;
     * the mapper is also created per conversion.
     */
    override fun getSystemInfo(): RtuApiCall<RtuSystemInfo> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .getSystemInfo()
            .end()
            .build()
        return RetrofitCallAdapter(api.getSystemInfo(body)) {
            RtuSystemInfoMapper().map(it)
        }
    }

    /**
     * The number is passed unchanged to the builder and the resulting string comes from
     * RtuImLoginForNumberMapper.
     */
    override fun getIMLoginForNumber(number: String): RtuApiCall<String> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .getIMLoginForNumber(number)
            .end()
            .build()
        return RetrofitCallAdapter(api.getIMLoginForNumber(body)) {
            RtuImLoginForNumberMapper().map(it)
        }
    }

    override fun getUserInfo(): RtuApiCall<RtuUserInfo> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .getUser()
            .end()
            .build()
        return RetrofitCallAdapter(api.getUserInfo(body)) {
            RtuUserInfoMapper().map(it)
        }
    }

    /**
     * Differs from getUserInfo only in the authorize step, which carries both the current and the
     * new password, and in using the separate getUserInfoNewPassword endpoint; the response is
     * mapped with the same RtuUserInfoMapper.
     */
    override fun getUserInfoWithNewPassword(
        currentPassword: String,
        newPassword: String,
    ): RtuApiCall<RtuUserInfo> {
        val body = RtuRequestBuilder.makeRequest()
            .authorizeWithNewPassword("", currentPassword, newPassword, domain)
            .getUser()
            .end()
            .build()
        return RetrofitCallAdapter(api.getUserInfoNewPassword(body)) {
            RtuUserInfoMapper().map(it)
        }
    }

    /**
     * The timestamp is forwarded unchanged to getContactList2, and the whole contact list comes
     * from RtuContactInfoMapper.
     */
    override fun getContactsV2(timestamp: Long): RtuApiCall<List<RtuContact>> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .getContactList2(timestamp)
            .end()
            .build()
        return RetrofitCallAdapter(api.getContacts2(body)) {
            RtuContactInfoMapper().map(it)
        }
    }

    /**
     * The nullable fields are handed to the builder as they are; returns the guid the server gives
     * the new contact.
     */
    override fun createContact(
        contactGuid: String?,
        groupGuid: String?,
        name: String,
        number: String,
        email: String?,
        vcard: String?,
    ): RtuApiCall<String> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .createContact(contactGuid, groupGuid, name, number, email, vcard)
            .end()
            .build()
        return RetrofitCallAdapter(api.createContact(body)) {
            // Both conditions must hold: a result of null or false, or a missing guid, throws
            // RtuApiParserException with the response text. For example result true with guid "g1"
            // yields "g1", while result null with guid "g1" throws.
            if (it.command?.result == true && it.command?.guid != null) {
                return@RetrofitCallAdapter it.command?.guid!!
            } else {
                throw RtuApiParserException("CreateContact error", it.toString())
            }
        }
    }

    override fun deleteContact(
        groupGuid: String?,
        guid: String,
    ): RtuApiCall<Boolean> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .deleteContact(groupGuid, guid)
            .end()
            .build()
        // Returns the command's result flag as it stands, so a server-side refusal comes back as
        // false rather than an exception; only a missing command throws.
        return RetrofitCallAdapter(api.deleteContact(body)) {
            it.command!!.result
        }
    }

    override fun editContact(
        guid: String,
        name: String?,
        number: String?,
        email: String?,
        vcard: String?,
    ): RtuApiCall<Boolean> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .editContact(guid, name, number, email, vcard)
            .end()
            .build()
        return RetrofitCallAdapter(api.editContact(body)) {
            it.command!!.result
        }
    }

    override fun getVCard(
        guid: String,
    ): RtuApiCall<String> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .getVCard(guid)
            .end()
            .build()
        return RetrofitCallAdapter(api.getVCard(body)) {
            // Checks vCard first so that a missing card is reported as RtuApiCommandException with
            // a reason instead of failing on the !! below.
            if (it.command!!.vCard == null) {
                throw RtuApiCommandException(reason = "vCard is empty")
            }
            it.command!!.vCard!!
        }
    }

    override fun createGroup(
        title: String,
    ): RtuApiCall<String> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .createGroupContact(title)
            .end()
            .build()
        return RetrofitCallAdapter(api.createGroup(body)) {
            // Looser than createContact: any result other than false is accepted, so result null
            // with guid "g1" returns "g1"; only an explicit false or a missing guid throws.
            if (it.command?.result != false && it.command?.guid != null) {
                return@RetrofitCallAdapter it.command?.guid!!
            } else {
                throw RtuApiParserException("Create group error", it.toString())
            }
        }
    }

    override fun deleteGroup(
        guid: String,
    ): RtuApiCall<Boolean> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .deleteGroupContact(guid)
            .end()
            .build()
        // Group delete, group edit and adding a contact to a group all return the command's result
        // flag directly, as the contact edit and delete do.
        return RetrofitCallAdapter(api.deleteGroup(body)) {
            it.command!!.result
        }
    }

    override fun editGroup(
        guid: String,
        name: String,
    ): RtuApiCall<Boolean> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .editGroupContact(guid, name)
            .end()
            .build()
        return RetrofitCallAdapter(api.editGroup(body)) {
            it.command!!.result
        }
    }

    override fun addContactToGroup(
        contactGuid: String,
        groupGuid: String,
    ): RtuApiCall<Boolean> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .addContactToGroup(contactGuid, groupGuid)
            .end()
            .build()
        return RetrofitCallAdapter(api.addContactToGroup(body)) {
            it.command!!.result
        }
    }

    /**
     * The terminal list is built entirely by RtuTerminalsMapper from the response.
     */
    override fun getUserTerminals(): RtuApiCall<RtuTerminals> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .getUserTerminal()
            .end()
            .build()

        return RetrofitCallAdapter(api.getUserTerminals(body)) {
            RtuTerminalsMapper().map(it)
        }
    }

    /**
     * Title, call-receiving flag and device token go to the builder unchanged; the new terminal's
     * id is the result.
     */
    override fun createUserTerminal(
        title: String,
        enabledReceivingCall: Boolean,
        deviceToken: String,

    ): RtuApiCall<String> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .createUserTerminal(title, enabledReceivingCall, deviceToken)
            .end()
            .build()

        return RetrofitCallAdapter(api.createUserTerminal(body)) {
            // Only fields that are present but empty count as a failure
            val success = it.command?.result ?: true
                    && (it.command?.terminalId?.isEmpty() ?: false) ==false
                    && (it.command?.login?.isEmpty() ?: false)== false
                    && (it.command?.password?.isEmpty() ?: false)== false

            if (success == false) {
                // When the response carries no code, -4 is used, and the server's reason plus the
                // full response text go into the exception.
                throw RtuApiCommandException(it.command?.code ?: -4,
                    "Create user terminal error: ${it.command?.reason}", it.toString())
            }
            it.command?.terminalId!!
        }
    }

    override fun deleteUserTerminal(
        id: String,
    ): RtuApiCall<Boolean> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .deleteUserTerminal(id)
            .end()
            .build()

        // Unlike the other boolean operations, the result flag is not returned: a missing result
        // or missing command counts as success and yields true, and only an explicit false throws
        // RtuApiCommandException.
        return RetrofitCallAdapter(api.deleteUserTerminal(body)) {
            if (it.command?.result == false) {
                throw RtuApiCommandException(it.command?.code ?: -4,
                    "Delete user terminal error: ${it.command?.reason}", it.toString())
            }
            true
        }
    }

    override fun editUserTerminal(
        id: String,
        title: String,
        enabledReceivingCall: Boolean,
        deviceToken: String,
    ): RtuApiCall<Boolean> {
        // Sends the terminal id together with all three editable values on each edit.
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .editUserTerminal(id, title, enabledReceivingCall, deviceToken)
            .end()
            .build()

        return RetrofitCallAdapter(api.editUserTerminal(body)) {
            it.command!!.result
        }
    }

    /**
     * Reuses the call-forwarding request and the getRtuCallForwarding endpoint; only the mapper
     * differs from getCallForwardingSettings, so both read the same response shape.
     */
    override fun getDoNotDisturbSettings(): RtuApiCall<DoNotDisturbSettings> {

        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .getCallForwardingSettings()
            .end()
            .build()

        return RetrofitCallAdapter(api.getRtuCallForwarding(body)) {
            DoNotDisturbSettingsMapper().map(it)
        }
    }

    override fun editDoNotDisturbSettings(
        isEnabled: Boolean,
        guid: String,
    ): RtuApiCall<Boolean> {
        // The builder takes the guid first and the flag second, the reverse of this method's
        // parameter order.
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .editDoNotDisturbSettings(guid, isEnabled)
            .end()
            .build()
        return RetrofitCallAdapter(api.editDoNotDisturbSettings(body)) {
            it.command!!.result
        }
    }

    /**
     * Same request and endpoint as getDoNotDisturbSettings, converted into a list by
     * RtuCallForwardingInfoMapper.
     */
    override fun getCallForwardingSettings(): RtuApiCall<List<RtuCallForwardingInfo>> {

        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .getCallForwardingSettings()
            .end()
            .build()

        return RetrofitCallAdapter(api.getRtuCallForwarding(body)) {
            RtuCallForwardingInfoMapper().map(it)
        }
    }

    override fun deleteCallForwardingSettings(
        infoList: List<RtuCallForwardingInfo>,
    ): RtuApiCall<Boolean> {
        // Delete, edit and create of call-forwarding settings each pass the whole list into one
        // request and report a single result flag for it, not one per entry.
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .deleteCallForwardingSettings(infoList)
            .end()
            .build()
        return RetrofitCallAdapter(api.deleteCallForwardingSettings(body)) {
            it.command!!.result
        }
    }

    override fun editCallForwardingSettings(
        infoList: List<RtuCallForwardingInfo>,
    ): RtuApiCall<Boolean> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .editCallForwardingSettings(infoList)
            .end()
            .build()
        return RetrofitCallAdapter(api.editCallForwardingSettings(body)) {
            it.command!!.result
        }
    }

    override fun createCallForwardingSettings(
        infoList: List<RtuCallForwardingInfo>,
    ): RtuApiCall<Boolean> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .createCallForwardingSettings(infoList)
            .end()
            .build()
        return RetrofitCallAdapter(api.createCallForwardingSettings(body)) {
            it.command!!.result
        }
    }

    override fun getServerMissedCalls(): RtuApiCall<List<RtuServerMissedCall>> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .getMissedCalls()
            .end()
            .build()

        // The list of missed calls stored on the server is produced by RtuMissedCallsInfoMapper.
        return RetrofitCallAdapter(api.getServerMissedCalls(body)) {
            RtuMissedCallsInfoMapper().map(it)
        }
    }

    override fun deleteServerMissedCalls(
        guids: List<String>,
    ): RtuApiCall<Boolean> {
        // All guids are sent in one request, and the returned flag covers the whole batch.
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .deleteMissedCalls(guids)
            .end()
            .build()

        return RetrofitCallAdapter(api.deleteServerMissedCalls(body)) {
            it.command!!.result
        }
    }

    override fun getVoicemailMessages(): RtuApiCall<List<RtuVoicemailMessageInfo>> {
        val body = RtuRequestBuilder.makeRequest()
            .authorize("", "", domain)
            .getVoicemailMessages()
            .end()
            .build()

        // Voicemail messages are mapped into a list by RtuVoiceMailMessageMapper; note that the
        // Retrofit method name spells VoiceMail differently from this override.
        return RetrofitCallAdapter(api.getVoiceMailMessages(body)) {
            RtuVoiceMailMessageMapper().map(it)
        }
    }
}
