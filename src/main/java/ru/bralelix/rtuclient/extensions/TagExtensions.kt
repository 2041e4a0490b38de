package ru.bralelix.rtuclient.extensions

/**
 * Log tag of any object: its class's simple name (the full name's tail for anonymous classes).
 */
val Any.TAG: String
    get() = tagOf(this)

internal fun tagOf(obj: Any): String {
    val cls = obj.javaClass
    val simple = cls.simpleName
    return if (simple.isNotEmpty()) simple else cls.name.substringAfterLast('.')
}
