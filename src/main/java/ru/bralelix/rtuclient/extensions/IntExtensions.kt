/*
 * Converts px and dp using the system display density, truncating: at density 2.75, 10.toPx() is
 * 27.
 */
package ru.bralelix.rtuclient.extensions

import android.content.res.Resources

fun Int.toDp(): Int {
    val dp = (this / Resources.getSystem().displayMetrics.density).toInt()
    return dp
}

fun Int.toPx(): Int {
    val px = (this * Resources.getSystem().displayMetrics.density).toInt()
    return px
}
