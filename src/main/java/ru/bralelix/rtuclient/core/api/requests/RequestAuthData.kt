/*
 * Holds the auth block's child elements; newPassword is optional, so a null value leaves
 * new_password out.
 */
package ru.bralelix.rtuclient.core.api.requests

import org.simpleframework.xml.Element

class RequestAuthData(
    @field:Element
    val login: String,

    @field:Element
    val password: String,

    @field:Element
    val domain: String,

    @field:Element(required = false, name = "new_password")
    val newPassword: String? = null
)
