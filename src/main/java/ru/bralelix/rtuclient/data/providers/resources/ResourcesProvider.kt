/*
 * Lookup of resource strings by id, with optional format arguments.
 */
package ru.bralelix.rtuclient.data.providers.resources

interface ResourcesProvider {
    fun getString(resId: Int, vararg formatArgs: Any): String
}
