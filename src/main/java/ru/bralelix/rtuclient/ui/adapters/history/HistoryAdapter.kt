/*
 * Shows history entries in a RecyclerView, with several row layouts and an optional multi-select
 * mode. Each item's view type is a layout resource id that it gets through
 * HistoryAdapterTypesFactory. The adapter inflates that layout and asks the same factory for the
 * matching holder. Selection state lives on the view models as isChecked, and the selection
 * queries read it from there. The swipe controller exists only after the adapter is attached to a
 * RecyclerView.
 */
package ru.bralelix.rtuclient.ui.adapters.history

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import ru.bralelix.rtuclient.ui.adapters.history.holders.HistoryViewHolder
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryViewModel
import ru.bralelix.rtuclient.ui.adapters.swipe.SwipeController

class HistoryAdapter(
    context: Context
) : RecyclerView.Adapter<HistoryViewHolder<HistoryViewModel>>() {
    var items: List<HistoryViewModel> = listOf()
        set(value) {
            field = value
            // Any replacement of the list redraws every row; no per-item diffing is done.
            notifyDataSetChanged()
        }
    var selectMode: Boolean = false
        set(value) {
            val oldMode = field
            field = value
            // Changing the mode, in either direction, clears every check and rebinds all rows;
            // setting the same value again keeps the selection.
            if (value != oldMode)
                selectAllItems(false)
        }
    private var swipeController: SwipeController? = null
    /**
     * Before attachment there is no controller, so this reads false and writes are ignored.
     */
    var swipeEnabled: Boolean
        get() = swipeController?.swipeEnabled ?: false
        set(value) {
            swipeController?.swipeEnabled = value
        }
    val selectedItems: List<HistoryViewModel>
        get() = items.filter { it.isChecked }
    val isNothingSelected: Boolean
        get() = items.none { it.isChecked }
    val isAllSelected: Boolean
        get() = items.all { it.isChecked }
    private val typesFactory: HistoryAdapterTypesFactory =
        HistoryAdapterTypesFactory(context)

    fun selectAllItems(select: Boolean) {
        items.forEach { it.isChecked = select }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): HistoryViewHolder<HistoryViewModel> {
        // viewType is the layout id itself, so it can be inflated directly.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        val holder = typesFactory.createHolder(viewType, view)
        holder.selectMode = this.selectMode
        return holder
    }

    override fun onBindViewHolder(
        holder: HistoryViewHolder<HistoryViewModel>,
        position: Int
    ) {
        // The mode is pushed again on bind because recycled holders may carry a stale mode.
        holder.selectMode = this.selectMode
        holder.bind(items[position])
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type(typesFactory)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Each attachment builds a new controller and touch helper and replaces the reference kept
        // here.
        val swipeCtr = SwipeController(recyclerView)
        ItemTouchHelper(swipeCtr).attachToRecyclerView(recyclerView)
        swipeController = swipeCtr
    }

}
