/*
 * Exposes one string that identifies this device to callers.
 */
package ru.bralelix.rtuclient.data.providers.device_id

interface UniqueDeviceIdProvider {
    val uniqueDeviceId: String
}
