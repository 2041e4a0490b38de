/*
 * Restores the softphone after device boot when a user is logged in and autostart is enabled.
 * Dependencies are taken from the application container on first use, and the DND status update
 * runs before the forced registration update.
 */
package ru.bralelix.rtuclient.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.core.gcm.CloudMessagingReceiver
import ru.bralelix.rtuclient.extensions.getTAG

class AutostartBroadcastReceiver : BroadcastReceiver() {

    // Looked up on first use: a manifest receiver may be instantiated before the container exists.
    private val settingsRepository by lazy { SoftphoneApplication.di.settingsRepository }
    private val localAccountGateway by lazy { SoftphoneApplication.di.localAccountGateway }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            Log.e(getTAG(), "Something went wrong, context is null")
            return
        }

        // Only a non-null intent is filtered by action; a null intent falls through to the login
        // and autostart checks as if it were a boot broadcast.
        if (intent != null) {
            Log.e(getTAG(), "receive action ${intent.action}")
            if (Intent.ACTION_BOOT_COMPLETED != intent.getAction()) {
                return
            }
        }
        val localAccount = localAccountGateway.getLocalAccount()
        // isLoggedIn is null when no local account is stored, so a missing account and a
        // logged-out one both stop here.
        val isLoggedIn = localAccount?.isLoggedIn
        if (isLoggedIn != true) {
            return
        }
        val autostart = settingsRepository.autostart
        Log.d(getTAG(), "AutoStartEnabled: $autostart")
        if (autostart) {
            SoftphoneApplication.di.updateDndStatusUseCase.updateDNDStatus()
            SoftphoneApplication.di.updateRegistrationUseCase.updateRegistration(true)
            // CloudMessagingReceiver is started here only when Utils.hasOreo() is false;
            // otherwise only the DND and registration updates run.
            if (!Utils.hasOreo()) {
                context.startService(Intent(context, CloudMessagingReceiver::class.java))
            }
        }
    }
}
