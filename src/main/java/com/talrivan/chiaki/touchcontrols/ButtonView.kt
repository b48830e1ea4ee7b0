/*
 * A touch button that turns pressed on down and released on up or cancel, drawing its idle or
 * pressed drawable across the whole view. Every state change goes through the buttonPressed
 * setter, which drops repeats, redraws and notifies the callback, so each press and each release
 * is reported once. Subclasses pass their own styleable to reuse the attribute reading.
 */
package com.talrivan.chiaki.touchcontrols

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.Preferences

/** On-screen button: pressed while touched, drawn with drawableIdle / drawablePressed. */
open class ButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    styleable: IntArray = R.styleable.ButtonView
) : View(context, attrs) {
    private val drawableIdle: Drawable?
    private val drawablePressed: Drawable?
    private val haptic = Preferences(context).buttonHapticEnabled

    var buttonPressedCallback: ((Boolean) -> Unit)? = null

    var buttonPressed = false
        private set(value) {
            // Repeated values return early, so the callback sees only real transitions.
            if (field == value) return
            field = value
            invalidate()
            buttonPressedCallback?.invoke(value)
        }

    init {
        // TouchpadView's styleable has the same attributes at the same indices.
        context.obtainStyledAttributes(attrs, styleable).apply {
            drawableIdle = getDrawable(R.styleable.ButtonView_drawableIdle)
            drawablePressed = getDrawable(R.styleable.ButtonView_drawablePressed)
            recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // If the drawable for the current state is missing, nothing is drawn.
        val drawable = (if (buttonPressed) drawablePressed else drawableIdle) ?: return
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                buttonPressed = true
                // Haptic feedback fires on press only, never on release.
                if (haptic) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> buttonPressed = false
        }
        // Move events are consumed and change nothing, so the button stays pressed even when the
        // finger slides outside it.
        return true
    }
}
