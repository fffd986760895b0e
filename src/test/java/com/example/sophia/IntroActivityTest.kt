/*
 * Checks the intro screen under Robolectric's paused main looper, where the clock moves only when
 * the test calls idleFor. The first test shows that MainActivity starts at 6300 ms and not a
 * millisecond earlier, and that it opens with an empty score. The second test shows that leaving
 * the intro early starts nothing.
 */
package com.example.sophia

import android.os.Looper
import android.widget.TextView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    @Test
    fun playsTheIntroThenOpensMainAfter6300Ms() {
        // create() alone: the later lifecycle steps draw frames, which move the clock on.
        val intro = Robolectric.buildActivity(IntroActivity::class.java).create().get()
        val video = intro.findViewById<VideoView>(R.id.videoView)
        // The video must come from the app's raw resource, addressed by package name and resource
        // id.
        assertEquals("android.resource://com.example.sophia/${R.raw.introsophia}", shadowOf(video).videoURIString)

        // Stopping 1 ms short of 6300 must leave nothing started and the intro still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6299))
        assertNull(shadowOf(intro).peekNextStartedActivity())
        assertFalse(intro.isFinishing)

        // The last millisecond brings the clock to 6299 + 1 = 6300, when the launch is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val started = shadowOf(intro).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(intro.isFinishing)

        // MainActivity is built from the intent the intro recorded, so it starts the way the intro
        // started it.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertEquals("0/0", main.findViewById<TextView>(R.id.counterTextView).text.toString())
    }

    @Test
    fun backDuringTheIntroOpensNothing() {
        val controller = Robolectric.buildActivity(IntroActivity::class.java).create()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        // Back is pressed 3000 ms in, and the activity is then torn down before the 6300 ms mark.
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        // Running a further 6300 ms goes well past the moment the launch would have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6300))
        assertNull(shadowOf(controller.get()).peekNextStartedActivity())
    }
}
