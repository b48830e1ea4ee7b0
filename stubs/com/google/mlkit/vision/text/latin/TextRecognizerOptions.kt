// Stands in for ML Kit's Latin TextRecognizerOptions (com.google.mlkit:text-recognition): DEFAULT_OPTIONS only.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
