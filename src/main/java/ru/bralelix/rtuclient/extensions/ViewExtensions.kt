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
