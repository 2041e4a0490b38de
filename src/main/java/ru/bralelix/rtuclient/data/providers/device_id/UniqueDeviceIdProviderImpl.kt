/*
 * Computes the device identifier once at construction and logs both the value and its length.
 */
package ru.bralelix.rtuclient.data.providers.device_id

import android.content.Context
import android.provider.Settings
import ru.bralelix.rtuclient.common.RtuLog

/**
 * Идентификатор устройства: (Settings.Secure.ANDROID_ID + packageName).hashCode()
 */
class UniqueDeviceIdProviderImpl(context: Context) : UniqueDeviceIdProvider {

    /**
     * String.hashCode gives a 32-bit Int, so the text is 1 to 11 characters, with a leading minus
     * when the hash is negative.
     */
    override val uniqueDeviceId: String = (
        Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) + context.packageName
        ).hashCode().toString()

    init {
        RtuLog.i("Unique device ID: $uniqueDeviceId")
        RtuLog.i("Unique device length: ${uniqueDeviceId.length}")
    }
}
