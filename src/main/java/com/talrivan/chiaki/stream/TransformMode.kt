package com.talrivan.chiaki.stream

import android.util.SizeF
import com.talrivan.chiaki.R

/** How the video fills the view: letterboxed, stretched, or cropped to fill. */
enum class TransformMode {
    NORMAL,
    STRETCH,
    ZOOM;

    /** Size of video with [aspectRatio] (width / height) in a view of [viewWidth] x [viewHeight]. */
    fun sizeFor(viewWidth: Float, viewHeight: Float, aspectRatio: Float): SizeF {
        if (this == STRETCH) return SizeF(viewWidth, viewHeight)
        // The view is wider than the video: NORMAL keeps the height, ZOOM keeps the width.
        val wider = viewWidth / viewHeight > aspectRatio
        return if (wider == (this == NORMAL))
            SizeF(viewHeight * aspectRatio, viewHeight)
        else
            SizeF(viewWidth, viewWidth / aspectRatio)
    }

    companion object {
        fun fromButton(displayModeButtonId: Int) = when (displayModeButtonId) {
            R.id.display_mode_stretch_button -> STRETCH
            R.id.display_mode_zoom_button -> ZOOM
            else -> NORMAL
        }
    }
}
