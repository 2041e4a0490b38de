/*
 * Turns a left drag on SwipeViewHolder rows into revealed action buttons through ItemTouchHelper.
 * While the finger is down, onChildDraw draws the buttons behind the row and toggles them by where
 * the row's right edge sits, vibrating on activation. On release the row stays open at the active
 * button, and clearView fires its action and resets it two seconds later.
 */
package ru.bralelix.rtuclient.ui.adapters.swipe

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class SwipeController(recyclerView: RecyclerView) : ItemTouchHelper.Callback() {

    companion object {
        private const val ON_SWIPE_BUTTON_ACTIVATED_VIBRATION_TIME = 50L
        private const val ON_SWIPE_BUTTON_ACTION_VIBRATION_TIME = 100L
    }

    private val vibrator = recyclerView.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    private val swipeButtonDrawRect = Rect()
    var swipeEnabled = true

    init {
        ItemTouchHelper(this).attachToRecyclerView(recyclerView)
    }


    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val flags = if (swipeEnabled && viewHolder is SwipeViewHolder<*>)
            ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT)
        else
            ItemTouchHelper.Callback.makeMovementFlags(0, 0)
        return flags
    }

    /**
     * An unreachable fling speed and a threshold of twice the row width mean release does not
     * dismiss the row.
     */
    override fun getSwipeEscapeVelocity(defaultValue: Float) = Float.MAX_VALUE

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder) = 2f

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder) =
        false

    /**
     * An activated button fires its action with a longer vibration; 2000 ms later it is
     * deactivated and the view is cleared again.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val swipeViewHolder = viewHolder as? SwipeViewHolder<*> ?: return
        swipeViewHolder.swipeButtons.forEach { button ->
            if (button.checkAction()) {
                vibrate(ON_SWIPE_BUTTON_ACTION_VIBRATION_TIME)

                recyclerView.postDelayed({
                    button.isActivated = false
                    super.clearView(recyclerView, viewHolder)
                }, 2_000)
            }
        }
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val swipeViewHolder = viewHolder as? SwipeViewHolder<*> ?: return
        var correctDX = dX
        val buttons = swipeViewHolder.swipeButtons
        val itemView = viewHolder.itemView
        var needUpdate = false
        val top = itemView.top + itemView.paddingTop
        val bottom = itemView.bottom - itemView.paddingBottom
        val buttonSize = bottom - top
        // Current right edge of the row: right 1080 and dX -150 give 930.
        val viewActionPoint = dX + itemView.right

        buttons.forEachIndexed { i, button ->
            val right = itemView.right - i * buttonSize
            swipeButtonDrawRect.set(right - buttonSize, top, right, bottom)
            button.onDraw(c, swipeButtonDrawRect)
            if (isCurrentlyActive) {
                when {
                    // Activates when the edge is in the button's left quarter, (960, 990] for
                    // 960..1080, and switches off the button to its right.
                    !button.isActivated && viewActionPoint <= button.rect.centerX() - button.rect.width() / 4 &&
                            viewActionPoint > button.rect.left -> { // on button activated
                        button.isActivated = true
                        if (i > 0) {
                            buttons[i - 1].isActivated = false
                        }
                        vibrate(ON_SWIPE_BUTTON_ACTIVATED_VIBRATION_TIME)
                    }
                    // Deactivates when the edge goes back to the button's right side, or for
                    // button 0 once it is within a quarter width of it (1050 here).
                    button.isActivated && (viewActionPoint >= button.rect.right || i == 0 &&
                            viewActionPoint >= button.rect.right - button.rect.width() / 4)
                            && i != buttons.size -> { // on button deactivated
                        button.isActivated = false
                    }
                }
            } else if (button.isActivated) {
                // Holds the row open to the active button's left edge: left 960 and right 1080 cap
                // the offset at -120.
                correctDX = minOf(correctDX, -(itemView.right.toFloat() - button.rect.left))
            }
            // Invalidating while a zoom animation runs keeps this draw repeating every frame.
            needUpdate = needUpdate || button.isAnimationRunning()
        }
        if (needUpdate) {
            recyclerView.invalidate()
        }
        super.onChildDraw(c, recyclerView, viewHolder, correctDX, dY, actionState, false)
    }

    /**
     * Skipped without a vibrator or for zero time; API 26 and up uses a one-shot VibrationEffect.
     */
    private fun vibrate(milliseconds: Long) {
        if (vibrator.hasVibrator() && milliseconds != 0L) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(milliseconds)
            }
        }
    }
}
