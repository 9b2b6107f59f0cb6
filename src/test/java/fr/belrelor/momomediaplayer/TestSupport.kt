package fr.belrelor.momomediaplayer

import android.os.Looper
import android.view.View
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A view of the activity, looked up as the binding does. */
fun <T : View> MainActivity.v(id: Int): T = findViewById<T>(id)!!

/** Runs the main looper for ms of its clock, letting background work post back meanwhile. */
fun runMain(ms: Long) {
    var left = ms
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
        Thread.sleep(5)
        left -= 50
    }
}

/** Runs the main looper until cond holds, at most ms of its clock. */
fun runUntil(ms: Long = 10_000, cond: () -> Boolean): Boolean {
    var left = ms
    while (!cond() && left > 0) { runMain(50); left -= 50 }
    return cond()
}
