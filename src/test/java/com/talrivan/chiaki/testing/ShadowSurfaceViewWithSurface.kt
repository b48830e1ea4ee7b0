/*
 * Shadows SurfaceView so that getHolder returns a holder whose getSurface gives a real Surface,
 * one per view, while every other holder call goes to ShadowSurfaceView's fake holder.
 */
package com.talrivan.chiaki.testing

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/** A SurfaceView whose holder has a valid Surface, as on a device (Robolectric's has none). */
@Implements(SurfaceView::class)
class ShadowSurfaceViewWithSurface : ShadowSurfaceView() {
    /**
     * Built lazily, on the first getSurface call.
     */
    private val validSurface: Surface by lazy { Surface(SurfaceTexture(0)) }
    private val validHolder: SurfaceHolder by lazy {
        object : SurfaceHolder by fakeSurfaceHolder {
            override fun getSurface() = validSurface
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = validHolder
}
