/*
 * Holds an error read from XML attributes. A missing attribute fails parsing, so code stays -1
 * only on instances built directly.
 */
package ru.bralelix.rtuclient.core.api.entity

import org.simpleframework.xml.Attribute

internal class RtuErrorApiEntity {
    @field:Attribute
    lateinit var reason: String   // Текст ошибки

    @field:Attribute
    var code: Int = -1  // Код ошибки
}
