package com.talrivan.chiaki.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talrivan.chiaki.R
import com.talrivan.chiaki.databinding.ActivitySettingsBinding

/** Settings; the preference entries for registered consoles and session logs open their fragments in place. */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySettingsBinding.inflate(layoutInflater).root)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settingsFragment, SettingsFragment()).commit()
        }
    }
}
