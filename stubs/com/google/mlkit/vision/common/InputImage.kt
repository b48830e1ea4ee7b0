// Stands in for ML Kit's InputImage (com.google.mlkit:vision-common): only fromBitmap, as the app calls it.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** The app's frames are upright, so the rotation is not used. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
