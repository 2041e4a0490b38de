package ru.bralelix.rtuclient.extensions

/**
 * Function form of [TAG]; lives in its own file because both compile to getTAG(Object).
 */
fun Any.getTAG(): String = tagOf(this)
