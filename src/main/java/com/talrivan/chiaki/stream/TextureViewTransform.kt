/*
 * Sizes the video inside a texture view for each mode, using the profile's width divided by its
 * height as the aspect ratio.
 */
package com.talrivan.chiaki.stream

import android.util.SizeF
import android.view.TextureView
import com.talrivan.chiaki.lib.ConnectVideoProfile

/** Video size inside a [TextureView] for each [TransformMode]. */
class TextureViewTransform(private val videoProfile: ConnectVideoProfile, textureView: TextureView) {
    /**
     * Both sizes are read once at construction and are 0 until the view has been laid out.
     */
    val viewWidth = textureView.width.toFloat()
    val viewHeight = textureView.height.toFloat()

    fun resolutionFor(mode: TransformMode): SizeF =
        mode.sizeFor(viewWidth, viewHeight, videoProfile.width.toFloat() / videoProfile.height)
}
