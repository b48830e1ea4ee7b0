/*
 * Starts the app through AppStart.launch inside a BackendFixture and checks two things on the home
 * screen: the exact shape of the version line, and that the layout's root view lays out right to
 * left.
 */
package com.talrivan.chiaki

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrivan.chiaki.testing.BackendFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherShowsVersionAndDeviceCodeRightToLeft(): Unit = BackendFixture().use {
        val home = AppStart.launch()
        val line = home.findViewById<TextView>(R.id.versionLine).text.toString()
        // The regex needs version 1.0 and a device code of exactly six uppercase hex characters,
        // and line is passed as the failure message.
        assertTrue(line, Regex("גרסה 1\\.0 · קוד מכשיר [0-9A-F]{6}").matches(line))
        // The home layout takes its direction from the locale that ShuritApp pins.
        assertEquals(View.LAYOUT_DIRECTION_RTL, home.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).layoutDirection)
    }
}
