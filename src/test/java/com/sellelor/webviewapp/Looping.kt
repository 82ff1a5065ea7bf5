package com.sellelor.webviewapp

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Lets the network threads work and the main looper run (its clock moving 100 ms a turn) until done.
fun idleUntil(turns: Int = 250, done: () -> Boolean): Boolean {
    repeat(turns) {
        if (done()) return true
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    return done()
}

fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
