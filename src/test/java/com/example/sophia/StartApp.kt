/*
 * Plays the intro for 6300 ms, opens MainActivity from the intent it recorded and replays the
 * requested taps. It prints the screen state after each step and finally saves a PNG of the whole
 * window. NATIVE graphics mode makes drawing the decor view produce real pixels. The companion's
 * idleUntil is shared with MainActivityTest.
 */
package com.example.sophia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.ChatCompletionsStub
import java.io.File
import java.time.Duration

/**
 * The start command (see README), not part of the test suite: runs the app as a phone would, under Robolectric,
 * against the chat stand-in, tapping the buttons named in the system property "taps" (ask, good, bad) in order.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        ChatCompletionsStub().use { stub ->
            System.setProperty("sophia.chat.url", stub.url)
            val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6300))
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(intro).nextStartedActivity)
                .setup().get()
            show(main, "start")
            // The list is split on whitespace or commas and empty pieces are dropped, so "ask,
            // bad" gives ask then bad.
            for (tap in System.getProperty("taps", "ask good").split(Regex("[\\s,]+")).filter { it.isNotEmpty() }) {
                val button = main.findViewById<Button>(
                    mapOf("ask" to R.id.buttonAsk, "good" to R.id.goodButton, "bad" to R.id.badButton)
                        .getValue(tap)
                )
                // A disabled button is reported and skipped instead of clicked.
                if (!button.isEnabled) {
                    show(main, "$tap: disabled, not tapped")
                    continue
                }
                button.performClick()
                show(main, "$tap: tapped")
                // Ask waits until the progress bar is GONE; Good and Bad wait 3 s for the
                // animation to finish.
                if (tap == "ask") idleUntil { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
                else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
                show(main, if (tap == "ask") "$tap: reply" else "$tap: 3 s later")
            }
            val root = main.window.decorView
            // The bitmap takes the decor view's laid-out size, so setup() must have measured the
            // window.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/sophia.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/sophia.png")
        }
    }

    /**
     * Prints the argument, the Ask label and whether it is enabled, the counter and the visible
     * animation; fireworks is checked before error.
     */
    private fun show(main: MainActivity, step: String) {
        fun text(id: Int) = main.findViewById<TextView>(id).text
        fun shown(id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE
        val animation = when {
            shown(R.id.fireworksAnimation) -> "success"
            shown(R.id.errorAnimation) -> "error"
            else -> "none"
        }
        println("[$step] argument: ${text(R.id.textViewResponse)}")
        println("    Ask: \"${text(R.id.buttonAsk)}\" (${if (main.findViewById<View>(R.id.buttonAsk).isEnabled) "enabled" else "disabled"})" +
            ", counter: ${text(R.id.counterTextView)}, animation: $animation")
    }

    companion object {
        /** Lets the main looper run until [done] holds, for at most ten seconds of real time. */
        fun idleUntil(done: () -> Boolean): Boolean {
            // The deadline uses wall-clock time, since idle() runs only tasks already due and does
            // not advance the looper's clock.
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                // done() is evaluated again on return, so a timeout yields false unless the
                // condition has just come true.
                if (done() || System.currentTimeMillis() > end) return done()
                // The short sleep between passes gives other threads time to post their results to
                // the looper.
                Thread.sleep(20)
            }
        }
    }
}
