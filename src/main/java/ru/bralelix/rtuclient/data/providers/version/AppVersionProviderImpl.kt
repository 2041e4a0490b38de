/*
 * Reads the package versionName once at construction and caches it, so every getAppVersion call
 * returns the same string.
 */
package ru.bralelix.rtuclient.data.providers.version

import android.content.Context
import ru.bralelix.rtuclient.common.RtuLog

class AppVersionProviderImpl(context: Context) : AppVersionProvider {
    private val mAppVersion: String

    init {
        // A null or empty name, including one caused by any lookup exception, is logged as an
        // error and stored as "unknown".
        mAppVersion = determineVersion(context).let {
            if (it.isNullOrEmpty()) {
                RtuLog.e("Can't determine app version")
                "unknown"
            } else it
        }
    }

    private fun determineVersion(context: Context): String? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (ex: Exception) {
            null
        }
    }

    override fun getAppVersion(): String {
        return mAppVersion
    }
}
