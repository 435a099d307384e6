/*
 * Exercises the vocabulary quiz, its tiles spelling screen, its settings and the assignments web
 * page, each through the running MainActivity. The quiz asks each card front to back with five
 * choices, then back to front, then hands the same cards to VocabularyTilesFragment. That screen
 * returns to the quiz while cards are left. setUp gives every media source an info record and
 * swaps the AsyncTask executor before any screen opens. From then on each countdown is captured as
 * a Runnable that can be inspected but never runs. Time moves only through idle, which advances
 * the main looper's clock by a set number of milliseconds.
 */
package com.pridetra.pridetra

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.start.runUntilLoaded
import com.pridetra.pridetra.workers.AssignmentsFragment
import com.pridetra.pridetra.workers.MainActivity
import com.pridetra.pridetra.workers.VideoFragment
import com.pridetra.pridetra.workers.VideoPlayerActivity
import com.pridetra.pridetra.workers.VocabularyFragment
import com.pridetra.pridetra.workers.VocabularySettingsFragment
import com.pridetra.pridetra.workers.VocabularyTilesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration
import java.util.concurrent.FutureTask

/**
 * Robolectric gives each test a fresh application, so preferences written in one test do not carry
 * over into the next.
 */
@RunWith(RobolectricTestRunner::class)
class VocabularyAssignmentsTest {
    // The cards of video 101 in the stand-in's data, front to back.
    private val cards101 = mapOf("hola" to "hello", "comprar" to "to buy", "naranjas" to "oranges", "frescas" to "fresh",
        "manzanas" to "apples", "kilo" to "kilo", "euros" to "euros")

    // The AsyncTasks started (the tiles' countdowns among them), kept, not run.
    private val tasks = mutableListOf<Runnable>()

    // Robolectric's media player plays nothing; it only needs to know every source.
    @Before
    fun setUp() {
        // MediaInfo(100, 0) reports every source as 100 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // Since the recorded runnables never run, a test can later check only whether each one was
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor { tasks.add(it) }
    }

    /**
     * Runs everything due on the main looper within ms. Every wait for an answer reveal, an
     * animation or a timer step goes through this.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The file the settings screen writes and the quiz reads. Tests also write it directly before
     * a quiz opens to choose the level and options.
     */
    private fun prefs(activity: MainActivity) = activity.getSharedPreferences("VocabularySettings", Context.MODE_PRIVATE)

    /** Chooses the product at [product], signs in when [user] is given, and shows the videos tab. */
    private fun start(product: Int, user: String? = null): MainActivity {
        val activity = launch().chooseProduct(product)
        if (user != null) {
            // Each user's password is the user name followed by 123.
            assertTrue(signIn(activity, user, "${user}123"))
            activity.showNavigation()
        }
        return activity
    }

    /** From a video list, opens the detail of the video titled [program], then its vocabulary. */
    private fun openVocabulary(activity: MainActivity, program: String): VocabularyFragment {
        val list = activity.shown!!.requireView().findViewById<RecyclerView>(R.id.list)
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.item_title).text == program }.performClick()
        waitFor("the video detail") { activity.shown is VideoFragment }
        runUntilLoaded(activity)
        return tapVocabulary(activity)
    }

    private fun tapVocabulary(activity: MainActivity): VocabularyFragment {
        // The vocabulary button is looked up on the activity, so this works from whichever detail
        // is shown.
        activity.findViewById<View>(R.id.video_vocabulary).performClick()
        // Cards are ready only once vocLayout is visible, not merely once the fragment is shown.
        waitFor("the vocabulary cards") { (activity.shown as? VocabularyFragment)?.view?.findViewById<View>(R.id.vocLayout)?.visibility == View.VISIBLE }
        return activity.shown as VocabularyFragment
    }

    private fun prompt(activity: MainActivity) = activity.findViewById<TextView>(R.id.vocabulary_textview).text.toString()
    private fun choices(activity: MainActivity) = listOf(R.id.vocabulary_button1, R.id.vocabulary_button2, R.id.vocabulary_button3,
        R.id.vocabulary_button4, R.id.vocabulary_button5).map { activity.findViewById<Button>(it) }
    /**
     * The choice buttons switch among white, green and red vocabulary drawables, and this gives
     * the one currently set.
     */
    private fun drawn(view: View) = shadowOf(view.background).createdFromResId
    /**
     * The "N of M words" line.
     */
    private fun score(activity: MainActivity) = activity.findViewById<TextView>(R.id.vocabulary_text).text.toString()

    /** Answers "don't know" on the vocabulary screen until the tiles screen opens; returns the prompts asked. */
    private fun playRounds(activity: MainActivity): List<String> {
        val prompts = mutableListOf<String>()
        while (activity.shown is VocabularyFragment) {
            prompts.add(prompt(activity))
            // Don't know reveals the answer without choosing.
            activity.findViewById<Button>(R.id.vocabulary_button_dont_know).performClick()
            // 2100 ms waits out the revealed answer until the next card, after which the buttons
            // are white again, as the forward test checks.
            idle(2100)
        }
        return prompts
    }

    private fun tiles(activity: MainActivity) = activity.shown as VocabularyTilesFragment

    /** Taps the tiles of [word] in order, each after the last one's flight. */
    private fun spell(tiles: VocabularyTilesFragment, word: String) {
        for (letter in word) {
            // The filter passes over tiles the screen has hidden or disabled, so a repeated letter
            // is taken from a fresh tile.
            tiles.tiles.first { it.visibility == View.VISIBLE && it.isEnabled && it.text == "$letter" }.performClick()
            idle(300)
        }
    }

    /** Pauses the screen shown and resumes it, as leaving the app for a moment does. */
    private fun pauseAndResume(activity: MainActivity) {
        for (state in listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED))
            // Capping the fragment at STARTED drives it through onPause, and raising it back to
            // RESUMED through onResume. commitNow applies each step at once.
            activity.supportFragmentManager.beginTransaction().setMaxLifecycle(activity.shown!!, state).commitNow()
    }

    @Test
    fun vocabularyAsksForwardThenReverseWithColoursTimerAndScore() {
        val activity = start(0)
        openVocabulary(activity, "En el mercado")
        // Signed out with default settings, the line counts all seven cards of video 101.
        assertEquals("0 of 7 words", score(activity))
        val bar = activity.shown!!.requireView().findViewById<ProgressBar>(R.id.progressBar)
        // The timer bar is on by default.
        assertEquals(View.VISIBLE, bar.visibility)
        val asked = mutableListOf<String>()
        // Forward: the front is shown, the five choices are backs, one of them right.
        repeat(3) { round ->
            val front = prompt(activity)
            asked.add(front)
            val buttons = choices(activity)
            // The five choices are five distinct backs of this video's cards, and one of them is
            // the right one.
            assertEquals(5, buttons.map { it.text.toString() }.filter { it in cards101.values }.distinct().size)
            // single fails if the right back is on no button or on two.
            val right = buttons.single { it.text == cards101[front] }
            when (round) {
                0 -> {
                    right.performClick()
                    // A right choice turns green at once.
                    assertEquals(R.drawable.button_vocabulary_green, drawn(right))
                    // neither a "don't know" after the choice nor a pause in the wait skips or stops a card
                    activity.findViewById<Button>(R.id.vocabulary_button_dont_know).performClick()
                    pauseAndResume(activity)
                }
                1 -> {
                    val wrong = buttons.first { it != right }
                    wrong.performClick()
                    // A wrong choice turns red, and the right one is shown green beside it.
                    assertEquals(R.drawable.button_vocabulary_red, drawn(wrong))
                    assertEquals(R.drawable.button_vocabulary_green, drawn(right))
                }
                else -> {
                    // The timer bar runs down (one step per 200 ms) and at zero reveals the answer.
                    idle(2000)
                    // 2000 ms is ten steps, so the bar falls from 100 to 90.
                    assertEquals(90, bar.progress)
                    // a pause stops the countdown only while it lasts
                    pauseAndResume(activity)
                    // 18000 ms is the remaining 90 steps of 200 ms, so the answer is revealed only
                    // if the pause kept the count at 90.
                    idle(18000)
                    assertEquals(R.drawable.button_vocabulary_green, drawn(right))
                    // a tap in the wait after the time ran out counts for nothing
                    val wrong = buttons.first { it != right }
                    wrong.performClick()
                    assertNotEquals(R.drawable.button_vocabulary_red, drawn(wrong))
                }
            }
            idle(2100)
            // After 2100 ms the next card is shown and the buttons are reset to white.
            assertEquals(R.drawable.button_vocabulary_white, drawn(right))
        }
        // Reverse: the backs of the same cards in the same order, the choices are fronts.
        repeat(3) {
            // The reverse rounds show the back of each card asked forward, in the same order, with
            // its front among the choices.
            assertEquals(cards101[asked[it]], prompt(activity))
            assertTrue(choices(activity).any { b -> b.text == asked[it] })
            activity.findViewById<Button>(R.id.vocabulary_button_dont_know).performClick()
            idle(2100)
        }
        // The tiles screen receives the three cards in the order they were asked.
        assertEquals(asked, tiles(activity).getCards().map { it.front })
    }

    @Test
    fun tilesSpellEachCardThenCongratulateAndOpenThePlayer() {
        val activity = start(0)
        openVocabulary(activity, "En el mercado")
        // Tasks recorded before this point are set aside, so the count below covers only this
        // quiz's countdowns.
        val before = tasks.size
        val sessions = mutableListOf<Int>()
        while (activity.shown is VocabularyFragment) {
            playRounds(activity)
            val tiles = tiles(activity)
            sessions.add(tiles.getCards().size)
            for (card in tiles.getCards().toList()) {
                assertEquals(card.back, tiles.requireView().findViewById<TextView>(R.id.vocabulary_textview).text)
                // There is one tile for each letter of the front.
                assertEquals(card.front.length, tiles.tiles.size)
                spell(tiles, card.front)
                assertEquals(card.front, tiles.requireView().findViewById<TextView>(R.id.word_editor).text.toString())
                // Unless the congratulation panel is up, 3100 ms lets the screen move on to the
                // next card or back to the quiz.
                if (tiles.requireView().findViewById<View>(R.id.congrat_layout).visibility != View.VISIBLE) idle(3100)
            }
        }
        // Seven cards at three per session give 3, 3 and the 1 left.
        assertEquals(listOf(3, 3, 1), sessions)
        assertEquals("7 of 7 words", score(activity))
        // One countdown a card, each stopped once its card is done; none runs on the congratulation panel.
        assertEquals(7, tasks.size - before)
        // The executor receives each AsyncTask's FutureTask, so isCancelled shows whether its
        // countdown was stopped.
        assertTrue(tasks.drop(before).all { (it as FutureTask<*>).isCancelled })
        val tiles = tiles(activity)
        // view_video starts the player for video 101 and leaves the video detail shown under it.
        tiles.requireView().findViewById<Button>(R.id.view_video).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(101, (started.getSerializableExtra("EXTRA_VIDEO") as MediaItem).media_id)
        waitFor("the video detail") { activity.shown is VideoFragment }
    }

    @Test
    fun settingsAreStoredAndReadBackByBothScreens() {
        val activity = start(0)
        openVocabulary(activity, "En el mercado")
        shadowOf(activity).clickMenuItem(R.id.vocabulary_settings)
        waitFor("the settings") { activity.shown is VocabularySettingsFragment }
        idle(1000)
        var view = activity.shown!!.requireView()
        // hard picks the level. Each switch click flips its default, so timer and tiles go off and
        // accents go on.
        view.findViewById<View>(R.id.hard).performClick()
        view.findViewById<Switch>(R.id.timer_switch).performClick()
        view.findViewById<Switch>(R.id.tiles_switch).performClick()
        view.findViewById<Switch>(R.id.accents_switch).performClick()
        assertEquals("Accents are ignored", view.findViewById<TextView>(R.id.accents_text).text)
        val stored = prefs(activity)
        // Each read's fallback is the opposite of the expected value, so a key that was never
        // written fails the check.
        assertEquals(listOf("Hard", false, false, true),
            listOf(stored.getString("GameLevel", ""), stored.getBoolean("Timer", true), stored.getBoolean("Tiles", true), stored.getBoolean("Accents", false)))
        activity.onBackPressed()
        waitFor("the vocabulary") { activity.shown is VocabularyFragment }
        idle(1000)
        // With the timer off, the quiz's bar is invisible.
        assertEquals(View.INVISIBLE, activity.shown!!.requireView().findViewById<View>(R.id.progressBar).visibility)
        shadowOf(activity).clickMenuItem(R.id.vocabulary_settings)
        waitFor("the settings") { activity.shown is VocabularySettingsFragment }
        idle(1000)
        view = activity.shown!!.requireView()
        // Only the chosen level's marker is visible when the settings are reopened.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.VISIBLE),
            listOf(R.id.easy_game, R.id.normal_game, R.id.hard_game).map { view.findViewById<View>(it).visibility })
        assertEquals(listOf(false, false, true),
            listOf(R.id.timer_switch, R.id.tiles_switch, R.id.accents_switch).map { view.findViewById<Switch>(it).isChecked })
        activity.onBackPressed()
        waitFor("the vocabulary") { activity.shown is VocabularyFragment }
        // Hard asks eight cards but the video has seven; the tiles screen types without tiles or timer.
        assertEquals(14, playRounds(activity).size)
        val tiles = tiles(activity)
        assertEquals(7, tiles.getCards().size)
        // With tiles off no tile is made, and with the timer off its bar stays hidden.
        assertEquals(0, tiles.tiles.size)
        assertEquals(View.INVISIBLE, tiles.requireView().findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun cardCountsFollowTheLevelAndTheCardsLeft() {
        val activity = start(0)
        // commit writes synchronously, so the level is in place before the quiz reads it.
        prefs(activity).edit().putString("GameLevel", "Normal").commit()
        openVocabulary(activity, "En el mercado")
        val sessions = mutableListOf<Int>()
        while (activity.shown is VocabularyFragment) {
            val asked = playRounds(activity)
            val tiles = tiles(activity)
            // Each card is asked forward and in reverse, so there are twice as many prompts as
            // cards.
            assertEquals(asked.size, 2 * tiles.getCards().size)
            sessions.add(tiles.getCards().size)
            repeat(tiles.getCards().size) {
                // A don't know on each card, 3100 ms apart, ends the session without spelling
                // anything.
                tiles.requireView().findViewById<Button>(R.id.vocabulary_button_dont_know).performClick()
                idle(3100)
            }
        }
        // Five of the seven cards, then the two left; with none left the vocabulary closes.
        assertEquals(listOf(5, 2), sessions)
        waitFor("the video detail") { activity.shown is VideoFragment }
        // five cards are enough for the five choices, so each of their backs is one
        activity.onBackPressed()
        runUntilLoaded(activity)
        openVocabulary(activity, "Primeros pasos")
        assertEquals(setOf("apples", "euros", "tomorrow", "food", "night"), choices(activity).map { it.text.toString() }.toSet())
    }

    @Test
    fun tilesJudgeAWordOnceAndStopWhenLeft() {
        val activity = start(0)
        prefs(activity).edit().putString("GameLevel", "Normal").commit()
        openVocabulary(activity, "En el mercado")
        playRounds(activity)
        val tiles = tiles(activity)
        val cards = tiles.getCards().toList()
        val view = tiles.requireView()
        fun shownBack() = view.findViewById<TextView>(R.id.vocabulary_textview).text.toString()
        val dontKnow = view.findViewById<Button>(R.id.vocabulary_button_dont_know)
        // a second "don't know" while the answer shows moves on no further
        dontKnow.performClick()
        dontKnow.performClick()
        idle(3100)
        // One 3100 ms wait moved on by one card only, so card 1's back is shown.
        assertEquals(cards[1].back, shownBack())
        // a word spelled right stops its countdown, and the keyboard's Next judges it no more
        spell(tiles, cards[1].front)
        // The last recorded task is the countdown started for card 1.
        assertTrue((tasks.last() as FutureTask<*>).isCancelled)
        val score = score(activity)
        // IME_ACTION_NEXT is the keyboard's Next. The unchanged score line shows the word was not
        // judged a second time.
        view.findViewById<EditText>(R.id.word_editor).onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertEquals(score, score(activity))
        idle(3100)
        assertEquals(cards[2].back, shownBack())
        // left in the wait after an answer, the screen changes no more
        dontKnow.performClick()
        // Back during the wait returns to the quiz, and it is still shown 3100 ms later.
        activity.onBackPressed()
        idle(3100)
        assertTrue(activity.shown is VocabularyFragment)
    }

    @Test
    fun typedAnswersIgnoreAccentsOnlyWhenSet() {
        val activity = start(0, "maria")
        // "Viaje a Sevilla" is reached from the featured tab, and one of its eight cards is
        // "estación".
        activity.tapTab(R.id.featured)
        // Hard with no timer and no tiles means every card is typed.
        prefs(activity).edit().putString("GameLevel", "Hard").putBoolean("Timer", false).putBoolean("Tiles", false).commit()
        for (ignore in listOf(false, true)) {
            prefs(activity).edit().putBoolean("Accents", ignore).commit()
            // The first pass opens the vocabulary from the list. The second starts from the detail
            // that the first pass returned to.
            if (!ignore) openVocabulary(activity, "Viaje a Sevilla") else tapVocabulary(activity)
            playRounds(activity)
            val tiles = tiles(activity)
            val editor = tiles.requireView().findViewById<TextView>(R.id.word_editor)
            val shown = tiles.requireView().findViewById<TextView>(R.id.correct_answer)
            for (card in tiles.getCards().toList()) {
                // Setting the text types each front with ó written as plain o, so only fronts with
                // ó are changed.
                editor.text = card.front.replace("ó", "o")
                // correct_answer shows the expected word only when the typed word is judged wrong.
                if (card.front == "estación") assertEquals(if (ignore) "" else "estación", shown.text)
                // Once all eight are right the congratulation panel is up and no wait is needed.
                if (score(activity) != "8 of 8 words") idle(3100)
            }
            assertEquals(if (ignore) "8 of 8 words" else "7 of 8 words", score(activity))
            // A pass with a miss ends at the video detail.
            if (!ignore) waitFor("the video detail") { activity.shown is VideoFragment }
        }
        // A full score leaves the congratulation panel shown.
        assertEquals(View.VISIBLE, tiles(activity).requireView().findViewById<View>(R.id.congrat_layout).visibility)
    }

    private fun assignments(): Pair<MainActivity, AssignmentsFragment> {
        // Signs in as kenji on product 1 and selects the assignments tab.
        val activity = start(1, "kenji")
        activity.bottomNavigation.selectedItemId = R.id.assignments
        // lastLoadDataWithBaseURL becomes non-null once the page has been loaded into the WebView.
        waitFor("the assignments") { (activity.shown as? AssignmentsFragment)?.let { shadowOf(it.webView).lastLoadDataWithBaseURL } != null }
        return activity to activity.shown as AssignmentsFragment
    }

    /** Calls the bridge that the page reaches as Android.transportMessage. */
    private fun transport(fragment: AssignmentsFragment, message: String) {
        // getJavascriptInterface gives the object registered under the name Android. isAccessible
        // lets the reflective call reach the method whatever its visibility.
        val bridge = shadowOf(fragment.webView).getJavascriptInterface("Android")
        bridge.javaClass.getDeclaredMethod("transportMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
    }

    @Test
    fun assignmentsShowThePageAndItsBridgeOpensTheVideo() {
        val (activity, fragment) = assignments()
        val page = shadowOf(fragment.webView).lastLoadDataWithBaseURL.data
        assertTrue(page, page.contains("Kenji") && page.contains("駅で") && page.contains("東京さんぽ"))
        // The argument the page passes, a JavaScript string literal, as the page's script would.
        val calls = Regex("Android\\.transportMessage\\((\".*?[^\\\\]\")\\)").findAll(page).map { Gson().fromJson(it.groupValues[1], String::class.java) }.toList()
        // The pattern takes each quoted argument lazily, up to a quote with no backslash before
        // it. Gson then reads it as a JSON string to undo its escapes. The page makes two such
        // calls, and the second opens video 202.
        assertEquals(2, calls.size)
        transport(fragment, calls[1])
        waitFor("the video detail") { activity.shown is VideoFragment }
        assertEquals(202, (activity.shown as VideoFragment).video.media_id)
    }

    @Test
    fun theBridgeIgnoresABadMediaId() {
        val (activity, fragment) = assignments()
        // One media_id is not a number and the other names no video. Neither may take the app away
        // from the assignments screen.
        transport(fragment, "{\"action\":\"media_item\",\"media_id\":\"abc\"}")
        transport(fragment, "{\"action\":\"media_item\",\"media_id\":\"999\"}")
        runUntilLoaded(activity)
        assertTrue(activity.shown is AssignmentsFragment)
    }
}
