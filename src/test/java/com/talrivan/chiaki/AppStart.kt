package com.talrivan.chiaki

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrivan.chiaki.testing.BackendFixture
import com.talrivan.chiaki.testing.Ps5Fixture
import com.talrivan.chiaki.testing.idleUntil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: starts the app as its host does (Robolectric creates the application and
 * the manifest's launcher activity), with the backend and PS5 stand-ins running on this machine, and
 * prints what the screen shows, then the screen that it opens first, if any.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val ps5 = Ps5Fixture()

    @Test
    fun start(): Unit = BackendFixture().use {
        val home = launch()
        print(home)
        // The home screen's contact gate may open a screen of its own once its lookup ends.
        var next: android.content.Intent? = null
        runCatching { idleUntil(4000) { next = shadowOf(home).nextStartedActivity; next != null } }
        next?.let { print(Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup().get()) }
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.name}")
        dump(activity.window.decorView, "")
    }

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.toString().orEmpty()
        if (id != null || text.isNotEmpty()) println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${if (text.isNotEmpty()) ": $text" else ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }

    companion object {
        /** The manifest's launcher activity, created and resumed. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            return Robolectric.buildActivity(type, intent).setup().get()
        }
    }
}
