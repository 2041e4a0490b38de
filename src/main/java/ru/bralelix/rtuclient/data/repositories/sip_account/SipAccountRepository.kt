/*
 * Defines an observable store for a single SIP account that callers can replace or clear.
 */
package ru.bralelix.rtuclient.data.repositories.sip_account

import androidx.lifecycle.LiveData
import ru.bralelix.rtuclient.model.SipAccount

interface SipAccountRepository {
    val sipAccount: LiveData<SipAccount?>

    fun saveSipAccount(sipAccount: SipAccount)
    fun removeAccount()
}
