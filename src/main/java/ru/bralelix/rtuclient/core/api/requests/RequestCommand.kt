/*
 * Holds the command element's attributes; the class is open so requests can subclass it to add
 * child elements.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Attribute

open class RequestCommand(
    @field:Attribute var name: String,
    @field:Attribute var table: String,
    @field:Attribute(required = false) var version: String? = null
)
