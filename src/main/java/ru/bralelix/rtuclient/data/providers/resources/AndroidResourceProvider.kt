/*
 * Resolves string resources through the Context, calling the formatting overload only when at
 * least one format argument is given.
 */
package ru.bralelix.rtuclient.data.providers.resources

import android.content.Context

class AndroidResourceProvider(
        private val context: Context
) : ResourcesProvider {

    override fun getString(resId: Int, vararg formatArgs: Any): String {
        return if (formatArgs.isEmpty()) {
            context.getString(resId)
        } else {
            context.getString(resId, *formatArgs)
        }
    }
}
