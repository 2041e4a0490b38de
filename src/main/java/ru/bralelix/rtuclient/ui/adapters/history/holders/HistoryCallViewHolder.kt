/*
 * Draws a call-history row. The base bind fills the shared fields, then up to three small icons
 * show the kind of each missed call, and the inherited bindDate sets the date line. Each icon is
 * picked from that call's direction and status.
 */
package ru.bralelix.rtuclient.ui.adapters.history.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.bralelix.webrtc.sip.CallDirection
import org.bralelix.webrtc.sip.SipCallLog
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.extensions.setGone
import ru.bralelix.rtuclient.extensions.setVisible
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryCallViewModel

class HistoryCallViewHolder(itemView: View, context: Context)
    : HistoryViewHolder<HistoryCallViewModel>(itemView, context) {

    /**
     * Three icon slots in layout order; slot i shows the call returned by getCall(i).
     */
    private val ivViewCallTypes: Array<ImageView>
    private val tvDate: TextView

    init {
        ivViewCallTypes = arrayOf(itemView.findViewById(R.id.ivViewCallType1),
            itemView.findViewById(R.id.ivViewCallType2),
            itemView.findViewById(R.id.ivViewCallType3))
        tvDate = itemView.findViewById(R.id.tvDate)
    }

    override fun bind(item: HistoryCallViewModel) {
        super.bind(item)
        val callLog = item.data
        // Every slot is passed to setGone first, because a recycled holder may still carry icons
        // from an earlier item.
        ivViewCallTypes.forEach { setGone(it) }
        when (item.data.missedCount) {
            0 -> ivViewCallTypes.forEach {
                setGone(it)
            }
            else -> (0..(minOf(3,callLog.missedCount) - 1)).forEach {
                setVisible(ivViewCallTypes[it])
                // When getCall returns null, the slot is still made visible but gets no new image.
                callLog.getCall(it)?.let { call -> setCallTypeIcon(ivViewCallTypes[it], call) }
            }
        }
        bindDate(tvDate, callLog.timestamp)
    }

    /**
     * For incoming calls, Aborted or Missed maps to the missed icon, Declined to the declined
     * icon, and anything else to the incoming icon. For any other direction, Aborted maps to the
     * error icon and anything else to outgoing.
     */
    private fun setCallTypeIcon(view: ImageView, item: SipCallLog) {
        with(view) {
            when (item.direction) {
                CallDirection.Incoming -> {
                    when (item.status) {
                        SipCallLog.CallStatus.Aborted, SipCallLog.CallStatus.Missed -> setImageResource(R.drawable.ic_calllog_missed)
                        SipCallLog.CallStatus.Declined -> setImageResource(R.drawable.ic_calllog_declined)
                        else -> setImageResource(R.drawable.ic_calllog_incoming)
                    }
                }
                else -> {
                    when (item.status) {
                        SipCallLog.CallStatus.Aborted -> setImageResource(R.drawable.ic_calllog_error)
                        else -> setImageResource(R.drawable.ic_calllog_outgoing)
                    }
                }
            }
        }
    }
}
