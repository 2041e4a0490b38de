/*
 * Maps history view-model kinds to row layouts and builds the view holders for those layouts. The
 * layout resource id serves as the RecyclerView view type, so one number chooses both what is
 * inflated and which holder class wraps it. The overloads of type are picked by the argument's
 * static type, so each view model class resolves to its own layout. createHolder turns that id
 * back into a holder, and each holder receives the stored context.
 */
package ru.bralelix.rtuclient.ui.adapters.history

import android.content.Context
import android.view.View
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.ui.adapters.history.holders.HistoryCallViewHolder
import ru.bralelix.rtuclient.ui.adapters.history.holders.HistoryChatViewHolder
import ru.bralelix.rtuclient.ui.adapters.history.holders.HistoryDraftViewHolder
import ru.bralelix.rtuclient.ui.adapters.history.holders.HistoryViewHolder
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryCallViewModel
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryChatViewModel
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryDraftViewModel
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryViewModel

class HistoryAdapterTypesFactory(private val context: Context) {

    /**
     * The item argument is unused; only the overload choice matters.
     */
    fun type(item: HistoryCallViewModel): Int {
        return R.layout.item_history_call
    }

    fun type(item: HistoryChatViewModel): Int {
        return R.layout.item_history_chat
    }

    fun type(item: HistoryDraftViewModel): Int {
        return R.layout.item_history_draft
    }

    fun createHolder(type: Int, view: View): HistoryViewHolder<HistoryViewModel> =
        when(type) {
            // Each concrete holder is cast unchecked to the common generic holder type so the
            // adapter can bind any view model.
            R.layout.item_history_call -> HistoryCallViewHolder(view, context) as HistoryViewHolder<HistoryViewModel>
            R.layout.item_history_chat -> HistoryChatViewHolder(view, context) as HistoryViewHolder<HistoryViewModel>
            R.layout.item_history_draft -> HistoryDraftViewHolder(view, context) as HistoryViewHolder<HistoryViewModel>
            else -> throw IllegalArgumentException("Wrong view type")
        }

}
