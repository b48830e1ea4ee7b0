/*
 * Shows a fixed Hebrew license notice on the license screen layout. The notice names the license,
 * the upstream base and the changes made. It fills in the build commit from a string resource and
 * a source link built from the server base URL in ShuritPrefs.
 */
package com.talrivan.chiaki.shurit

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.talrivan.chiaki.R

/**
 * In-app license screen: license, build commit and where to get the source.
 */
class ShuritLicenseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shurit_license)

        val commit = getString(R.string.shurit_commit)
        // trimEnd removes every trailing slash, so a base ending in / or // still yields exactly
        // one slash before source.
        val sourceUrl = ShuritPrefs.baseUrl(this).trimEnd('/') + "/source"

        // trim() drops only the newline after the opening quotes and the indentation before the
        // closing ones. The notice lines start at column zero, so none of them is indented.
        findViewById<TextView>(R.id.licenseText).text = """
אפליקציית הטלוויזיה של שורית מופצת לפי GNU AGPL-3.0, עם ההרשאה הנוספת של chiaki לקישור מול OpenSSL.

היא מבוססת על chiaki-ng, קומיט 43728af2e639fecb8a7af1cd68c29820a40de973.
השינויים של שורית: ממשק עברית, רישום פלייסטיישן בעברית, העתקת פריימים מהשידור לזיהוי טקסט, וכתוביות מהשרת הנפרד.
קומיט הבנייה: $commit

הקוד המלא של הגרסה הזו, כולל chiaki-ng:
$sourceUrl
וגם הקובץ shurit-tv-source.tar.gz שמגיע עם אותה גרסה.

האתר והשרת הם תוכנות נפרדות. הם לא חלק מהאפליקציה הזו, והם מדברים איתה רק ב־HTTP.

chiaki-ng אינו מאושר על ידי Sony Interactive Entertainment.
אין באפליקציה סימנים של Rockstar.
        """.trim()
    }
}
