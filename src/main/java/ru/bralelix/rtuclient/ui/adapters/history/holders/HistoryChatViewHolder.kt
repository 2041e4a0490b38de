/*
 * Draws a chat-history row. After the base bind, it sets a message preview from the entry's
 * description and the date from its timestamp.
 */
package ru.bralelix.rtuclient.ui.adapters.history.holders

import android.content.Context
import android.view.View
import android.widget.TextView
import org.bralelix.webrtc.sip.CallDirection
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryChatViewModel

class HistoryChatViewHolder(itemView: View, context: Context)
    : HistoryViewHolder<HistoryChatViewModel>(itemView, context) {

    private val tvMessagePreview: TextView
    private val tvDate: TextView

    init {
        tvMessagePreview = itemView.findViewById(R.id.tvMessagePreview)
        tvDate = itemView.findViewById(R.id.tvDate)
    }

    override fun bind(item: HistoryChatViewModel) {
        super.bind(item)
        val callLog = item.data

        callLog.also {
            // Incoming messages show the description alone, with null shown as empty text. Any
            // other direction prefixes the message_copy_me string and a space, so a null
            // description leaves only that prefix.
            tvMessagePreview.text = when (it.direction) {
                CallDirection.Incoming -> callLog.description
                    ?: ""
                else -> context.getString(R.string.message_copy_me) + " " + (callLog.description ?: "")
            }
        }
        bindDate(tvDate, callLog.timestamp)
    }
}
