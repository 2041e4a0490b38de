/*
 * Base for all history rows. It finds the shared views once, wires the click, long-click and
 * checkbox handlers and two swipe buttons, and fills the common fields in bind. Subclasses call
 * super.bind first, then fill their own views, using bindDate for dates. Every handler reads the
 * viewModel field at event time, so it acts on the item bound last. selectMode must be set before
 * bind for the checkbox to match.
 */
package ru.bralelix.rtuclient.ui.adapters.history.holders

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.extensions.setGone
import ru.bralelix.rtuclient.extensions.setVisible
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryViewModel
import ru.bralelix.rtuclient.ui.adapters.swipe.SwipeButton
import ru.bralelix.rtuclient.ui.adapters.swipe.SwipeViewHolder

abstract class HistoryViewHolder<T: HistoryViewModel>(itemView: View, protected val context: Context)
    : RecyclerView.ViewHolder(itemView), SwipeViewHolder<HistoryViewModel?> {

    private val historyItemView: View
    private val ivIcon: ImageView
    private val info: TextView
    private val tvTotalCalls: TextView
    private val cbxChecked: CheckBox
    /**
     * Both colours are resolved once here rather than on every bind.
     */
    private val unreadMessageColor: Int
    private val outgoingMessageColor: Int
    override var viewModel: HistoryViewModel? = null

    /**
     * Call and video-call buttons for the swipe layer. Their actions pass the currently bound
     * viewModel to its listener and do nothing while no item or listener is set.
     */
    final override val swipeButtons: Array<SwipeButton>

    /**
     * Read at click time and in bind; the checkbox display follows a change only after the row is
     * bound again.
     */
    var selectMode: Boolean = false

    init {
        historyItemView = itemView.findViewById(R.id.historyItemView)
        ivIcon = itemView.findViewById(R.id.ivIcon)
        info = itemView.findViewById(R.id.tvContactInfo)
        tvTotalCalls = itemView.findViewById(R.id.tvTotalCalls)
        cbxChecked = itemView.findViewById(R.id.cbxChecked)
        unreadMessageColor = ContextCompat.getColor(context, R.color.unread_message_color)
        outgoingMessageColor = ContextCompat.getColor(context, R.color.outgoing_message_color)

        swipeButtons = arrayOf(
            SwipeButton(ContextCompat.getDrawable(context, R.drawable.ic_call_white_large)!!,
                ContextCompat.getColor(context, R.color.dialpad_button_call_bg)) {viewModel?.listener?.onSwipeButtonCallAction(viewModel!!)},
            SwipeButton(ContextCompat.getDrawable(context, R.drawable.ic_video_white_large)!!,
                ContextCompat.getColor(context, R.color.dialpad_button_video_call_bg)) {viewModel?.listener?.onSwipeButtonVideoCallAction(viewModel!!)}
        )

        itemView.setOnClickListener {
            // In select mode a tap on the row flips the checkbox and copies its state into the
            // view model. onItemClick is then called in both modes.
            if(selectMode){
                cbxChecked.isChecked = !cbxChecked.isChecked
                viewModel?.isChecked = cbxChecked.isChecked
            }
            viewModel?.listener?.onItemClick(viewModel!!)
        }
        itemView.setOnLongClickListener {
            viewModel?.listener?.onItemLongClick(viewModel!!)
            // Returning true consumes the long press, so no click event follows it.
            true
        }
        // A direct tap on the checkbox stores its new state without calling onItemClick.
        cbxChecked.setOnClickListener {viewModel?.isChecked = (it as CheckBox).isChecked}
    }

    open fun bind(item: T){
        viewModel = item
        itemView.isFocusable = true

        val callLog = item.data

        when (callLog.image) {
            null -> ivIcon.setImageResource(R.drawable.ic_contact_picture_holo_light)
            else -> ivIcon.setImageURI(callLog.image)
        }

        // A positive missedCount shows, for example, "(3)" and paints both texts in the unread
        // colour. Zero or less passes the counter to setGone and uses the outgoing colour.
        val infoColor = if (callLog.missedCount > 0) {
            tvTotalCalls.text = "(" + callLog.missedCount + ")"
            setVisible(tvTotalCalls)
            unreadMessageColor
        } else {
            setGone(tvTotalCalls)
            outgoingMessageColor
        }
        tvTotalCalls.setTextColor(infoColor)
        info.setTextColor(infoColor)
        // Falls back to normalizedNumber when infoString is null.
        info.text = callLog.infoString ?: callLog.normalizedNumber

        // New entries notify the listener on every bind, so the call repeats when the same row is
        // bound again after scrolling. A new call gets a grey background and any other new entry
        // white. Old entries are always white, which also resets a recycled row.
        when (callLog.isNewEntry) {
            true -> {
                viewModel?.listener?.onNewEntryBind(viewModel!!)
                if (callLog.isCall) {
                    historyItemView.setBackgroundColor(Color.rgb(223, 223, 223))
                } else {
                    historyItemView.setBackgroundColor(Color.WHITE)
                }
            }
            else -> {
                historyItemView.setBackgroundColor(Color.WHITE)
            }
        }

        // Both branches set the checkbox, so a recycled holder never keeps the previous item's
        // state.
        when (selectMode) {
            true -> {
                setVisible(cbxChecked)
                cbxChecked.isChecked = item.isChecked
            }
            else -> setGone(cbxChecked)
        }
    }

    /**
     * A zero timestamp passes the view to setGone. Otherwise the view shows the time relative to
     * now at minute resolution, such as "5 minutes ago" for a timestamp 300000 ms back.
     */
    protected fun bindDate(tvDate: TextView, timestamp: Long) {
        when (timestamp) {
            0L -> setGone(tvDate)
            else -> {
                setVisible(tvDate)
                tvDate.text = DateUtils.getRelativeTimeSpanString(timestamp,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS)
            }
        }
    }
}
