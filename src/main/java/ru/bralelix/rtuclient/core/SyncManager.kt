/*
 * Syncs the device contacts of this app's account with the server's contact list.
 * requestContactsSync asks the Android sync framework for a manual expedited sync, and
 * syncContacts does the work on an IO coroutine: it prepares the local contacts, fetches the
 * server list and hands both to performNewSync. performNewSync pairs contacts by guid into one
 * operation each, runs them in order, and reports start, progress per item and finish through the
 * app event manager. Every coroutine shares one Job, so cancel stops a running sync and the scope
 * starts nothing new afterwards.
 */
package ru.bralelix.rtuclient.core

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.common.Constants
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.data.gateways.RemoteContactsGateway
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository
import ru.bralelix.rtuclient.model.AndroidContactOperations
import ru.bralelix.rtuclient.model.RtuClientContact
import ru.bralelix.rtuclient.model.RtuContact
import ru.bralelix.rtuclient.model.RtuSystemInfo
import ru.bralelix.rtuclient.sync.ContactsSyncPeriod
import ru.bralelix.rtuclient.sync.MessagingContactUpdater
import ru.bralelix.rtuclient.sync.RtuClientContactOperation
import ru.bralelix.rtuclient.sync.RtuClientSyncOperation

class SyncManager(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val remoteContactsGateway: RemoteContactsGateway
) {

    /**
     * Parent of every sync coroutine; only cancel cancels it, and after that the scope cannot
     * start new work.
     */
    private val job = Job()
    private val scopeIO = CoroutineScope(job + Dispatchers.IO)

    fun requestContactsSync() {
        // With no account of this type there is nothing to sync, so nothing is requested.
        val account = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type))
            .firstOrNull() ?: return

        // The NEVER period requests nothing; any other period requests a sync at once, marked
        // manual and expedited.
        if (settingsRepository.contactsSyncPeriod != ContactsSyncPeriod.NEVER) {
            val bundle = Bundle()
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle)
        }
    }

    /**
     * Runs on Dispatchers.IO and returns at once, so the listener is called from that background
     * coroutine.
     */
    fun syncContacts(account: Account, listener: ContactsSyncListener) {
        scopeIO.launch {
            try {
                // Makes the account's contacts visible before they are read and edited.
                AndroidContactOperations.setAccountContactsVisibility(context, account, true)
                RtuLog.i("contacts", "performSync: getting local contacts")
                Log.i("contacts", "performSync: getting local contacts")
                RtuLog.d("contacts", "performSync: getting system info")
                Log.d("contacts", "performSync: getting system info")
                RtuLog.d("contacts", "{")
                //получаем информацию о локальных контактах
                val localContacts = AndroidContactOperations.getAllRtuClientContacts(context, account)
                //выводим в лог локальные контакты
                localContacts.forEach { contact ->
                    RtuLog.d("contacts", "localContact: $contact")
                }

                RtuLog.d("contacts", "}")
                RtuLog.i("contacts", "performSync: modifyAllContactsWithRTUConnection")
                AndroidContactOperations.modifyAllContactsWithRTUConnection(context, account)
                MessagingContactUpdater.update(context)
                RtuLog.d("contacts", "}")
                //Получаем с сервера информацию о контактах
                val serverContacts = remoteContactsGateway.getContacts(0).execute()
                // A mutable copy is passed because performNewSync removes matched entries from it.
                performNewSync(context, remoteContactsGateway, localContacts, serverContacts.toMutableList())
                RtuLog.i("contacts", "performSync (ok)")
            } catch (e: Exception) {
                RtuLog.e("Sync: exception: ", e)
                listener.onError()
            }
            listener.onReady()
        }
    }

    fun cancel() {
        job.cancel()
    }

    //список контактов в локальной книге
    //список контактов на сервере
    private fun performNewSync(
        context: Context,
        remoteContactsGateway: RemoteContactsGateway,
        localContacts: List<RtuClientContact>,
        serverContacts: MutableList<RtuContact>
    ) {
        val currentThread = Thread.currentThread()
        RtuLog.i("contacts", "performNewSync() in thread " + currentThread)
        // Holds one operation per local contact plus one per server contact left unmatched.
        val contactOperations = ArrayList<RtuClientSyncOperation>()
        // The start, progress and finish events all use EVENT_RTU_CONTACT_SYNC and are told apart
        // by the EXTRA_CONTACT_SYNC extra.
        SoftphoneApplication.di.eventManager.raiseNewEvent(
            Constants.EVENT_RTU_CONTACT_SYNC,
            Intent().putExtra("EXTRA_CONTACT_SYNC", "sync_started")
        )
        RtuLog.i("contacts", "performSync: building operations ")
        // перебираем контакты локальной книги
        for (localContact in localContacts) {
            //ищем в серверной книге контакт из локальной
            val serverContact = RtuContact.findContactByGuid(
                serverContacts,
                localContact.guid
            )
            // создаём класс операции с контактом
            contactOperations.add(
                RtuClientContactOperation(
                    context,
                    remoteContactsGateway, localContact, serverContact, RtuSystemInfo.favoriteGroupName
                )
            )

            // Removing each match leaves only server-only contacts in the list: 5 server contacts
            // with 3 matched leave 2, and each of those is then added with a null local side.
            if (serverContact != null) {
                serverContacts.remove(serverContact)
            }
        }
        //добавляем к списку операций операции для оставшихся серверных контактов
        if (serverContacts != null) {
            for (serverContact in serverContacts) {
                contactOperations.add(
                    RtuClientContactOperation(
                        context, remoteContactsGateway, null, serverContact, RtuSystemInfo.favoriteGroupName
                    )
                )
            }
        }
//отправляем в окно прогресс синхронизации
        val totalActions = contactOperations.size

        RtuLog.i("contacts", "perform operations: $totalActions")
        // Progress counts from 1, so with 4 operations the events read (1/4) through (4/4), each
        // raised before its operation runs.
        var i = 1
        for (operation in contactOperations) {
            RtuLog.i("contacts", "perfrom $i of $totalActions")
            val intent = Intent()
            intent.putExtra("EXTRA_CONTACT_SYNC", "EXTRA_CONTACT_SYNC_PROGRESS")
            val progressString = " ($i/$totalActions)"
            RtuLog.i("contacts", progressString)
            intent.putExtra("progress_info", progressString)
            SoftphoneApplication.di.eventManager.raiseNewEvent(Constants.EVENT_RTU_CONTACT_SYNC, intent)
            i++
            try {
                operation.perform()
            } catch (e: Exception) {
                RtuLog.e("some exception with performing synchronization: ", e)
            }
        }

        // Raised after every operation has run, whether or not any of them failed.
        val intent2 = Intent()
        intent2.putExtra("EXTRA_CONTACT_SYNC", "sync_finished")
        SoftphoneApplication.di.eventManager.raiseNewEvent(Constants.EVENT_RTU_CONTACT_SYNC, intent2)
    }

    /**
     * Callbacks from syncContacts, made on its IO coroutine.
     */
    interface ContactsSyncListener {
        fun onReady()
        fun onError()
    }
}
