/*
 * Drives the video player, its caption steps, its settings, the dictionary and the two quiz games
 * through Robolectric, against the local HTTP service that launch starts. Each test enters through
 * openPlayer or launch, which run the real activities, and openPlayer records its controllers in
 * players so closePlayers can stop their timers after every test. YouTube videos are driven by
 * hand: a FakeYouTube goes to onReady, the test calls onCurrentSecond and onStateChange as the
 * library would, and then reads the seek, play and pause calls it recorded. Game helpers work out
 * the right answer from the question text and the captions in the game's intent. The top-level
 * asked keeps the last question between chooseAnswer calls, so a test that uses it resets it
 * first.
 */
package com.pridetra.pridetra

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pridetra.pridetra.data.CaptionData
import com.pridetra.pridetra.data.Distractor
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.utils.RealmHelper
import com.pridetra.pridetra.start.runUntilLoaded
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.data.Caption
import com.pridetra.pridetra.data.TranscriptWord
import com.pridetra.pridetra.workers.MainActivity
import com.pridetra.pridetra.workers.QuizItem
import com.pridetra.pridetra.workers.SigninActivity
import com.pridetra.pridetra.workers.VideoPlayerActivity
import com.pridetra.pridetra.workers.VideoPlayerDictionaryActivity
import com.pridetra.pridetra.workers.VideoPlayerGameActivity
import com.pridetra.pridetra.workers.VideoPlayerGameFinishedActivity
import com.pridetra.pridetra.workers.VideoPlayerSettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.math.abs

/** Stands for the library's player: records what the activity asks of it. */
class FakeYouTube : YouTubePlayer {
    /**
     * Only the calls the tests check add an entry, in call order: "load id seconds", "play",
     * "pause" or "seek seconds", with the Float printed as Kotlin prints it, so seekTo(8.6f) reads
     * "seek 8.6"; the other controls record nothing.
     */
    val calls = mutableListOf<String>()
    override fun loadVideo(videoId: String, startSeconds: Float) { calls += "load $videoId $startSeconds" }
    override fun cueVideo(videoId: String, startSeconds: Float) {}
    override fun play() { calls += "play" }
    override fun pause() { calls += "pause" }
    override fun mute() {}
    override fun unMute() {}
    override fun setVolume(volumePercent: Int) {}
    override fun seekTo(time: Float) { calls += "seek $time" }
    override fun setPlaybackRate(playbackRate: PlayerConstants.PlaybackRate) {}
    /**
     * Listener registration reports success but keeps nothing, so the activity's events come only
     * from the test calling its listener methods directly.
     */
    override fun addListener(listener: YouTubePlayerListener) = true
    override fun removeListener(listener: YouTubePlayerListener) = true
    /**
     * The most recent call of any kind; throws if nothing has been recorded.
     */
    fun last() = calls.last()
    /**
     * The most recent seek, even when play or pause came after it; throws NoSuchElementException
     * if no seek was recorded.
     */
    fun seek() = calls.last { it.startsWith("seek") }
}

/** The players that openPlayer opened: each test closes them at its end, so that their timers stop before the next test starts. */
val players = mutableListOf<ActivityController<VideoPlayerActivity>>()

/** From the app's start: picks product [product], opens the video [title] from its list and taps play. */
fun openPlayer(product: Int, title: String, signedIn: Boolean = false): VideoPlayerActivity {
    // launch resets the shared app state, so the sign-in and the product choice always start from
    // a signed-out user.
    val main = launch()
    // Signs in through the repository rather than through the sign-in screen; the assertion stops
    // the test if the service refuses.
    if (signedIn) assertTrue(signIn(main, "maria", "maria123"))
    main.chooseProduct(product)
    // The list is read from the fragment MainActivity shows after the product choice, and its rows
    // must already be laid out, or findViewHolderForAdapterPosition returns null and the !!
    // throws; first throws if no subtitle contains title.
    val list = main.shown!!.requireView().findViewById<RecyclerView>(R.id.list)
    (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        .first { it.findViewById<TextView>(R.id.item_subtitle).text.contains(title) }.performClick()
    // Waits until the screen opened by the click has loaded, so its play button exists to be
    // tapped.
    runUntilLoaded(main)
    main.tap(R.id.video_action_play)
    // Robolectric records started activities instead of starting them, so the intent is taken from
    // that queue and must target VideoPlayerActivity.
    val intent = shadowOf(main).nextStartedActivity
    assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
    // setup runs create, start, resume and visible; the controller goes into players so
    // closePlayers can tear it down after the test.
    return Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().also { players += it }.get()
}

/**
 * Returns the TextView's text as a plain String, so any spans are dropped.
 */
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * performClick runs the view's click listener directly, with no touch events.
 */
fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

/**
 * The caption's lines are separated by blank lines, as the assertions on it show.
 */
fun caption(player: VideoPlayerActivity) = player.text(R.id.video_player_caption)

/** The player's settings button: the settings screen it opens. */
fun openSettings(player: VideoPlayerActivity): VideoPlayerSettingsActivity {
    // The settings screen is started for a result, so it is found by startedForResult rather than
    // taken as the next started activity.
    player.tap(R.id.video_player_settings_button)
    val intent = startedForResult(player, VideoPlayerSettingsActivity::class.java).intent
    // Built from that same intent, so its extras hold the player's current settings;
    // runUntilLoaded then waits for its lists.
    return Robolectric.buildActivity(VideoPlayerSettingsActivity::class.java, intent).setup().get().also { runUntilLoaded(it) }
}

/** The settings rows as "title on/off". */
fun rows(s: Activity) = listOf(R.id.settings_language, R.id.settings_repeat).flatMap { id ->
    val list = s.findViewById<RecyclerView>(id)
    (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
}

/**
 * Each row becomes its title plus " on" when its image is VISIBLE and " off" otherwise, with the
 * language rows first and the repeat row last, e.g. "English on".
 */
fun shown(s: Activity) = rows(s).map { it.findViewById<TextView>(R.id.settings_list_item_title).text.toString() +
    if (it.findViewById<View>(R.id.settings_list_item_image).visibility == View.VISIBLE) " on" else " off" }

/** A horizontal fling over the view, as a finger would make it. */
fun swipe(view: View, fromX: Float, toX: Float) {
    // All three events share one down time, as a real gesture's do, and their event times step 10
    // ms apart.
    val t = android.os.SystemClock.uptimeMillis()
    // Only x changes, at a fixed y of 100; the tests expect 100 to 600, a swipe to the right, to
    // seek to the next caption, and 600 to 100 to seek to the previous one.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
    // A single MOVE at the midpoint, e.g. 350 for 100 to 600, gives the gesture a path between
    // down and up.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100f, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100f, 0))
}

/** The player's game button and the sheet's choice: the game the app starts. */
fun startGame(player: VideoPlayerActivity, choice: Int): ActivityController<VideoPlayerGameActivity> {
    // The game button shows a dialog: getLatestDialog returns it, and choice is the id of an
    // option inside it.
    player.tap(R.id.video_player_game_button)
    ShadowDialog.getLatestDialog().findViewById<View>(choice).performClick()
    // The game intent is the next activity the player started, so nothing else may be started
    // between the dialog choice and this line.
    val game = Robolectric.buildActivity(VideoPlayerGameActivity::class.java, shadowOf(player).nextStartedActivity).setup()
    // The loading panel goes GONE once the first question is ready; waitFor idles the main looper
    // in the meantime.
    waitFor("the first question") { game.get().findViewById<View>(R.id.loadingPanel).visibility == View.GONE }
    return game
}

/** The word that the question leaves out: the blanked word of one of the captions. */
fun answerOf(game: VideoPlayerGameActivity): String {
    // The question is one caption with one of its words replaced by six underscores.
    val question = game.text(R.id.video_player_game_question)
    // Read from the game's own intent, so the answer is worked out from the same captions the game
    // asks from.
    val captions = game.intent.getSerializableExtra("EXTRA_CAPTIONS") as CaptionData
    // Each caption's words are joined with single spaces plus a trailing space, and each word in
    // turn is replaced case-insensitively; the first pair that reproduces the question exactly
    // gives the answer. For words "Son dos euros" and the question "Son ______ euros ", the pair
    // for "dos" matches. first throws if no pair matches.
    return captions.captions.flatMap { c -> c.transcript_words.map { c to it.word } }.first { (c, w) ->
        c.transcript_words.joinToString(" ", postfix = " ") { it.word }.replace(w, "______", true) == question
    }.second
}

/**
 * The four choice buttons of the multiple-choice game.
 */
val answerIds = listOf(R.id.video_player_game_answer_1, R.id.video_player_game_answer_2, R.id.video_player_game_answer_3, R.id.video_player_game_answer_4)

/** The activity [cls] that [activity] started for a result, once it has. */
fun startedForResult(activity: Activity, cls: Class<*>): ShadowActivity.IntentForResult {
    // Set inside the waitFor condition so that the match outlives the loop.
    var found: ShadowActivity.IntentForResult? = null
    waitFor(cls.simpleName) {
        // Each pass drains the queue of activities started for a result until it is empty, keeping
        // the first whose class matches; entries for other classes are consumed and not seen
        // again.
        found = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.component?.className == cls.name }
        found != null
    }
    // Never null here, since waitFor fails the test instead of returning while nothing matched.
    return found!!
}

/** Types an answer in the fill-in-the-blank field and sends it as the keyboard's "done" does. */
fun type(game: VideoPlayerGameActivity, answer: String) {
    val input = game.findViewById<EditText>(R.id.video_player_game_blank_text_input)
    // Setting the text does not submit it; onEditorAction with IME_ACTION_DONE runs the field's
    // editor-action handling, as the keyboard's done key does.
    input.setText(answer)
    input.onEditorAction(EditorInfo.IME_ACTION_DONE)
}

/** Leaving the game and coming back skips the wait after an answer, as the game does on resume. */
fun ActivityController<VideoPlayerGameActivity>.skipWait() = pause().resume()

/** An end screen for a blank game on video 104 with the points [points]. */
fun endScreenFor(main: MainActivity, points: List<Int>): ActivityController<VideoPlayerGameFinishedActivity> = Robolectric.buildActivity(
    VideoPlayerGameFinishedActivity::class.java, Intent(main, VideoPlayerGameFinishedActivity::class.java)
        .putExtra("EXTRA_GAME_BLANK", true).putExtra("EXTRA_GAME_VIDEO_ID_IN", 104)
        .putExtra("EXTRA_GAME_SCORES_IN", ArrayList(points.map { QuizItem(correctAnswer = "tren", firstAnswer = "tren", points = it, questionNrView = TextView(main), lineView = View(main)) }))
).setup()

/** The scores that the stand-in keeps for maria on video 104, as the video's details list them. */
fun savedScores(): List<String> {
    // Clearing the value first lets the wait below tell the fresh answer from one an earlier
    // request left.
    PridetraRepository.details.value = null
    // The answer arrives asynchronously in details while waitFor idles the looper.
    PridetraRepository.getMediaDetails(1, 104)
    waitFor("the details") { PridetraRepository.details.value != null }
    // Each score becomes "game_type score", e.g. "cloze 14", in the order the service returns
    // them.
    return PridetraRepository.details.value!!.scores.map { it.game_type + " " + it.score }
}

/**
 * The question that chooseAnswer answered last; it keeps its value from one test to the next, so a
 * test that uses chooseAnswer resets it first.
 */
var asked = ""

/** Waits for the next question, and for its four choices, and taps the right one or a wrong one. */
fun chooseAnswer(game: VideoPlayerGameActivity, right: Boolean): String {
    // Assigned inside the wait's condition and read after it.
    lateinit var answer: String
    // The wait ends only when a new question shows and exactly one of the four choices equals its
    // answer, so a call never answers the previous question again or taps before the choices are
    // filled in.
    waitFor("the next question") {
        answer = answerOf(game)
        game.text(R.id.video_player_game_question) != asked && answerIds.count { game.text(it) == answer } == 1
    }
    // Remembered so that the next call waits for a question different from this one.
    asked = game.text(R.id.video_player_game_question)
    // With right true this taps the choice equal to the answer; with right false, the first choice
    // that differs from it.
    game.findViewById<View>(answerIds.first { (game.text(it) == answer) == right }).performClick()
    return answer
}

/**
 * Every test opens its screens from launch, which resets the app's shared objects, and relies on
 * closePlayers to stop every player that openPlayer opened.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @After
    fun closePlayers() {
        // Takes each player through pause, stop and destroy in lifecycle order, then empties the
        // list so the next test starts with none.
        players.onEach { it.pause().stop().destroy() }.clear()
    }

    @Test
    fun youtubePlayerFollowsTheVideoStepsThroughCaptionsAndLogsWatching() {
        // Opened signed in, as the watched state is read back below from the service with
        // getMediaItem.
        val player = openPlayer(0, "Naranjas", true)
        val yt = FakeYouTube()
        // onReady loads the video from second 0 on the recorded player.
        player.onReady(yt)
        assertEquals("load Jd8v2mQx1Lk 0.0", yt.last())
        // Duration 42 s, then PLAYING and a reported second of 39, are the events the wait below
        // needs to see the video become watched.
        player.onVideoDuration(yt, 42f)
        player.onStateChange(yt, PlayerConstants.PlayerState.PLAYING)
        player.onCurrentSecond(yt, 39f)
        // the stand-in records the log and the percentage, which it shows as "watched"
        PridetraRepository.video.value = null
        // The fetch fills video asynchronously; clearing it first keeps an older value from ending
        // the wait.
        PridetraRepository.getMediaItem(1, 101)
        waitFor("the watched video") {
            val v = PridetraRepository.video.value
            // An answer that is not yet watched is dropped and fetched again, since the log may
            // reach the service only after the first fetch.
            if (v != null && !v.is_watched) {
                PridetraRepository.video.value = null
                PridetraRepository.getMediaItem(1, 101)
            }
            v?.is_watched == true
        }
        // back from another screen, the watching time goes on counting
        val counted = player.engagementTime
        // players.last() is this test's controller; pausing and resuming it acts as leaving for
        // another screen and coming back.
        players.last().pause().resume()
        player.onStateChange(yt, PlayerConstants.PlayerState.PLAYING)
        waitFor("the engagement time counted on") { player.engagementTime > counted }
        // Captions run from 4i + 0.5 to 4i + 4 s, so second 5 lies in the second of ten captions,
        // hence "2/10".
        player.onCurrentSecond(yt, 5f)
        assertEquals("Quiero comprar naranjas frescas.\n\nI want to buy fresh oranges.", caption(player))
        assertEquals("2/10", player.text(R.id.video_player_timeline_text))
        // Next seeks to the following caption's start plus 0.1 s: the third caption starts at 8.5,
        // so 8.6.
        player.tap(R.id.video_player_next)
        assertEquals("seek 8.6", yt.seek())
        player.onCurrentSecond(yt, 8.7f)
        assertEquals("3/10", player.text(R.id.video_player_timeline_text))
        // From 8.7, inside the third caption, previous goes back to the second one's start: 4.5 +
        // 0.1 = 4.6.
        player.tap(R.id.video_player_previous)
        assertEquals("seek 4.6", yt.seek())
        player.onCurrentSecond(yt, 4.7f)
        // A swipe to the right acts as next and one to the left as previous, both counted from the
        // last reported second.
        swipe(player.findViewById(R.id.youtube_player_view), 100f, 600f)
        assertEquals("seek 8.6", yt.seek())
        player.onCurrentSecond(yt, 9.5f)
        swipe(player.findViewById(R.id.youtube_player_view), 600f, 100f)
        assertEquals("seek 4.6", yt.seek())
        // The centre tap pauses while the last reported state is PLAYING.
        player.tap(R.id.video_player_center)
        assertEquals("pause", yt.last())
        player.onStateChange(yt, PlayerConstants.PlayerState.PAUSED)
        // After PAUSED, the same tap seeks to the last reported second, 9.5, before it plays.
        player.tap(R.id.video_player_center)
        assertEquals(listOf("seek 9.5", "play"), yt.calls.takeLast(2))
        player.onCurrentSecond(yt, 13f)
        // With repeat off, ENDED finishes the player.
        player.onStateChange(yt, PlayerConstants.PlayerState.ENDED)
        assertTrue(player.isFinishing)
    }

    @Test
    fun fileVideoPlaysInExoPlayerWithSlowMotion() {
        // This video has a file source, so ExoPlayer plays it from the service's
        // /media/104/video.mp4 instead of the YouTube view.
        val player = openPlayer(0, "Cómo ver")
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.video_player_view).visibility)
        assertTrue(player.exoPlayer!!.currentMediaItem!!.playbackProperties!!.uri.toString().endsWith("/media/104/video.mp4"))
        val exo = player.exoPlayer!!
        // ExoPlayer prepares on its own; the wait idles the looper until it reports STATE_READY,
        // after which its duration reads 42000 ms.
        waitFor("the player ready") { exo.playbackState == Player.STATE_READY }
        assertEquals(42000L, exo.duration)
        // each turn moves the looper's clock on 100 ms, and the video plays on with it
        waitFor("the second caption's start") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); exo.currentPosition > 4500 }
        waitFor("the second caption") { caption(player) == "Son dos euros el kilo.\n\nThey are two euros a kilo." }
        // The slow button's effect is read from the player's playback parameters rather than from
        // the view.
        player.tap(R.id.video_player_slow_button)
        assertEquals(0.7f, player.exoPlayer!!.playbackParameters.speed)
    }

    @Test
    fun tappingACaptionWordLooksItUpAndTheSearchLooksUpAnother() {
        val player = openPlayer(0, "Naranjas")
        // Only onReady and one time update are needed for a caption to show, and second 1 lies
        // inside the first caption, 0.5 to 4.
        player.onReady(FakeYouTube())
        player.onCurrentSecond(FakeYouTube(), 1f)
        val view = player.findViewById<TextView>(R.id.video_player_caption)
        val text = view.text as Spanned
        // Each caption word is its own span; the one whose text is "¡Hola!", punctuation included,
        // is clicked, and the entry awaited below is the one for hola.
        text.getSpans(0, text.length, ClickableSpan::class.java).first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == "¡Hola!" }.onClick(view)
        // The dictionary screen is built from the intent that the span click started.
        val dict = Robolectric.buildActivity(VideoPlayerDictionaryActivity::class.java, shadowOf(player).nextStartedActivity).setup().get()
        // The WebView's shadow keeps the last loadDataWithBaseURL call, whose HTML the waits
        // search.
        val web = shadowOf(dict.findViewById<WebView>(R.id.dict_view))
        waitFor("the entry for hola") { web.lastLoadDataWithBaseURL?.data?.contains("<i>interjection</i> hello") == true }
        val search = dict.findViewById<SearchView>(R.id.search_view)
        // setQuery with submit set to true runs the search as pressing search would.
        search.setQuery("naranjas", true)
        waitFor("the entry for naranjas") { web.lastLoadDataWithBaseURL?.data?.contains("oranges") == true }
        // Inside offline every request fails with IOException, so the lookup for tren shows the
        // no-internet dialog; the network client is back in place before the assertion below.
        offline {
            search.setQuery("tren", true)
            waitFor("the no-internet dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        }
        assertEquals("No internet connection.", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun settingsListTheCurrentValuesAndTheirResultChangesTheCaption() {
        // Product 1's captions carry a romanization, which gives the caption a third line and the
        // settings a third language row.
        val player = openPlayer(1, "きっぷ")
        val yt = FakeYouTube()
        player.onReady(yt)
        player.onCurrentSecond(yt, 1f)
        assertEquals("すみません、 えき は どこ です か？\n\nsumimasen, eki wa doko desu ka?\n\nExcuse me, where is the station?", caption(player))
        // each word's span covers that word: tapping it looks up what it shows
        val view = player.findViewById<TextView>(R.id.video_player_caption)
        val text = view.text as Spanned
        // Each word span's text must equal the WORD extra of the activity its click starts; every
        // click's intent is taken off the queue as the loop goes.
        for (span in text.getSpans(0, text.length, ClickableSpan::class.java)) {
            span.onClick(view)
            assertEquals(text.substring(text.getSpanStart(span), text.getSpanEnd(span)), shadowOf(player).nextStartedActivity.getStringExtra("WORD"))
        }
        var s = openSettings(player)
        // rows puts the language list first and the repeat list after it, so indexes 0, 1 and 3
        // below toggle the native script, the romanization and repeat.
        assertEquals(listOf("日本語 on", "Romaji on", "English on", "Repeat video off"), shown(s))
        rows(s).let { it[0].performClick(); it[1].performClick(); it[3].performClick() }
        // Back finishes the screen with its result, one boolean extra per setting.
        s.onBackPressed()
        val result = shadowOf(s).resultIntent
        assertEquals(201, shadowOf(s).resultCode)
        assertEquals(listOf(false, false, true, true), listOf("LANGUAGE", "ROMANIZATION", "TRANSLATION", "REPEAT").map { result.getBooleanExtra("EXTRA_SETTINGS_${it}_OUT", false) })
        // Handing the result to the player applies it: with two languages off, only the
        // translation line remains.
        shadowOf(player).receiveResult(s.intent, 201, result)
        player.onCurrentSecond(yt, 5f)
        assertEquals("Please go straight ahead.", caption(player))
        // With repeat on, ENDED restarts the video at 0 and plays instead of finishing.
        player.onStateChange(yt, PlayerConstants.PlayerState.ENDED)
        assertEquals(listOf("seek 0.0", "play"), yt.calls.takeLast(2))
        assertFalse(player.isFinishing)
        // The reopened screen starts from the settings the player now holds.
        s = openSettings(player)
        assertEquals(listOf("日本語 off", "Romaji off", "English on", "Repeat video on"), shown(s))
    }

    @Test
    fun multipleChoiceGameFromThePlayerScoresAndEndsWithTheAnswers() {
        val player = openPlayer(0, "Naranjas")
        val controller = startGame(player, R.id.game_multiple_choice)
        val game = controller.get()
        // Reset because asked keeps whatever an earlier test left in it.
        asked = ""
        // the words asked come from get_fitb_words (each caption's longest), the other choices from get_distractors
        waitFor("the choices") { answerIds.count { game.text(it) == answerOf(game) } == 1 }
        val first = answerOf(game)
        var served: List<Distractor>? = null
        // Asks the service for the distractors of the first answer on video 101; served is set in
        // the callback and the wait idles until it arrives.
        PridetraRepository.fetchRemoteDistractors(first, 101, false) { _, d -> served = d }
        waitFor("the distractors") { served != null }
        // Compares sorted length differences from the answer, so the shown wrong choices are
        // checked against the served distractors without depending on their order: a 7-letter
        // answer with wrong choices of 5, 7 and 9 letters gives [0, 2, 2].
        fun gaps(words: List<String>) = words.map { abs(it.length - first.length) }.sorted()
        assertEquals(gaps(served!![0].distractors), gaps(answerIds.map { game.text(it) } - first))
        // Ten rounds, all right except the third; the list holds each answer in the order asked.
        val answers = (1..10).map { chooseAnswer(game, it != 3) }
        val captions = (game.intent.getSerializableExtra("EXTRA_CAPTIONS") as CaptionData).captions.map { c -> c.transcript_words.map { it.word } }
        // Every asked word has the length of its caption's longest word.
        assertTrue(answers.all { a -> captions.any { a in it && it.maxOf { w -> w.length } == a.length } })
        // The missed third question comes back as an eleventh and is answered right this time.
        assertEquals(answers[2], chooseAnswer(game, true))
        val request = startedForResult(game, VideoPlayerGameFinishedActivity::class.java)
        val end = Robolectric.buildActivity(VideoPlayerGameFinishedActivity::class.java, request.intent).setup().get()
        // Nine right first-round answers and the right repeat of the third make up the 19.
        assertEquals("19 points", end.text(R.id.video_player_game_finished_header_points))
        // The score is also stored locally under video 101 with game type "choice".
        waitFor("the score stored here") { RealmHelper().getGameScores(101).any { it.score == 19 && it.game_type == "choice" } }
        // Playing again finishes the end screen; its result, fed back to the game, restarts it at
        // 0 points with a new first question.
        end.tap(R.id.video_player_game_finished_again)
        assertTrue(end.isFinishing)
        shadowOf(game).receiveResult(request.intent, shadowOf(end).resultCode, shadowOf(end).resultIntent)
        assertEquals("0 points", game.text(R.id.video_player_game_points))
        waitFor("the first question again") { answerIds.all { game.text(it).isNotEmpty() } }
        // back: Android hands over the result that is set when the back action finishes the screen
        val back = Robolectric.buildActivity(VideoPlayerGameFinishedActivity::class.java, request.intent).setup().get()
        var result = 0
        // Added last, this callback is the one the dispatcher calls on back; it reads the code the
        // screen has set by then and finishes the screen itself.
        back.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { result = shadowOf(back).resultCode; back.finish() }
        })
        back.onBackPressed()
        assertEquals(202, result)
        // Returned to the game, that code closes it while the player underneath stays open.
        shadowOf(game).receiveResult(request.intent, result, shadowOf(back).resultIntent)
        assertTrue(game.isFinishing)
        assertFalse(player.isFinishing)
    }

    @Test
    fun tappingTheVideoDuringAYouTubeQuestionReplaysItsStretch() {
        val game = startGame(openPlayer(0, "Naranjas"), R.id.game_multiple_choice).get()
        val yt = FakeYouTube()
        // The game plays YouTube videos through the same player interface, so it takes a recording
        // player too.
        game.onReady(yt)
        waitFor("the choices") { answerIds.all { game.text(it).isNotEmpty() } }
        // Cleared so that only the calls made by the tap are compared.
        yt.calls.clear()
        game.tap(R.id.video_player_game_overlay)
        // The tap seeks to the current question's timeIn, as a Float, and then plays.
        assertEquals(listOf("seek " + game.progressList[game.currentQuestionIndex].timeIn.toFloat(), "play"), yt.calls)
    }

    @Test
    fun theCurrentCaptionAndTheStepsAtTheFirstAndLastCaption() {
        val player = openPlayer(0, "Naranjas")
        val yt = FakeYouTube()
        player.onReady(yt)
        // Duration 42 lets next from the last caption seek to the end.
        player.onVideoDuration(yt, 42f)
        // Reports a playback second, as the library's listener would.
        fun at(second: Float) = player.onCurrentSecond(yt, second)
        // captions run from 4i + 0.5 to 4i + 4 seconds; both ends belong to none
        at(0.5f)
        // 0.5 is the first caption's start and belongs to none, so the counter reads 0/10.
        assertEquals("0/10", player.text(R.id.video_player_timeline_text))
        player.tap(R.id.video_player_next)
        // Next from outside any caption goes to the first caption's start plus 0.1.
        assertEquals("seek 0.6", yt.seek())
        at(0.6f)
        assertEquals("1/10", player.text(R.id.video_player_timeline_text))
        // 4.25 lies in the gap after the first caption ends at 4, yet the counter still shows
        // 1/10.
        at(4.25f)
        assertEquals("1/10", player.text(R.id.video_player_timeline_text))
        // between two captions, next goes on to the second and previous back to the first
        player.tap(R.id.video_player_next)
        assertEquals("seek 4.6", yt.seek())
        player.tap(R.id.video_player_previous)
        assertEquals("seek 0.6", yt.seek())
        at(1.2f)
        // At 1.2 s, 0.7 s into the first caption, previous seeks to 0.0; at 2 s, 1.5 s in, it
        // seeks to the caption's start, 0.6.
        player.tap(R.id.video_player_previous)
        assertEquals("seek 0.0", yt.seek())
        at(2f)
        player.tap(R.id.video_player_previous)
        assertEquals("seek 0.6", yt.seek())
        // loop on the first caption: back to its start near its end, and it stays there on previous
        at(2f)
        player.tap(R.id.video_player_loop_button)
        at(3.95f)
        assertEquals("seek 0.6", yt.last())
        at(1f)
        player.tap(R.id.video_player_previous)
        at(3.95f)
        assertEquals("seek 0.6", yt.last())
        player.tap(R.id.video_player_loop_button)
        // The last caption runs from 36.5 to 40, so 38 shows 10/10.
        at(38f)
        assertEquals("10/10", player.text(R.id.video_player_timeline_text))
        // no romanization in these captions: the settings offer none, and the result holds none
        val s = openSettings(player)
        assertEquals(listOf("Español on", "English on", "Repeat video off"), shown(s))
        // Back yields a result even though nothing was changed.
        s.onBackPressed()
        assertFalse(shadowOf(s).resultIntent.hasExtra("EXTRA_SETTINGS_ROMANIZATION_OUT"))
        // Next from the last caption seeks to the duration, 42.
        player.tap(R.id.video_player_next)
        assertEquals("seek 42.0", yt.seek())
        // loop on the last caption stays on it after next
        at(38f)
        player.tap(R.id.video_player_loop_button)
        player.tap(R.id.video_player_next)
        at(39.95f)
        // 36.5 + 0.1: the loop brings the last caption back to its start.
        assertEquals("seek 36.6", yt.last())
        player.tap(R.id.video_player_loop_button)
        // With the loop off, 39.95 adds no call at all.
        val calls = yt.calls.size
        at(39.95f)
        assertEquals(calls, yt.calls.size)
        assertFalse(player.isFinishing)
        // A second past the 42 s duration pauses the player and, with repeat off, finishes it.
        at(42.5f)
        assertEquals("pause", yt.last())
        assertTrue(player.isFinishing)
    }

    @Test
    fun fillInTheBlankPointsPerAttemptAndTheSecondRound() {
        // A file video, so the game shows a VideoView on the file's URI.
        val player = openPlayer(0, "Cómo ver")
        val controller = startGame(player, R.id.game_blank)
        val game = controller.get()
        val video = game.findViewById<VideoView>(R.id.video_player_game_view)
        assertEquals(View.VISIBLE, video.visibility)
        assertTrue(shadowOf(video).videoURIString.endsWith("/media/104/video.mp4"))
        val answers = mutableListOf<String>()
        // Question 1 is answered on its second try, question 2 missed three times, and the rest
        // are right the first time.
        for (q in 1..10) {
            val answer = answerOf(game)
            answers += answer
            when (q) {
                1 -> {
                    // The last letter swapped for # counts as almost right, and the uppercase
                    // answer then counts as correct, so case is ignored.
                    type(game, answer.dropLast(1) + "#")
                    assertEquals("Almost! Try again.", game.text(R.id.video_player_game_blank_answer))
                    type(game, answer.uppercase())
                    assertEquals("correct", game.text(R.id.video_player_game_blank_answer))
                }
                // Three wrong tries use up the question, which the second round then asks again.
                2 -> repeat(3) { type(game, "zzzz") }
                else -> type(game, answer)
            }
            controller.skipWait()
        }
        assertEquals("88 points", game.text(R.id.video_player_game_points))
        // the second round asks the missed question again, for fewer points
        assertEquals(answers[1], answerOf(game))
        // A wrong try and then the right one.
        type(game, "zzzz")
        type(game, answers[1])
        controller.skipWait()
        val end = Robolectric.buildActivity(VideoPlayerGameFinishedActivity::class.java, startedForResult(game, VideoPlayerGameFinishedActivity::class.java).intent).setup().get()
        // The 88 of the first round plus the 2 points the repeat earns on its second try, as its
        // row shows.
        assertEquals("90 points", end.text(R.id.video_player_game_finished_header_points))
        val list = end.findViewById<RecyclerView>(R.id.item_score_recyclerview)
        // Position 1 is the second question's row, which keeps both tries: "zzzz" first, then the
        // answer, lowercased.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(listOf("2. " + answers[1].lowercase(), "zzzz", answers[1].lowercase(), "2"),
            listOf(R.id.correct_answer, R.id.first_answer, R.id.second_answer, R.id.points).map { row.findViewById<TextView>(it).text.toString() })
        // a row bound again keeps its number
        list.adapter!!.notifyItemChanged(1)
        // Idling 100 ms lets the RecyclerView rebind the changed row before it is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("2. " + answers[1].lowercase(), list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.correct_answer).text.toString())
    }

    @Test
    fun forbiddenAndShortWordsAreNeverAsked() {
        val main = launch()
        // Five fixed words that every caption holds; the test expects that none of them is ever
        // asked.
        val words = listOf("Video", "PLAY", "sol", "Pridetra", "loop")
        // Ten captions at 4i + 0.5 to 4i + 4 s, each holding the fixed words, n$i and casa$i in
        // random order, so a word's place in its caption cannot decide the pick.
        val captions = CaptionData("es", "Español", "", "", "en", "English", (0 until 10).map { i ->
            Caption(4.0 * i + 0.5, 4.0 * i + 4, (words + "n$i" + "casa$i").shuffled().map { TranscriptWord(word = it) }, caption_id = "x-$i")
        })
        // Built directly rather than through the player, with media id 999 and a file source.
        val intent = Intent(main, VideoPlayerGameActivity::class.java).putExtra("EXTRA_GAME_BLANK", true)
            .putExtra("EXTRA_VIDEO", MediaItem(media_id = 999, source = "file", video_url = "http://127.0.0.1/none.mp4")).putExtra("EXTRA_CAPTIONS", captions)
        val controller = Robolectric.buildActivity(VideoPlayerGameActivity::class.java, intent).setup()
        val game = controller.get()
        waitFor("the first question") { game.findViewById<View>(R.id.loadingPanel).visibility == View.GONE }
        // Each question is answered right and its wait skipped; the ten answers must be exactly
        // casa0 to casa9.
        val asked = (1..10).map { answerOf(game).also { type(game, it); controller.skipWait() } }
        assertEquals((0 until 10).map { "casa$it" }.toSet(), asked.toSet())
        // the service has no game words for this video, and the fetch says so
        var found: Boolean? = null
        PridetraRepository.fetchRemoteGameWords(999) { ok, _ -> found = ok }
        waitFor("the game words answer") { found != null }
        assertFalse(found!!)
    }

    @Test
    fun scoresAreKeptHereWhenSignedOutAndSentWhenSignedIn() {
        val main = launch()
        // Points 8, 4 and 2 make a total of 14.
        val controller = endScreenFor(main, listOf(8, 4, 2))
        val end = controller.get()
        val store = end.findViewById<TextView>(R.id.video_player_game_finished_store_score)
        // Signed out, the screen keeps the score locally and offers sign-in.
        assertEquals("Sign in to save your score.", store.text.toString())
        // The local store must hold exactly one entry: video 104 with 14.
        waitFor("the score kept here") { RealmHelper().getAllGameScores().map { it.videoID to it.score } == listOf(104 to 14) }
        val text = store.text as Spanned
        // The text must hold exactly one clickable span; single throws otherwise.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(store)
        assertEquals(SigninActivity::class.java.name, shadowOf(end).nextStartedActivity.component!!.className)
        // signed in there, the screen sends the kept score once it is back, and keeps no copy
        assertTrue(signIn(main, "maria", "maria123"))
        // The scores from before, so the new ones can be checked as appended at the end.
        val before = savedScores()
        controller.pause().resume()
        waitFor("the saved score") { store.text.toString() == "Your score has been saved." }
        assertEquals(before + "cloze 14", savedScores())
        waitFor("nothing kept here") { RealmHelper().getAllGameScores().isEmpty() }

        // Signed in from the start, this screen sends 10 + 7 = 17 at once and leaves nothing in
        // the local store.
        val signedIn = endScreenFor(main, listOf(10, 7)).get()
        waitFor("the saved score") { signedIn.text(R.id.video_player_game_finished_store_score) == "Your score has been saved." }
        assertEquals(before + "cloze 14" + "cloze 17", savedScores())
        assertTrue(RealmHelper().getAllGameScores().isEmpty())
    }
}
