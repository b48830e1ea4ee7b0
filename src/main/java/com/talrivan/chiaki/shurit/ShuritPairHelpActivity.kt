/*
 * Shows the pairing help screen, where the continue button opens RegistActivity; this activity is
 * not finished, so back returns here.
 */
package com.talrivan.chiaki.shurit

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.talrivan.chiaki.R
import com.talrivan.chiaki.regist.RegistActivity

class ShuritPairHelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shurit_pair_help)
        findViewById<Button>(R.id.continueRegist).setOnClickListener {
            startActivity(Intent(this, RegistActivity::class.java))
        }
    }
}
