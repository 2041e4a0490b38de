/*
 * Draws a draft row. After the base bind, the draft text follows the draft label string and ": ";
 * a draft of "hello" shows as "<label>: hello".
 */
package ru.bralelix.rtuclient.ui.adapters.history.holders

import android.content.Context
import android.view.View
import android.widget.TextView
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryDraftViewModel

class HistoryDraftViewHolder(itemView: View, context: Context)
    : HistoryViewHolder<HistoryDraftViewModel>(itemView, context) {

    private val tvDraft: TextView

    init {
        tvDraft = itemView.findViewById(R.id.tvDraft)
    }

    override fun bind(item: HistoryDraftViewModel) {
        super.bind(item)

        val draftText =  context.getString(R.string.draft) + ": " + item.draft
        tvDraft.text = draftText
    }
}
