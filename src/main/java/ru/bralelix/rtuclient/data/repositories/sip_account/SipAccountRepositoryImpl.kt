/*
 * Persists one SIP account in a private SharedPreferences file and mirrors it in LiveData. On
 * construction it loads whatever is stored and posts it. Saving posts the new account and then
 * writes every field, and removal posts null and clears the file. postValue delivers on the main
 * thread later, so the LiveData can still hold its previous value right after a call, and when
 * several posts happen quickly observers may see only the last one.
 */
package ru.bralelix.rtuclient.data.repositories.sip_account

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import ru.bralelix.rtuclient.model.SipAccount

class SipAccountRepositoryImpl(private val context: Context) : SipAccountRepository {

    companion object {
        private const val PREF_SIP_CONNECTION = "PREF_SIP_CONNECTION"
        private const val SIP_ID = "SIP_ID"
        private const val SIP_LOGIN = "SIP_LOGIN"
        private const val SIP_PASSWORD = "SIP_PASSWORD"
        private const val SIP_DOMAIN = "SIP_DOMAIN"
        private const val WEBRTC_TO_SIP_ADDR = "WEBRTC_TO_SIP_ADDR"
        private const val WEBRTC_TO_SIP_PORT = "WEBRTC_TO_SIP_PORT"
        private const val WEBRTC_TO_SIP_TRANSPORT = "WEBRTC_TO_SIP_TRANSPORT"
    }

    private val sipAccountLiveData = MutableLiveData<SipAccount?>()

    init {
        val sipAccount = loadSipAccount()
        sipAccountLiveData.postValue(sipAccount)
    }

    override val sipAccount: LiveData<SipAccount?>
        get() = sipAccountLiveData


    /**
     * The LiveData is updated before the disk write, and apply() writes asynchronously, so
     * observers can see the new account before it reaches disk.
     */
    override fun saveSipAccount(sipAccount: SipAccount) {
        sipAccountLiveData.postValue(sipAccount)

        val prefs = context.getSharedPreferences(PREF_SIP_CONNECTION, Context.MODE_PRIVATE)
        val edit = prefs.edit()
        edit.putString(SIP_ID, sipAccount.sipId)
        edit.putString(SIP_LOGIN, sipAccount.sipLogin)
        edit.putString(SIP_PASSWORD, sipAccount.sipPassword)
        edit.putString(SIP_DOMAIN, sipAccount.sipDomain)
        edit.putString(WEBRTC_TO_SIP_ADDR, sipAccount.webrtcToSipAddr)
        edit.putInt(WEBRTC_TO_SIP_PORT, sipAccount.webrtcToSipPort)
        edit.putString(WEBRTC_TO_SIP_TRANSPORT, sipAccount.webrtcToSipTransport)
        edit.apply()
    }

    override fun removeAccount() {
        sipAccountLiveData.postValue(null)

        val prefs = context.getSharedPreferences(PREF_SIP_CONNECTION, Context.MODE_PRIVATE)
        // clear() empties the whole PREF_SIP_CONNECTION file, not only the keys written by
        // saveSipAccount.
        prefs.edit().clear().apply()
    }

    // Returns null as soon as any stored string field is missing
    private fun loadSipAccount(): SipAccount? {
        val prefs = context.getSharedPreferences(PREF_SIP_CONNECTION, Context.MODE_PRIVATE)
        // Only the port has a default. If every string is stored but the port key is absent, the
        // account is built with port 8447, whereas any missing string yields null.
        return SipAccount(
            sipId = prefs.getString(SIP_ID, null) ?: return null,
            sipLogin = prefs.getString(SIP_LOGIN, null) ?: return null,
            sipPassword = prefs.getString(SIP_PASSWORD, null) ?: return null,
            sipDomain = prefs.getString(SIP_DOMAIN, null) ?: return null,
            webrtcToSipAddr = prefs.getString(WEBRTC_TO_SIP_ADDR, null) ?: return null,
            webrtcToSipPort = prefs.getInt(WEBRTC_TO_SIP_PORT, 8447),
            webrtcToSipTransport = prefs.getString(WEBRTC_TO_SIP_TRANSPORT, null) ?: return null
        )
    }

}
