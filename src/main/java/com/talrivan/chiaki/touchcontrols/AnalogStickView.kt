/*
 * An on-screen analog stick. Styled attributes supply the base and handle drawables and both
 * radii. Touches move the handle, each move reports the handle offset divided by the radius
 * through the callback, and a release or cancel recentres the handle and reports 0, 0.
 */
package com.talrivan.chiaki.touchcontrols

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.talrivan.chiaki.R
import kotlin.math.hypot

/** On-screen stick: the handle follows the touch within [radius] around the centre. */
class AnalogStickView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Either drawable is null when its attribute is unset, and drawing then skips it.
     */
    private val drawableBase: Drawable?
    private val drawableHandle: Drawable?
    private val radius: Float
    private val handleRadius: Float

    private var handleX = 0f
    private var handleY = 0f

    /** Called with the stick position, each axis -1..1 (y down). */
    var stateChangedCallback: ((x: Float, y: Float) -> Unit)? = null

    init {
        context.obtainStyledAttributes(attrs, R.styleable.AnalogStickView).apply {
            drawableBase = getDrawable(R.styleable.AnalogStickView_drawableBase)
            drawableHandle = getDrawable(R.styleable.AnalogStickView_drawableHandle)
            // The distance in pixels the handle may travel from the centre.
            radius = getDimension(R.styleable.AnalogStickView_radius, 0f)
            handleRadius = getDimension(R.styleable.AnalogStickView_handleRadius, 0f)
            recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Leaves room for the handle at the rim: radius 60 and handle radius 20 ask for 160 px
        // square, unless the measure spec overrides it.
        val size = (2 * (radius + handleRadius)).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        drawableBase?.drawAt(canvas, 0f, 0f, radius)
        drawableHandle?.drawAt(canvas, handleX, handleY, handleRadius)
    }

    private fun Drawable.drawAt(canvas: Canvas, x: Float, y: Float, r: Float) {
        // x and y are offsets from the view centre, so 0, 0 draws the drawable centred.
        val cx = width / 2f + x
        val cy = height / 2f + y
        setBounds((cx - r).toInt(), (cy - r).toInt(), (cx + r).toInt(), (cy + r).toInt())
        draw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val x = event.x - width / 2f
                val y = event.y - height / 2f
                // Outside the radius the handle stays on the rim in the touch's direction.
                val scale = minOf(1f, radius / hypot(x, y))
                setHandle(x * scale, y * scale)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setHandle(0f, 0f)
        }
        // Returning true claims the gesture, so the move and up events that follow the down keep
        // arriving here.
        return true
    }

    private fun setHandle(x: Float, y: Float) {
        handleX = x
        handleY = y
        invalidate()
        // Dividing by the radius maps the rim to ±1; a handle at 60, 80 with radius 100 reports
        // 0.6, 0.8.
        stateChangedCallback?.invoke(x / radius, y / radius)
    }
}
