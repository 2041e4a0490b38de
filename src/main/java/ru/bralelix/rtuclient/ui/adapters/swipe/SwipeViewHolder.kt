/*
 * Rows SwipeController can drag: it draws their swipeButtons right to left behind them.
 */
package ru.bralelix.rtuclient.ui.adapters.swipe

interface SwipeViewHolder<T> {
    var viewModel: T
    val swipeButtons: Array<SwipeButton>
}
