/*
 * Drives MainActivity against a local chat-completions server, whose URL reaches the app through
 * the system property sophia.chat.url. The property is set before each activity is built and
 * cleared after each test. The helpers read view state and the last request body. askAndWait taps
 * Ask, waits for the progress bar to hide and returns the quoted argument, which later tests use
 * to check template pairing and Good/Bad scoring.
 */
package com.example.sophia

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.example.sophia.StartApp.Companion.idleUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ChatCompletionsStub
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = ChatCompletionsStub()
    private lateinit var main: MainActivity
    private val ask get() = main.findViewById<Button>(R.id.buttonAsk)
    private val good get() = main.findViewById<Button>(R.id.goodButton)
    private val bad get() = main.findViewById<Button>(R.id.badButton)
    private fun shown(id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    @Before
    fun open() {
        // The failure test changes this property between taps, so the test expects the app to read
        // it for each request.
        System.setProperty("sophia.chat.url", stub.url)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun close() {
        stub.close()
        System.clearProperty("sophia.chat.url")
    }

    /** The argument the app sent last: the text quoted in its prompt. */
    private fun sentArgument() = JSONObject(stub.requests.last()).getJSONArray("messages").getJSONObject(0)
        .getString("content").substringAfter(": ' ").substringBeforeLast(" '")

    /** Taps Ask, waits for the reply to show and returns the argument the app sent. */
    private fun askAndWait(): String {
        ask.performClick()
        // idleUntil gives up after ten seconds and returns false, so a reply that never comes
        // fails the test instead of hanging it.
        assertTrue(idleUntil { !shown(R.id.progressBar) })
        return sentArgument()
    }

    /**
     * Waiting 3000 ms lets the verdict animation end and Ask come back, as the scoring test
     * checks.
     */
    private fun judge(button: Button) {
        button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
    }

    @Test
    fun askSendsOneChatRequestAndShowsTheReply() {
        ask.performClick()
        assertEquals("Attendez ...", ask.text.toString())
        assertFalse(ask.isEnabled)
        assertTrue(shown(R.id.progressBar))
        assertTrue(idleUntil { !shown(R.id.progressBar) })

        assertEquals(1, stub.requests.size)
        val request = JSONObject(stub.requests[0])
        val messages = request.getJSONArray("messages")
        assertEquals(1, messages.length())
        assertEquals("user", messages.getJSONObject(0).getString("role"))
        val content = messages.getJSONObject(0).getString("content")
        assertTrue(content, content.startsWith("Reformulez le texte suivant d'une façon fidèle et directe : ' "))
        // No '<' may be left in the content, so every tag of the chosen template must have been
        // filled in.
        assertFalse("a tag is left: $content", content.contains('<'))
        assertEquals(0.5, request.getDouble("temperature"), 0.0)
        assertEquals(200, request.getInt("max_tokens"))

        // The server echoes the quoted text, so the shown argument must equal what was sent.
        assertEquals(sentArgument(), text(R.id.textViewResponse))
        // Once the reply is shown, only Good and Bad can be tapped until the player judges.
        assertTrue(good.isEnabled && bad.isEnabled)
        assertFalse(ask.isEnabled)
        assertEquals("Répondez ...", ask.text.toString())
    }

    @Test
    fun aReplyThatIsNot2xxOrAFailedConnectionLetsThePlayerAskAgain() {
        // Binding port 0 and closing the socket at once gives a local port where nothing listens,
        // so the connection is refused.
        val refused = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}/" }
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        // Standard output is captured to check the error line that the app prints for the 404.
        System.setOut(PrintStream(printed, true))
        try {
            // The first URL keeps host and port but changes the path, so the server answers 404;
            // the second URL cannot connect.
            for (url in listOf(stub.url.replace(ChatCompletionsStub.PATH, "/absent"), refused)) {
                System.setProperty("sophia.chat.url", url)
                ask.performClick()
                // The url is the assertion message, so a failure names the case that did not
                // recover.
                assertTrue(url, idleUntil { ask.isEnabled && !shown(R.id.progressBar) })
                assertEquals("Question", ask.text.toString())
                assertFalse(good.isEnabled || bad.isEnabled)
            }
        } finally {
            System.setOut(stdout)
        }
        assertTrue(printed.toString().contains("Erreur serveur: 404"))
    }

    @Test
    fun assetListsGiveTheirLinesOrAnEmptyList() {
        // A missing asset yields an empty list rather than an exception.
        assertEquals(8, lireFichierDepuisAssets(main, "categoriesA.txt").size)
        assertEquals(emptyList<String>(), lireFichierDepuisAssets(main, "absent.txt"))
    }

    @Test
    fun eachPhenomeneAndEchecIsSentWithTheLineThatAnswersIt() {
        // Line i of each first file is paired with line i of its partner; zip stops at the shorter
        // file.
        val pairs = listOf("phenomenes.txt" to "antiphenomenes.txt", "echecs.txt" to "traitements.txt")
            .map { (a, b) -> lireFichierDepuisAssets(main, a).zip(lireFichierDepuisAssets(main, b)) }
        val seen = IntArray(pairs.size)
        for (round in 1..80) {
            val sent = askAndWait()
            pairs.forEachIndexed { i, lines ->
                val used = lines.filter { (first, _) -> sent.contains(first) }
                used.forEach { (first, second) ->
                    assertTrue("'$first' sent without '$second': $sent", sent.contains(second))
                }
                if (used.isNotEmpty()) seen[i]++
            }
            // The test ends once both kinds of pair have appeared; otherwise Good moves play on to
            // the next argument.
            if (seen.all { it > 0 }) return
            judge(good)
        }
        throw AssertionError("no template with both pairs came up in 80 rounds")
    }

    @Test
    fun goodAndBadScoreAgainstTheKindOfArgument() {
        // The kind of each argument is read from what the app sent, matched against the asset templates.
        val tag = Regex("<<20%>|<>80%>|<[^<>]+>")
        fun templates(file: String) = lireFichierDepuisAssets(main, file)
            .map { line -> Regex(line.split(tag).joinToString(".+") { Regex.escape(it) }) }
        val fallacies = templates("sophismes.jsonl")
        val logical = templates("logiques.txt")
        val tried = mutableSetOf<Pair<Int, Boolean>>()
        var correct = 0
        for (round in 1..80) {
            val sent = askAndWait()
            val fallacy = fallacies.any { it.matches(sent) }
            // Exactly one of the two template sets may match, so the argument's kind is
            // unambiguous.
            assertTrue("no single kind for: $sent", fallacy != logical.any { it.matches(sent) })
            val button = if (round % 2 == 1) good else bad
            button.performClick()
            assertFalse(good.isEnabled || bad.isEnabled)
            // Good is right for a non-fallacy and Bad for a fallacy. For example, Bad on a fallacy
            // gives false != true, which is right.
            val right = (button == good) != fallacy
            val (animation, other) = if (right) R.id.fireworksAnimation to R.id.errorAnimation
                else R.id.errorAnimation to R.id.fireworksAnimation
            assertTrue(shown(animation) && !shown(other))

            // After 3000 ms the animation must be hidden, Ask enabled with the verdict, and the
            // counter at correct/round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
            assertFalse(shown(animation))
            assertTrue(ask.isEnabled)
            if (right) correct++
            assertEquals((if (right) "Bravo" else "Erreur") + " ! Argumentation suivante", ask.text.toString())
            assertEquals("$correct/$round", text(R.id.counterTextView))
            tried.add(button.id to fallacy)
            // Four combinations of button and kind exist, and the test stops once it has tried all
            // of them.
            if (tried.size == 4) return
        }
        throw AssertionError("Good and Bad did not each meet both kinds in 80 rounds")
    }
}
