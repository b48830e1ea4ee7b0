/*
 * An eight-way D-pad. The touch angle around the centre picks one of eight 45° sectors, the sector
 * indexes a table of D-pad button masks, and the callback fires only when the sector changes.
 * Drawing reuses two drawables, left and left-up, rotated by quarter turns for the other six
 * directions.
 */
package com.talrivan.chiaki.touchcontrols

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.talrivan.chiaki.R
import com.talrivan.chiaki.lib.ControllerState
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/** On-screen D-pad with eight directions; the centre is a dead zone. */
class DPadView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val drawableIdle = ContextCompat.getDrawable(context, R.drawable.control_dpad_idle)
    private val drawableLeft = ContextCompat.getDrawable(context, R.drawable.control_dpad_left)
    private val drawableLeftUp = ContextCompat.getDrawable(context, R.drawable.control_dpad_left_up)

    /** -1 for none, else 0..7 clockwise from left (see [DIRECTION_BUTTONS]). */
    private var direction = -1

    /** Called with the pressed D-pad buttons (ControllerState.BUTTON_DPAD_*). */
    var stateChangeCallback: ((buttons: Int) -> Unit)? = null

    override fun onDraw(canvas: Canvas) {
        drawableIdle?.setBounds(0, 0, width, height)
        drawableIdle?.draw(canvas)
        // With no direction, only the idle background is drawn.
        if (direction < 0) return
        // Left and left-up drawables, turned by quarter turns for the other six directions.
        val drawable = (if (direction % 2 == 0) drawableLeft else drawableLeftUp) ?: return
        canvas.save()
        // Example: direction 5 (right-down) is odd, so left-up is used, turned 90° × 2 = 180° into
        // right-down; direction 2 turns left 90° clockwise into up.
        canvas.rotate(90f * (direction / 2), width / 2f, height / 2f)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val direction = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val x = event.x - width / 2f
                val y = event.y - height / 2f
                // A touch closer to the centre than 10% of the smaller side counts as no
                // direction.
                if (hypot(x, y) < minOf(width, height) * DEAD_ZONE) -1
                // Sector of 45°: atan2 gives 0 for right and ±180° for left; +12 shifts left to 0.
                else ((Math.toDegrees(atan2(y, x).toDouble()) / 45).roundToInt() + 12) % 8
            }
            else -> -1
        }
        // Only a change is reported, so a finger held within one sector sends nothing further.
        if (direction != this.direction) {
            this.direction = direction
            invalidate()
            // A mask of 0 means that no D-pad button is pressed.
            stateChangeCallback?.invoke(if (direction < 0) 0 else DIRECTION_BUTTONS[direction])
        }
        return true
    }

    companion object {
        private const val DEAD_ZONE = 0.1f
        private const val LEFT = ControllerState.BUTTON_DPAD_LEFT
        private const val UP = ControllerState.BUTTON_DPAD_UP
        private const val RIGHT = ControllerState.BUTTON_DPAD_RIGHT
        private const val DOWN = ControllerState.BUTTON_DPAD_DOWN
        /**
         * The order must match the clockwise-from-left sector numbering that onTouchEvent computes
         * and onDraw rotates by.
         */
        private val DIRECTION_BUTTONS = intArrayOf(LEFT, LEFT or UP, UP, UP or RIGHT, RIGHT, RIGHT or DOWN, DOWN,
                DOWN or LEFT)
    }
}
