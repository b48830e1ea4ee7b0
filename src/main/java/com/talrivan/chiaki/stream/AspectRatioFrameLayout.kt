/*
 * A frame layout that resizes itself to a video aspect ratio within the space its parent offers,
 * using TransformMode.sizeFor for the arithmetic. Changing the ratio or the mode requests a new
 * layout pass.
 */
package com.talrivan.chiaki.stream

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Sizes itself to the video's aspect ratio inside the space its parent gives, per [TransformMode]. */
class AspectRatioFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var aspectRatio = 16f / 9f
    private var mode = TransformMode.NORMAL

    fun setAspectRatio(aspectRatio: Float) {
        this.aspectRatio = aspectRatio
        requestLayout()
    }

    fun setMode(mode: TransformMode) {
        this.mode = mode
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass finds the available space, and the second forces the exact computed size.
        // Example: 1920x1200 with ratio 16/9 in NORMAL mode is not wider than the video, so the
        // width is kept and the height becomes 1080.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val size = mode.sizeFor(measuredWidth.toFloat(), measuredHeight.toFloat(), aspectRatio)
        super.onMeasure(MeasureSpec.makeMeasureSpec(size.width.toInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size.height.toInt(), MeasureSpec.EXACTLY))
    }
}
