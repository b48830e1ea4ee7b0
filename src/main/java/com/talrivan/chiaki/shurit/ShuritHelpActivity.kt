/*
 * Shows a full-screen support page that the user reaches by scanning a QR code with a phone.
 * onCreate works out the current step and logs a help_opened event. It then builds a prefilled
 * chat link with link() and turns it into a bitmap with qr(). Titles, the code image, the device
 * code and a back button are stacked in a right-to-left layout inside a ScrollView.
 */
package com.talrivan.chiaki.shurit

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URLEncoder

class ShuritHelpActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent extra takes priority, and ShuritTelemetry.currentStep is the fallback. The !!
        // throws if both are null.
        val step = (intent.getStringExtra(EXTRA_STEP) ?: ShuritTelemetry.currentStep)!!
        ShuritTelemetry.event(this, "help_opened", step)

        val waLink = link(this, step)

        // Gives every text row centered gravity; bold reapplies the current typeface with the BOLD
        // style.
        fun label(t: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
            text = t; textSize = size; setTextColor(color); gravity = Gravity.CENTER
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(48, 32, 48, 32)
        }

        root.addView(label("עזרה בוואטסאפ", 40f, Color.parseColor("#F3C15A"), bold = true))
        root.addView(label("סרקו את הקוד בטלפון, תיפתח הודעה מוכנה אלינו.", 24f, Color.parseColor("#F6F1E7")))

        // The view is a fixed 560 px square. The 520 px bitmap plus 16 px padding on each side
        // fills 552 px of it.
        root.addView(ImageView(this).apply {
            setImageBitmap(qr(waLink))
            setBackgroundColor(Color.parseColor("#F6F1E7"))
            setPadding(16, 16, 16, 16)
        }, LinearLayout.LayoutParams(560, 560).apply { topMargin = 24; bottomMargin = 24 })

        root.addView(label(
            "קוד המכשיר שלכם: ${ShuritTelemetry.deviceCode(this)}",
            28f, Color.parseColor("#3EE0D0"), bold = true))
        root.addView(label(
            "או שלחו הודעה למספר 050-123-4567",
            22f, Color.parseColor("#E7D3B4")))

        root.addView(Button(this).apply {
            text = "חזרה"; textSize = 26f
            setOnClickListener { finish() }
            requestFocus()
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, 120).apply { topMargin = 24 })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#14100C"))
            addView(root)
        })
        // Focus is requested here, after setContentView has attached the views. The last child is
        // the back button, so the first key press acts on it.
        root.getChildAt(root.childCount - 1).requestFocus()
    }

    /**
     * The BitMatrix can come out larger than 520 px if the code needs more modules. MARGIN 1 keeps
     * a quiet zone one module wide. Each cell is painted dark or light into an RGB_565 bitmap,
     * which has no alpha.
     */
    private fun qr(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 520, 520, mapOf(
            EncodeHintType.MARGIN to 1))
        val bmp = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.RGB_565)
        for (x in 0 until m.width) for (y in 0 until m.height)
            bmp.setPixel(x, y, if (m[x, y]) Color.parseColor("#1A120E") else Color.parseColor("#F6F1E7"))
        return bmp
    }

    companion object {
        const val EXTRA_STEP = "step"
        private const val WA_NUMBER = "972501234567"
        /**
         * The message is URL-encoded as UTF-8 so the Hebrew text and newlines survive in the
         * query, and URLEncoder turns spaces into plus signs.
         */
        fun link(context: Context, step: String): String =
            "https://wa.me/$WA_NUMBER?text=" + URLEncoder.encode(
                "היי, אני צריך עזרה עם שורית.\n" +
                "קוד מכשיר: ${ShuritTelemetry.deviceCode(context)}\n" +
                "שלב: ${ShuritTelemetry.stepLabelHe(step)}\n" +
                "גרסה: ${ShuritTelemetry.versionName(context)}", "UTF-8")
    }
}
