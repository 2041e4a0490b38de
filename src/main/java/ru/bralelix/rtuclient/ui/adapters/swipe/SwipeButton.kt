/*
 * A square action area drawn behind a swiped row: a filled background with the icon centered at
 * its intrinsic size. Setting isActivated plays a 200 ms zoom of the icon from 1x to 1.5x or
 * reverses it, and checkAction runs the callback only while activated.
 */
package ru.bralelix.rtuclient.ui.adapters.swipe

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.animation.AccelerateDecelerateInterpolator

open class SwipeButton(
    private val icon: Drawable,
    bgColor: Int,
    private val onAction: ((button: SwipeButton) -> Unit)? = null
) {
    companion object {
        private const val ACTIVATE_ANIMATION_ZOOM = 1.5f
        private const val ACTIVATE_ANIMATION_DURATION = 200L
    }

    var isActivated: Boolean = false
        set(value) {
            if (value) {
                activateAnimator.start()
            } else {
                activateAnimator.reverse()
            }
            field = value
        }
    val rect = Rect()
    private val bgPaint = Paint().apply { color = bgColor }
    private val activateAnimator = ValueAnimator.ofFloat(1f, ACTIVATE_ANIMATION_ZOOM).apply {
        duration = ACTIVATE_ANIMATION_DURATION
        interpolator = AccelerateDecelerateInterpolator()
    }

    fun isAnimationRunning() = activateAnimator.isRunning

    open fun onDraw(c: Canvas, drawRect: Rect) {
        rect.set(drawRect)
        c.drawRect(rect, bgPaint)
        // Half sizes center the icon: a 48x48 icon in a rect centered at (1020, 60) gets bounds
        // 996,36 to 1044,84.
        val iconWidth = icon.intrinsicWidth / 2
        val iconHeight = icon.intrinsicHeight / 2
        icon.setBounds(
            rect.centerX() - iconWidth, rect.centerY() - iconHeight,
            rect.centerX() + iconWidth, rect.centerY() + iconHeight
        )
        c.apply {
            save()
            // Scales only while activated or animating; after the zoom ends the animator holds its
            // last value, so an active icon stays at 1.5x.
            if (isActivated || activateAnimator.isRunning) {
                val coef = activateAnimator.animatedValue as Float
                scale(coef, coef, rect.centerX().toFloat(), rect.centerY().toFloat())
            }
            icon.draw(this)
            restore()
        }
    }

    /**
     * Called when the gesture ends; returns whether the button was active and so fired its
     * callback.
     */
    fun checkAction(): Boolean {
        if (isActivated) {
            onAction?.invoke(this)
            return true
        }
        return false
    }
}
