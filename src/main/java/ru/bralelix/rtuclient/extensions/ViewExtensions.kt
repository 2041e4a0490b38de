package ru.bralelix.rtuclient.extensions

import android.view.View

/**
 * GONE frees the layout space; INVISIBLE below keeps it reserved.
 */
fun View.setGone(){
    this.visibility = View.GONE
}

fun View.setVisible(){
    this.visibility = View.VISIBLE
}

fun View.setInvisible(){
    this.visibility = View.INVISIBLE
}

/**
 * Plain-call forms: setGone(a, b) hides every given view, setVisible(a, b) shows them.
 */
fun setGone(vararg views: View) {
    views.forEach { it.visibility = View.GONE }
}

fun setVisible(vararg views: View) {
    views.forEach { it.visibility = View.VISIBLE }
}
