/*
 * Callbacks for history rows: binding a new entry, the call and video-call swipe buttons, and
 * clicks and long clicks, each receiving the entry's view model.
 */
package ru.bralelix.rtuclient.ui.adapters.history

import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryViewModel

interface HistoryItemListener {

    fun onNewEntryBind(viewModel: HistoryViewModel)

    fun onSwipeButtonCallAction(viewModel: HistoryViewModel)

    fun onSwipeButtonVideoCallAction(viewModel: HistoryViewModel)

    fun onItemClick(viewModel: HistoryViewModel)

    fun onItemLongClick(viewModel: HistoryViewModel)

}
