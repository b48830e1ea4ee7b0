package com.talrivan.chiaki.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, giving background threads (network, database) time to post. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    repeat((timeoutMs / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met within $timeoutMs ms")
}

/** Waits until [from] starts an activity of class [T] (other starts are skipped), then sets it up from that intent. */
inline fun <reified T : Activity> nextActivity(from: Activity): T {
    var intent: Intent? = null
    idleUntil { intent = shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == T::class.java.name }; intent != null }
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}
