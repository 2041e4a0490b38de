/*
 * Base for response roots: it holds an optional Errors list of error entries plus an abstract
 * accessor pair for one typed command.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.ElementList

abstract class RtuBaseApiEntity<T> {
    @field:ElementList(entry = "error", name = "Errors", required = false)
    var errors: List<RtuErrorApiEntity>? = null

    abstract fun getCommand(): T?
    abstract fun setCommand(command: T?)
}
