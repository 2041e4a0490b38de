/*
 * Wraps the remote contact and group requests of the api held by ApiManager. Every method reads
 * apiManager.api on each call and returns the api's call unchanged. When no api exists, it returns
 * a RemoteContactsGatewayErrorCall instead. Nothing is sent until the caller executes or enqueues
 * the returned call.
 */
package ru.bralelix.rtuclient.data.gateways

import ru.bralelix.rtuclient.core.api.ApiManager
import ru.bralelix.rtuclient.core.api.RtuApiCall
import ru.bralelix.rtuclient.model.RtuContact

class RemoteContactsGateway(private val apiManager: ApiManager) {

    /**
     * The timestamp is forwarded unchanged to getContactsV2.
     */
    fun getContacts(timestamp: Long): RtuApiCall<List<RtuContact>> = apiManager.api?.getContactsV2(timestamp) ?: createError()

    /**
     * contactGuid, groupGuid, email and vcard may be null and are passed to the api as is. The
     * call yields a String from the api.
     */
    fun createContact(contactGuid: String?, groupGuid: String?, name: String, number: String, email: String?, vcard: String?): RtuApiCall<String> =
        apiManager.api?.createContact(contactGuid, groupGuid, name, number, email, vcard) ?: createError()

    /**
     * Unlike createContact, this requires a non-null vcard.
     */
    fun editContact(guid: String, name: String, number: String, email: String?, vcard: String): RtuApiCall<Boolean> =
        apiManager.api?.editContact(guid, name, number, email, vcard) ?: createError()

    fun deleteContact(groupGuid: String, guid: String): RtuApiCall<Boolean> = apiManager.api?.deleteContact(groupGuid, guid) ?: createError()

    fun getVCard(guid: String): RtuApiCall<String> = apiManager.api?.getVCard(guid) ?: createError()

    fun createGroup(groupTitle: String): RtuApiCall<String> = apiManager.api?.createGroup(groupTitle) ?: createError()

    fun editGroup(groupGuid: String, title: String): RtuApiCall<Boolean> = apiManager.api?.editGroup(groupGuid, title) ?: createError()

    fun deleteGroup(groupGuid: String): RtuApiCall<Boolean> = apiManager.api?.deleteGroup(groupGuid) ?: createError()

    fun addContactToGroup(contactGuid: String, groupGuid: String): RtuApiCall<Boolean> = apiManager.api?.addContactToGroup(contactGuid, groupGuid) ?: createError()

    private fun <T> createError(): RtuApiCall<T> = RemoteContactsGatewayErrorCall()
}
