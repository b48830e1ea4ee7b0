// Stands in for ML Kit text recognition (com.google.mlkit:text-recognition: TextRecognition, TextRecognizer,
// Text): the frame's pixels are read by Tesseract through tess4j, English data from the
// "shurit.tessdata" system property (default: Debian's tesseract-ocr data folder).
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.awt.image.BufferedImage
import net.sourceforge.tess4j.Tesseract

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class Text(val text: String)

class TextRecognizer {
    /** Loaded on first use, so a recognizer can be made where Tesseract is not installed. */
    private val tesseract by lazy {
        Tesseract().apply {
            setDatapath(System.getProperty("shurit.tessdata", "/usr/share/tesseract-ocr/5/tessdata"))
        }
    }

    /** Copies the pixels now (the caller reuses its bitmap) and reads them on a worker thread. */
    fun process(image: InputImage): Task<Text> {
        val bm = image.bitmap
        val pixels = IntArray(bm.width * bm.height)
        bm.getPixels(pixels, 0, bm.width, 0, 0, bm.width, bm.height)
        val img = BufferedImage(bm.width, bm.height, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, bm.width, bm.height, pixels, 0, bm.width)
        val result = TaskCompletionSource<Text>()
        Thread {
            try {
                result.setResult(Text(tesseract.doOCR(img).trim()))
            } catch (e: Throwable) {
                result.setException(e as? Exception ?: RuntimeException(e))
            }
        }.start()
        return result.task
    }
}
