/*
 * Contract for reading the application's version name as a string.
 */
package ru.bralelix.rtuclient.data.providers.version

interface AppVersionProvider {

    /**
     * Get application version.
     */
    fun getAppVersion(): String
}
