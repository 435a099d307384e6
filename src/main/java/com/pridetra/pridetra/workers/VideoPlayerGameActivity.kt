/*
 * Runs a ten-question caption quiz over a video that plays either in an embedded YouTube player or
 * in a VideoView. After the game words and distractors have been fetched, the callbacks chain
 * remoteGameWords, then remoteDistractors, then nextQuestion. Each question blanks one word of a
 * caption, plays the surrounding caption window and pauses at its end, then waits for a
 * multiple-choice tap or a typed answer. Scoring colours the progress marker and schedules
 * nextQuestionTimer, which calls nextQuestion. A second round revisits slots answered wrong the
 * first time, then VideoPlayerGameFinishedActivity gets progressList; a retry result resets
 * everything and restarts.
 */
package com.pridetra.pridetra.workers

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Display
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.Caption
import com.pridetra.pridetra.data.CaptionData
import com.pridetra.pridetra.data.Distractor
import com.pridetra.pridetra.data.Gamewords
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.data.TranscriptWord
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.utils.startImageAnimation
import com.pridetra.pridetra.utils.unAccent

import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.doAsync

/**
 * Length of the first round. It matches the ten markers that createProgressList adds to
 * progressList, and questions index into that list.
 */
private const val NUMBER_OF_QUESTIONS = 10
/**
 * Delays in milliseconds between a scored answer and nextQuestionTimer, one for the
 * multiple-choice mode and one for the fill-in-the-blank mode.
 */
private const val TIME_TO_NEXT_QUESTION_MC = 2000L
private const val TIME_TO_NEXT_QUESTION_BLANK = 4000L
/**
 * When words are chosen locally, a picked word must be strictly longer than this, so at least four
 * characters.
 */
private const val MINIMAL_ANSWER_LENGTH = 3
/**
 * Extra keys and request/result codes shared with the finish screen. GAME_REQUEST_CODE tags the
 * launch, and a GAME_RESULT_CODE result with the retry extra set restarts the game.
 */
const val INTENT_EXTRA_GAME_VIDEO_ID = "EXTRA_GAME_VIDEO_ID_IN"
const val INTENT_EXTRA_GAME_SCORES = "EXTRA_GAME_SCORES_IN"
const val INTENT_EXTRA_GAME_ROMANIZATION = "EXTRA_GAME_ROMANIZATION"
const val INTENT_EXTRA_GAME_BLANK = "EXTRA_GAME_BLANK"
const val INTENT_EXTRA_GAME_RETRY_RESULT = "EXTRA_GAME_RETRY_OUT"
const val GAME_REQUEST_CODE = 102
const val GAME_RESULT_CODE = 202

class VideoPlayerGameActivity : AppCompatActivity(), YouTubePlayerListener {

    // Global constants
    val GAMETAG = "GAME"
    private val TAG = "YOUTUBE"

    // Caption & Video data
    private lateinit var video: MediaItem
    private lateinit var captionData: CaptionData

    // Remote data repository variables
    private var remoteGameWords: Gamewords = Gamewords() // Getting game words from server vs. local generation
    /**
     * findQuestion uses the server's word choices only when both remote sources are non-empty;
     * otherwise captions and words are picked locally.
     */
    private var remoteDistractors: List<Distractor> = emptyList() // Getting distractors from server vs. local generation

    // UI widgets variables
    private lateinit var gameHeaderPoints: TextView
    private lateinit var gameQuestion: TextView
    /**
     * Public and nullable because ShowQuestionAsync fills them. They are assigned only in
     * multiple-choice mode and stay null in blank mode.
     */
    var answerMc1: TextView? = null
    var answerMc2: TextView? = null
    var answerMc3: TextView? = null
    var answerMc4: TextView? = null
    /**
     * Set only in blank mode; the multiple-choice path never assigns these three views.
     */
    private var answerBlankInput: EditText? = null
    private var answerBlankHint: TextView? = null
    private var answerBlankFeedback: TextView? = null
    private lateinit var waitScreen: ConstraintLayout

    // Video player variables
    private lateinit var youTubePlayerView: YouTubePlayerView
    lateinit var videoPlayerView: VideoView

    // Game variables
    val context: VideoPlayerGameActivity = this
    /**
     * One QuizItem per question slot. Each holds the question text, the time window, the answers,
     * the points and the views of its progress marker.
     */
    var progressList: MutableList<QuizItem> = mutableListOf()
    /**
     * Set to -1 before the first question and at the start of the second round; nextQuestion
     * advances it before use.
     */
    var currentQuestionIndex = -1
    private var gameState = GameState.FirstRound
    /**
     * Counts blank-mode tries on the current question. It is incremented before each check and
     * reset to 0 after a right answer or after the third try.
     */
    private var attempts = 0
    /**
     * Caption indices already used as questions. The last entry is the current question's caption,
     * which prepareQuestion reads.
     */
    private var questionsIndex: MutableList<Int> = mutableListOf()
    /**
     * Non-null while a question is awaiting an answer. Answer checks and the replay overlay act
     * only when it is set, and both check paths clear it once the result is decided.
     */
    private var correctAnswer: String? = null
    private var points = 0

    // YouTube game variables
    private var ytPosition: Float = 0f
    var ytCurrentSecond: Float = 0f
    var ytVideoDuration: Float = 0f
    private var ytVideo: Boolean = false
    var ytState: PlayerConstants.PlayerState = PlayerConstants.PlayerState.UNKNOWN
    private var youTubePlayer: YouTubePlayer? = null

    // Timers
    private var mUpdateTimer: Timer? = null
    /**
     * Non-null while a delayed advance is pending, or after onPause has cancelled one; onResume
     * uses that to advance straight away.
     */
    private var mDelayGameResultTimer: Timer? = null

    // Flags
    private var isBlankGame: Boolean = false
    private var romanization: Boolean = false

    // Colors
    private var redColor: Int = 0
    private var greenColor: Int = 0
    private var orangeColor: Int = 0
    private var darkerGrayColor: Int = 0

    /**
     * FirstRound asks each of the ten slots once; SecondRound revisits the slots whose first
     * answer was wrong.
     */
    enum class GameState { FirstRound, SecondRound }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player_game)

        // Colours must be loaded before createProgressList, which paints every marker with
        // darkerGrayColor.
        setColors()
        createProgressList()

        // video and captionData must be set before getRemoteGamewords, because the fetch chain
        // reads media_id and the caption words.
        video = intent.getSerializableExtra(INTENT_EXTRA_VIDEO) as MediaItem
        captionData = intent.getSerializableExtra(INTENT_EXTRA_CAPTIONS) as CaptionData
        // Starts the fetch chain that ends in nextQuestion, so the first question appears only
        // after both remote requests have reported back.
        getRemoteGamewords()

        isBlankGame = intent.getBooleanExtra(INTENT_EXTRA_GAME_BLANK, false)
        romanization = intent.getBooleanExtra(INTENT_EXTRA_GAME_ROMANIZATION, false)

        videoPlayerView = findViewById(R.id.video_player_game_view)
        youTubePlayerView = findViewById(R.id.youtube_player_game_view)
        waitScreen = findViewById(R.id.loadingPanel)

        // YouTube sources play in the embedded player with controls and captions off; every other
        // source streams video_url in the VideoView. Exactly one of the two views is visible.
        if (video.source == "youtube") {
            ytVideo = true
            youTubePlayerView.visibility = View.VISIBLE
            videoPlayerView.visibility = View.GONE
            lifecycle.addObserver(youTubePlayerView)
            val options: IFramePlayerOptions = IFramePlayerOptions.Builder()
                .controls(0).ccLoadPolicy(0).build()
            youTubePlayerView.initialize(this, false, options)
        }
        else {
            ytVideo = false
            youTubePlayerView.visibility = View.GONE
            videoPlayerView.visibility = View.VISIBLE
            videoPlayerView.setVideoURI(Uri.parse(video.video_url))
        }

        gameHeaderPoints = findViewById(R.id.video_player_game_points)
        gameHeaderPoints.text = getString(R.string.game_player_points, points)
        gameQuestion = findViewById(R.id.video_player_game_question)

        val gameOverlay: LinearLayout = findViewById(R.id.video_player_game_overlay)
        gameOverlay.setOnClickListener {
            if (correctAnswer != null) { // only replay while guessing words, not while in pause mode
                if (ytVideo) {
                    // A replay restarts from the window's timeIn without the small offset that
                    // showQuestion adds. Playback pauses again at timeOut.
                    ytPosition = progressList[currentQuestionIndex].timeIn.toFloat()
                    youTubePlayer?.seekTo(ytPosition)
                    youTubePlayer?.play()
                } else {
                    videoPlayerView.seekTo((progressList[currentQuestionIndex].timeIn * 1000).toInt())
                    videoPlayerView.start()
                }
                startImageAnimation(context, findViewById<ImageView>(R.id.video_player_game_replay))
            }
        }

        // Multiple-choice mode shows the two button rows and wires all four buttons to
        // checkMultipleChoiceAnswer; blank mode shows the text field instead.
        if (!isBlankGame) {
            val inputButtonsTop: LinearLayout = findViewById(R.id.video_player_game_input_buttons_top)
            inputButtonsTop.visibility = View.VISIBLE
            val inputButtonsBottom: LinearLayout = findViewById(R.id.video_player_game_input_buttons_bottom)
            inputButtonsBottom.visibility = View.VISIBLE
            val inputBlank: LinearLayout = findViewById(R.id.video_player_game_input_blank)
            inputBlank.visibility = View.GONE

            answerMc1 = findViewById(R.id.video_player_game_answer_1)
            answerMc1!!.setOnClickListener(View.OnClickListener {
                val answer = it as TextView
                checkMultipleChoiceAnswer(answer)
            })
            answerMc2 = findViewById(R.id.video_player_game_answer_2)
            answerMc2!!.setOnClickListener(View.OnClickListener {
                val answer = it as TextView
                checkMultipleChoiceAnswer(answer) })
            answerMc3 = findViewById(R.id.video_player_game_answer_3)
            answerMc3!!.setOnClickListener(View.OnClickListener {
                val answer = it as TextView
                checkMultipleChoiceAnswer(answer) })
            answerMc4 = findViewById(R.id.video_player_game_answer_4)
            answerMc4!!.setOnClickListener(View.OnClickListener {
                val answer = it as TextView
                checkMultipleChoiceAnswer(answer) })
        } else {
            val inputButtonsTop: LinearLayout = findViewById(R.id.video_player_game_input_buttons_top)
            inputButtonsTop.visibility = View.GONE
            val inputButtonsBottom: LinearLayout = findViewById(R.id.video_player_game_input_buttons_bottom)
            inputButtonsBottom.visibility = View.GONE
            val inputBlank: LinearLayout = findViewById(R.id.video_player_game_input_blank)
            inputBlank.visibility = View.VISIBLE

            answerBlankFeedback = findViewById(R.id.video_player_game_blank_answer)
            answerBlankHint = findViewById(R.id.video_player_game_blank_hint)
            answerBlankInput = findViewById(R.id.video_player_game_blank_text_input)
            answerBlankInput!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (v.text.isNotEmpty()) {
                            // Only the Done action with non-empty text counts as a try. The answer
                            // is lowercased before checking, and true is returned so the keyboard
                            // action is consumed in every case.
                            attempts ++
                            checkBlankAnswer(v.text.toString().toLowerCase())
                        }
                    }
                    return true
                }
            })
        }

        if (!ytVideo) {
            videoPlayerView.requestFocus()
            // The question view is revealed only once the VideoView has prepared; onReady does the
            // same for YouTube.
            videoPlayerView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mediaPlayer: MediaPlayer) {
                    gameQuestion.visibility = View.VISIBLE
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // The polling timer is needed only for the VideoView; the YouTube player is paused through
        // onCurrentSecond.
        if (!ytVideo) startTimerUpdate()
        // onPause cancels a pending result delay but leaves its timer non-null, so resuming skips
        // the rest of the wait and advances immediately.
        if (mDelayGameResultTimer != null) nextQuestionTimer()
    }

    override fun onPause() {
        if (ytVideo) {
            if (youTubePlayer != null) youTubePlayer!!.pause()
        } else {
            videoPlayerView.pause()
        }
        if (!ytVideo) stopTimerUpdate()
        // Cancels a pending advance but keeps the reference, which is what onResume checks.
        stopTimerDelayGameResult()
        super.onPause()
    }

    // ===================== GAME CODE
    private fun createProgressList() {
        // Resets the game to the first slot and the first round. It rebuilds the ten QuizItems,
        // each tied to one numbered label and line view painted gray. The retry path relies on
        // this reset.
        progressList.clear()
        currentQuestionIndex = -1
        gameState = GameState.FirstRound
        var questionNr: TextView = findViewById(R.id.label_1)
        var lineNr: View = findViewById(R.id.line_1)
        questionNr.setTextColor(darkerGrayColor)
        lineNr.setBackgroundColor(darkerGrayColor)
        progressList.add(QuizItem(questionNrView = questionNr, lineView = lineNr))
        questionNr = findViewById(R.id.label_2)
        lineNr = findViewById(R.id.line_2)
        questionNr.setTextColor(darkerGrayColor)
        lineNr.setBackgroundColor(darkerGrayColor)
        progressList.add(QuizItem(questionNrView = questionNr, lineView = lineNr))
        questionNr = findViewById(R.id.label_3)
        lineNr = findViewById(R.id.line_3)
        questionNr.setTextColor(darkerGrayColor)
        lineNr.setBackgroundColor(darkerGrayColor)
        progressList.add(QuizItem(questionNrView = questionNr, lineView = lineNr))
        questionNr = findViewById(R.id.label_4)
        lineNr = findViewById(R.id.line_4)
        questionNr.setTextColor(darkerGrayColor)
        lineNr.setBackgroundColor(darkerGrayColor)
        progressList.add(QuizItem(questionNrView = questionNr, lineView = lineNr))
        questionNr = findViewById(R.id.label_5)
        lineNr = findViewById(R.id.line_5)
        questionNr.setTextColor(darkerGrayColor)
        lineNr.setBackgroundColor(darkerGrayColor)
        progressList.add(QuizItem(questionNrView = questionNr, lineView = lineNr))
        questionNr = findViewById(R.id.label_6)
        lineNr = findViewById(R.id.line_6)
        questionNr.setTextColor(darkerGrayColor)
        lineNr.setBackgroundColor(darkerGrayColor)
        progressList.add(QuizItem(questionNrView = questionNr, lineView = lineNr))
        questionNr = findViewById(R.id.label_7)
        lineNr = findViewById(R.id.line_7)
        questionNr.setTextColor(darkerGrayColor)
        lineNr.setBackgroundColor(darkerGrayColor)
        progressList.add(QuizItem(questionNrView = questionNr, lineView = lineNr))
        questionNr = findViewById(R.id.label_8)
        lineNr = findViewById(R.id.line_8)
        questionNr.setTextColor(darkerGrayColor)
        lineNr.setBackgroundColor(darkerGrayColor)
        progressList.add(QuizItem(questionNrView = questionNr, lineView = lineNr))
        questionNr = findViewById(R.id.label_9)
        lineNr = findViewById(R.id.line_9)
        questionNr.setTextColor(darkerGrayColor)
        lineNr.setBackgroundColor(darkerGrayColor)
        progressList.add(QuizItem(questionNrView = questionNr, lineView = lineNr))
        questionNr = findViewById(R.id.label_10)
        lineNr = findViewById(R.id.line_10)
        questionNr.setTextColor(darkerGrayColor)
        lineNr.setBackgroundColor(darkerGrayColor)
        progressList.add(QuizItem(questionNrView = questionNr, lineView = lineNr))
    }

    private fun setColors() {
        redColor = resources.getColor(android.R.color.holo_red_light)
        greenColor = resources.getColor(android.R.color.holo_green_light)
        orangeColor = resources.getColor(android.R.color.holo_orange_light)
        darkerGrayColor = resources.getColor(android.R.color.darker_gray)
    }

    // ===================== TIMER CODE
    private fun startTimerUpdate() {
        // Guards against stacking a second polling timer if onResume runs again without onPause.
        if (mUpdateTimer == null) {
            mUpdateTimer = Timer()
            mUpdateTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    // A TimerTask runs on the Timer's own thread, so the VideoView is read and
                    // paused on the UI thread.
                    runOnUiThread {
                        // pause the video at the end of the current question
                        val currentVideoTime = videoPlayerView.currentPosition
                        val currentIndex = currentQuestionIndex
                        if (progressList.size > 0 && currentIndex >= 0 && currentIndex < progressList.size)
                            // timeOut is in seconds and currentPosition in milliseconds, so a
                            // timeOut of 12.5 pauses at 12500 ms or later. A position of 0 never
                            // causes a pause.
                            if (currentVideoTime > 0 && currentVideoTime >= progressList[currentIndex].timeOut * 1000)
                                videoPlayerView.pause()
                    }
                }
            }, CAPTION_REFRESH, CAPTION_REFRESH)
        }
    }

    fun nextQuestionTimer() {
        // Clears the pending-advance marker first so onResume does not advance a second time. In
        // blank mode the input is re-enabled and emptied before the next question.
        mDelayGameResultTimer = null
        if (isBlankGame) {
            // Enable input blank field and clear it
            answerBlankInput!!.isEnabled = true
            // Clear fields
            answerBlankHint!!.text = ""
            answerBlankFeedback!!.text = ""
            answerBlankInput!!.text.clear()
        }
        nextQuestion()
    }

    private fun stopTimerUpdate() {
        // cancel stops future runs and purge drops the cancelled tasks; setting the field to null
        // lets startTimerUpdate create a fresh timer.
        if (mUpdateTimer != null) {
            mUpdateTimer!!.cancel()
            mUpdateTimer!!.purge()
            mUpdateTimer = null
        }
    }

    private fun stopTimerDelayGameResult() {
        if (mDelayGameResultTimer != null) {
            mDelayGameResultTimer!!.cancel()
            mDelayGameResultTimer!!.purge()
        }
    }

    // ===================== GENERATE QUESTIONS FROM CAPTIONS
    private fun nextQuestion() {
        // Drives both rounds. In the first round it advances the slot and builds a new question
        // until ten are done, then switches to SecondRound with the index at -1 and calls itself.
        // In the second round it scans forward from the slot after the current one for a
        // case-insensitive mismatch between firstAnswer and correctAnswer, and shows that stored
        // question again. When no slot is left, the finish screen opens with progressList, and its
        // result arrives in onActivityResult.
        when (gameState) {
            GameState.FirstRound -> {
                currentQuestionIndex ++
                if (currentQuestionIndex < NUMBER_OF_QUESTIONS) {
                    val (captionWords, correctAnswer) = findQuestion()
                    prepareQuestion(captionWords, correctAnswer)
                    showQuestion()
                } else {
                    gameState = GameState.SecondRound
                    currentQuestionIndex = -1
                    nextQuestion()
                }
            }
            GameState.SecondRound -> {
                var anotherQuestion = false
                for (index in (currentQuestionIndex + 1) until NUMBER_OF_QUESTIONS) {
                    // Search for questions that have been answered wrong
                    if (progressList[index].firstAnswer.toLowerCase() != progressList[index].correctAnswer.toLowerCase()) {
                        anotherQuestion = true
                        currentQuestionIndex = index
                        showQuestion()
                        break
                    }
                }
                // If I didn't find any more questions, go to the finish activity
                if (!anotherQuestion) {
                    // Example: if slots 2 and 7 were wrong, the second round shows 2, then 7, then
                    // reaches this point.
                    val intent = Intent(this, VideoPlayerGameFinishedActivity::class.java)
                    intent.putExtra(INTENT_EXTRA_GAME_BLANK, isBlankGame)
                    intent.putExtra(INTENT_EXTRA_GAME_VIDEO_ID, video.media_id)
                    intent.putExtra(INTENT_EXTRA_GAME_SCORES, progressList as Serializable)
                    startActivityForResult(intent, GAME_REQUEST_CODE)
                }
            }
        }
    }

    /**
     * Chooses the caption and the word to blank for the current slot. It records the caption index
     * in questionsIndex for prepareQuestion and stores the word as the slot's correctAnswer.
     * Remote mode takes the server's indices and words by slot number; local mode draws an unused
     * caption and a random word from it.
     */
    private fun findQuestion(): Pair<List<TranscriptWord>, String> {
        lateinit var caption: Caption
        var correctAnswer: String
        if ((remoteGameWords.random_words.words.isNotEmpty()) && (remoteDistractors.isNotEmpty())) {
            val currentQuestionIndexCaption = remoteGameWords.random_words.indices[currentQuestionIndex]
            questionsIndex.add(currentQuestionIndexCaption)
            caption = captionData.captions[currentQuestionIndexCaption]
            correctAnswer = remoteGameWords.random_words.words[currentQuestionIndex]
        } else {
            val currentQuestionIndexCaption = getUniqueRandomCaptionIndex()
            questionsIndex.add(currentQuestionIndexCaption)
            caption = captionData.captions[currentQuestionIndexCaption]
            correctAnswer = getRandomWord(caption.transcript_words)
            // an empty word cannot be asked, in this case I pick another caption
            if (correctAnswer == "") {
                findAnotherQuestion()
            }
        }
        // Stored before the question is shown, so the answer checks and the second round can
        // compare against it.
        progressList[currentQuestionIndex].correctAnswer = correctAnswer
        return Pair(caption.transcript_words, correctAnswer)
    }

    // recursive call if the first caption is not valid
    fun findAnotherQuestion() {
        // Drops the last caption index recorded by findQuestion and calls nextQuestion again.
        // findQuestion and ShowQuestionAsync call this when a question cannot be asked.
        Log.i(GAMETAG, "findAnotherQuestion")
        questionsIndex.removeAt(questionsIndex.size - 1)
        nextQuestion()
    }

    /**
     * Builds the blanked question text and the playback window for the current slot. The window
     * runs from the previous caption's time_in to the next caption's time_out, clamped at both
     * ends of the list. For caption 5 it is captions[4].time_in to captions[6].time_out; for
     * caption 0 it is captions[0].time_in to captions[1].time_out.
     */
    private fun prepareQuestion(captionWords: List<TranscriptWord>, correctAnswer: String) {
        val captionString: String = makeStringFromWordsWithUnderscores(captionWords, correctAnswer)
        Log.i(GAMETAG, "the question is: $captionString")
        val currentQuestionIndexCaption = questionsIndex[questionsIndex.size - 1]
        val timeIn: Double
        val timeOut: Double

        if (currentQuestionIndexCaption == 0) { // first caption
            timeIn = captionData.captions[currentQuestionIndexCaption].time_in
            timeOut = captionData.captions[1].time_out
        } else if (currentQuestionIndexCaption == captionData.captions.size - 1) { // last caption
            timeIn = captionData.captions[currentQuestionIndexCaption - 1].time_in
            timeOut = captionData.captions[currentQuestionIndexCaption].time_out
        } else {
            timeIn = captionData.captions[currentQuestionIndexCaption - 1].time_in
            timeOut = captionData.captions[currentQuestionIndexCaption + 1].time_out
        }

        // A second, case-insensitive replace also blanks occurrences that the case-sensitive pass
        // in makeStringFromWordsWithUnderscores left.
        progressList[currentQuestionIndex].question = captionString.replace(correctAnswer, "______", true)
        progressList[currentQuestionIndex].timeIn = timeIn
        progressList[currentQuestionIndex].timeOut = timeOut
    }

    // Sets the buttons with the group of words
    private fun showQuestion() {
        // Highlights the slot marker in white, shows the stored question and arms correctAnswer,
        // then fills the answer choices and plays the slot's window from just after timeIn. The
        // second round reuses the text stored in the first round, but multiple-choice options are
        // generated again.
        progressList[currentQuestionIndex].questionNrView.setTextColor(
            resources.getColor(
                android.R.color.white
            )
        )
        progressList[currentQuestionIndex].lineView.setBackgroundColor(resources.getColor(android.R.color.white))
        gameQuestion.text = progressList[currentQuestionIndex].question
        correctAnswer = progressList[currentQuestionIndex].correctAnswer
        Log.i(GAMETAG, "Question:" + gameQuestion.text)
        Log.i(GAMETAG, "Correct answer:" + correctAnswer)
        if (!isBlankGame) {
            // Distractors are generated and shuffled off the UI thread; the buttons are then
            // updated back on the UI thread, and each is reset to the neutral background.
            doAsync {
                // Needs to be shuffled the whole thing every time
                val allAnswers = correctAnswer?.let { generateDistractors(it).shuffled() }
                runOnUiThread {
                    if (allAnswers != null) {
                        answerMc1!!.text = allAnswers[0]
                    }
                    if (allAnswers != null) {
                        answerMc2!!.text = allAnswers[1]
                    }
                    if (allAnswers != null) {
                        answerMc3!!.text = allAnswers[2]
                    }
                    if (allAnswers != null) {
                        answerMc4!!.text = allAnswers[3]
                    }
                    answerMc1!!.setBackgroundResource(R.drawable.button_game_background)
                    answerMc2!!.setBackgroundResource(R.drawable.button_game_background)
                    answerMc3!!.setBackgroundResource(R.drawable.button_game_background)
                    answerMc4!!.setBackgroundResource(R.drawable.button_game_background)
                }
            }
        } else answerBlankFeedback!!.text = ""
        if (ytVideo) {
            // YouTube seeks in seconds with a 0.1 s offset, and onCurrentSecond pauses at timeOut
            // + 0.1.
            ytPosition = progressList[currentQuestionIndex].timeIn.toFloat() + 0.1f // there is a little buffer
            youTubePlayer?.seekTo( ytPosition )
            youTubePlayer?.play()
            Log.i(TAG,"PlAYER PLAY")
            Log.i(TAG, "index.timeIn :" + progressList[currentQuestionIndex].timeIn)
            Log.i(TAG,"index.timeOut :" + progressList[currentQuestionIndex].timeOut)
            Log.i(TAG, "ytCurrentSecond :" + ytCurrentSecond)
        } else {
            // The VideoView seeks in milliseconds: a timeIn of 3.2 seeks to 3200 plus
            // CAPTION_BOUNDARY_ADD.
            videoPlayerView.seekTo((progressList[currentQuestionIndex].timeIn * 1000).toInt() + CAPTION_BOUNDARY_ADD) // there is a little buffer
            videoPlayerView.start()
        }
    }

    /**
     * Draws caption indices at random until one is not yet in questionsIndex.
     */
    private fun getUniqueRandomCaptionIndex(): Int {
        while (true) {
            val currentQuestionIndexCaption = (0 until captionData.captions.size).random()
            if (!questionsIndex.contains(currentQuestionIndexCaption))
                return currentQuestionIndexCaption
        }
    }

    private fun getRandomWord(captionWords: List<TranscriptWord>): String {
        // pick a random word that is not forbidden and longer than 3 characters
        var wordIndex: Int = 0
        // Makes up to 100 random draws; if none passes both filters, the last drawn word is
        // returned anyway.
        for (index in 0 until 100) { // avoid infinite loop
            wordIndex = (0..captionWords.size-1).random()
            if (captionWords[wordIndex].word.toLowerCase() !in Pridetra.FORBIDDEN_WORDS
                    && captionWords[wordIndex].word.length > MINIMAL_ANSWER_LENGTH)
                break
        }
        return captionWords[wordIndex].word
    }

    fun makeStringFromWordsWithUnderscores(words: List<TranscriptWord>, correctAnswer: String): String {
        // Each word is replaced by its word string and the parts are joined by spaces,
        // replace the correctAnswer with blanks
        val captionString = words.map { it.word }.joinToString(separator = " ", postfix = " ")
        return captionString.replace(correctAnswer, "______")
    }

    /**
     * Performs the same substring replacement as above, for a caption that is already joined into
     * one string.
     */
    fun replaceAnswerWithUnderscores(caption: String, correctAnswer: String): String {
        // replace the correctAnswer with blanks
        return caption.replace(correctAnswer, "______")
    }

    // ====================================== CHECK ANSWERS
    private fun checkMultipleChoiceAnswer(answer: TextView) {
        // Store the answer
        if (gameState == GameState.FirstRound) {
            // The tapped text is recorded as firstAnswer or secondAnswer depending on the round;
            // the second round chooses its slots by firstAnswer.
            progressList[currentQuestionIndex].firstAnswer = answer.text.toString()
        } else {
            progressList[currentQuestionIndex].secondAnswer = answer.text.toString()
        }
        // Check if the correct answer
        val buttonAnswer: String = (answer.text as String).toLowerCase()
        // Scoring happens only in multiple-choice mode while correctAnswer is set, and the
        // comparison ignores case.
        if (!isBlankGame && this.correctAnswer != null) {
            val correctAnswer: String = this.correctAnswer!!.toLowerCase()
            if (buttonAnswer == correctAnswer) {
                progressList[currentQuestionIndex].correctAnswer = this.correctAnswer!!
                answer.setBackgroundResource(R.drawable.button_game_background_ok)
                // Add points
                if (gameState == GameState.FirstRound) {
                    // A first-round hit earns two points and a second-round hit one; the slot's
                    // points field keeps the same value.
                    addPoints(2)
                    progressList[currentQuestionIndex].points = 2
                }
                else {
                    // second round
                    addPoints(1)
                    progressList[currentQuestionIndex].points = 1
                }
                setQuestionToGreen()
            } else {
                answer.setBackgroundResource(R.drawable.button_game_background_nok)
                // On a miss, the tapped button gets the wrong-answer background and the button
                // showing the correct answer gets the right-answer background.
                findCorrectAnswer(this.correctAnswer!!)
                setQuestionToRed()
            }
            // Reset values
            this.correctAnswer = null
            // Clearing correctAnswer ends scoring and replay for this question. The timer then
            // calls nextQuestionTimer on the UI thread after 2000 ms.
            mDelayGameResultTimer = Timer()
            mDelayGameResultTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread { nextQuestionTimer() }
                }
            }, TIME_TO_NEXT_QUESTION_MC)
        }
    }

    private fun setQuestionToGreen() {
        progressList[currentQuestionIndex].questionNrView.setTextColor(greenColor)
        progressList[currentQuestionIndex].lineView.setBackgroundColor(greenColor)
    }

    private fun setQuestionToRed() {
        progressList[currentQuestionIndex].questionNrView.setTextColor(redColor)
        progressList[currentQuestionIndex].lineView.setBackgroundColor(redColor)
    }

    private fun findCorrectAnswer(correctAnswer: String) {
        // Matches the button text exactly against the stored answer; the first matching button
        // gets the right-answer background.
        if (answerMc1!!.text == correctAnswer)
            answerMc1!!.setBackgroundResource(R.drawable.button_game_background_ok)
        else if (answerMc2!!.text == correctAnswer)
            answerMc2!!.setBackgroundResource(R.drawable.button_game_background_ok)
        else if (answerMc3!!.text == correctAnswer)
            answerMc3!!.setBackgroundResource(R.drawable.button_game_background_ok)
        else if (answerMc4!!.text == correctAnswer)
            answerMc4!!.setBackgroundResource(R.drawable.button_game_background_ok)
    }

    /**
     * Runs after attempts has been incremented. A right answer scores, shows the word in green and
     * turns the marker green. A third wrong try turns the marker red and shows the correct word in
     * green and the typed word in red. Either outcome records the answer, resets attempts and
     * correctAnswer, disables the input and schedules the next question after 4000 ms. Earlier
     * wrong tries keep the hint from showFeedBackAndHint and allow another try.
     */
    private fun checkBlankAnswer(blankAnswer: String) {
        val feedbackText = SpannableStringBuilder()
        var hintText: SpannableString
        val answerRight: Boolean = showFeedBackAndHint(blankAnswer)
        if (answerRight) {
            addBlankGamePoints()
            setQuestionToGreen()
            answerBlankFeedback!!.text = getString(R.string.correct)
            hintText = SpannableString(blankAnswer)
            hintText.setSpan(ForegroundColorSpan(greenColor), 0, hintText.length, 0)
            feedbackText.append(hintText)
            answerBlankHint!!.setText(feedbackText, TextView.BufferType.SPANNABLE)
        } else {
            if (attempts == 3) {
                setQuestionToRed()
                // Feedback
                hintText = SpannableString(correctAnswer)
                hintText.setSpan(
                    ForegroundColorSpan(greenColor),
                    0,
                    hintText.length,
                    0
                )
                feedbackText.append(hintText)
                feedbackText.append(getString(R.string.is_correct))
                answerBlankFeedback!!.setText(
                    feedbackText,
                    TextView.BufferType.SPANNABLE
                )
                // Hint
                feedbackText.clear()
                hintText = SpannableString(blankAnswer)
                hintText.setSpan(ForegroundColorSpan(redColor), 0, hintText.length, 0)
                feedbackText.append(hintText)
                feedbackText.append(getString(R.string.is_not_correct))
                answerBlankHint!!.setText(
                    feedbackText,
                    TextView.BufferType.SPANNABLE
                )
            }
        }
        if ((attempts == 3) || answerRight) {
            // Store the answer
            if (gameState == GameState.FirstRound) {
                progressList[currentQuestionIndex].firstAnswer = blankAnswer
            } else {
                progressList[currentQuestionIndex].secondAnswer = blankAnswer
            }
            // Reset values
            attempts = 0
            correctAnswer = null
            answerBlankInput!!.isEnabled = false
            answerBlankInput!!.text.clear()
            // Start Timer
            mDelayGameResultTimer = Timer()
            mDelayGameResultTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread { nextQuestionTimer() }
                }
            }, TIME_TO_NEXT_QUESTION_BLANK)
        }
    }

    /**
     * The single place that updates the running total and its header text.
     */
    private fun addPoints(added: Int) {
        points += added
        gameHeaderPoints.text = getString(R.string.game_player_points, points)
    }

    private fun addBlankGamePoints() {
        if (gameState == GameState.FirstRound) {
            // Points drop by two per try. In the first round a hit on try 1, 2 or 3 gives 10, 8 or
            // 6; in the second round it gives 4, 2 or 0.
            addPoints(12 - (attempts*2))
            progressList[currentQuestionIndex].points = 12 - (attempts*2)
        }
        else {
            addPoints(6 - (attempts*2))
            progressList[currentQuestionIndex].points = 6 - (attempts*2)
        }
    }

    /**
     * Compares the typed answer with correctAnswer letter by letter, writes a coloured hint, and
     * returns whether the answer is exactly right ignoring case. The shorter string is walked
     * against the longer one, so the ratio uses the longer length. Example: for the answer house,
     * typing hous gives 4 of 5 = 0.8, above 0.75, so the result is almost-try-again; typing house
     * gives 5/5 and returns true.
     */
    private fun showFeedBackAndHint(answer: String): Boolean {
        val feedbackText = SpannableStringBuilder()
        var correctAnswer = this.correctAnswer
        var shortAnswer = answer
        if (correctAnswer != null) {
            var spanText: SpannableString
            // After the swap shortAnswer is never the longer string, so indexing correctAnswer
            // with its indices stays in range.
            if (correctAnswer.length <= shortAnswer.length) { // Swap them
                val temp = correctAnswer
                correctAnswer = shortAnswer
                shortAnswer = temp
            } // shortAnswer is not longer than correctAnswer
            var goodCharacters = 0.0
            for (i in shortAnswer.indices) {
                // Matching letters show in green. Any other position becomes an underscore: orange
                // when the two letters match after unAccent, red otherwise. Only green letters
                // count.
                if (shortAnswer[i].lowercaseChar() == correctAnswer[i].lowercaseChar()) {
                    spanText = SpannableString(shortAnswer[i].toString())
                    spanText.setSpan(ForegroundColorSpan(greenColor), 0, 1, 0)
                    feedbackText.append(spanText)
                    goodCharacters ++ // count number of good characters
                } else {
                    val st1Global: String = shortAnswer[i].toString()
                    val st1NoAccent = st1Global.unAccent().toLowerCase()
                    val st2Global = correctAnswer[i].toString()
                    val st2NoAccent = st2Global.unAccent().toLowerCase()
                    if (st1NoAccent == st2NoAccent) {
                        spanText = SpannableString("_")
                        spanText.setSpan(
                            ForegroundColorSpan(orangeColor),
                            0,
                            1,
                            0
                        )
                        feedbackText.append(spanText)
                    } else {
                        spanText = SpannableString("_")
                        spanText.setSpan(
                            ForegroundColorSpan(redColor),
                            0,
                            1,
                            0
                        )
                        feedbackText.append(spanText)
                    }
                }
            }
            // A ratio of 1.0 needs equal lengths with every letter matching, because the ratio is
            // taken over the longer string.
            if (goodCharacters / correctAnswer.length == 1.0) {
                answerBlankFeedback!!.text = getString(R.string.correct_with_capital_C)
                return true
            } else if (goodCharacters / correctAnswer.length > 0.75) {
                answerBlankFeedback!!.text = getString(R.string.almost_try_again)
                answerBlankHint!!.setText(feedbackText, TextView.BufferType.SPANNABLE)
                return false
            }
        }
        // Reached on a low match or when no question is armed. The hint then shows the coloured
        // underscores, or nothing if correctAnswer was null.
        answerBlankFeedback!!.text = getString(R.string.try_again)
        answerBlankHint!!.setText(feedbackText, TextView.BufferType.SPANNABLE)
        return false
    }

    // ===================== GET REMOTE ENTRIES CODE
    private fun getRemoteGamewords() {
        Log.i(GAMETAG, "get remote game words")
        // Passes remoteGameWords as the callback, which goes on to getRemoteDistractors.
        PridetraRepository.fetchRemoteGameWords(video.media_id, this::remoteGameWords)
    }

    private fun getRemoteDistractors() {
        Log.i(GAMETAG, "get remote distractors")
        // Sends every transcript word of every caption as one string joined with "||", together
        // with the media id and the romanization flag.
        var words: MutableList<String> = mutableListOf()
        Log.i(GAMETAG,"captionData is $captionData")
        for (caption in captionData.captions) {
            for (word in caption.transcript_words) {
                words.add(word.word)
            }
        }
        PridetraRepository.fetchRemoteDistractors(words.joinToString(separator = "||"), video.media_id, romanization, this::remoteDistractors)
    }

    /**
     * Stores whatever was received even when result is false, and continues to the distractor
     * fetch either way.
     */
    fun remoteGameWords(result: Boolean, words: Gamewords) {
        remoteGameWords = words
        if (result) {
            Log.i(GAMETAG, "Remote gamewords present: $words")
        } else {
            Log.i(GAMETAG, "Failure getting remote game words")
        }
        getRemoteDistractors()
    }

    /**
     * This is the last step of the fetch chain. It stores the list whatever the result, removes
     * the wait screen and asks the first question. With an empty list, findQuestion and
     * generateDistractors fall back to local picks.
     */
    fun remoteDistractors(result: Boolean, distractors: List<Distractor>) {
        remoteDistractors = distractors
        if (result) {
            Log.i(GAMETAG, "Remote distractors present: $distractors")
        } else {
            Log.i(GAMETAG, "Failure getting remote distractors")
        }
        // Hide the wait screen
        waitScreen.visibility = View.GONE

        // Get the next question
        nextQuestion()
    }

    // ===================== GENERATE DISTRACTORS CODE
    fun generateDistractors(correctAnswer: String): List<String> {
        Log.i(GAMETAG, "Correct answer: $correctAnswer")
        val localDistractors: MutableList<String> = mutableListOf()
        var answers: List<String> = listOf()

        // Remote
        if (remoteDistractors.isNotEmpty()) {
            val currentDistractors = remoteDistractors.find { it.word.toLowerCase() == correctAnswer.toLowerCase() }
            Log.i(GAMETAG, "remote distractors are: $currentDistractors")
            if (currentDistractors != null) {
                answers = currentDistractors.distractors
            }
        }
        if (answers.isNotEmpty()) {
            // Get 3 items only
            answers = answers.slice(0..2)
            Log.i(GAMETAG, "Remote")
        } else {
            // Local
            Log.i(GAMETAG, "Local")
            for (caption in captionData.captions) {
                localDistractors.add(caption.transcript_words[(0 until caption.transcript_words.size).random()].word)
            }
            // Remove forbidden words
            for (word in Pridetra.FORBIDDEN_WORDS) {
                // List.remove drops only the first equal entry, and the check is case-sensitive.
                localDistractors.remove(word)
            }
            // Remove correct answer if present
            localDistractors.remove(correctAnswer)
            // Remove duplicates
            answers = localDistractors.distinct().slice(0..2)
        }
        // Add correct answer at random index
        val index = (0..3).random()
        // Example: distractors a, b and c with index 2 give a, b, answer, c; showQuestion shuffles
        // them again in multiple-choice mode.
        val localAnswers: MutableList<String> = answers.toMutableList()
        localAnswers.add(index, correctAnswer)
        answers = localAnswers
        Log.i(GAMETAG, "Answers: $answers")
        return answers
    }

    // ===================== RETRY GAME CODE
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only GAME_REQUEST_CODE with GAME_RESULT_CODE is acted on. A retry extra resets the
        // points, the used captions and the progress list, then starts again from the first
        // question; otherwise the game closes. Other result codes for this request are ignored.
        when (requestCode) {
            GAME_REQUEST_CODE -> {
                // Ok game exit
                if (resultCode == GAME_RESULT_CODE) {
                    if ((data != null) && data.getBooleanExtra(INTENT_EXTRA_GAME_RETRY_RESULT, false)) {
                        // Reset
                        points = 0
                        gameHeaderPoints.text = getString(R.string.game_player_points, points)
                        questionsIndex.clear()
                        createProgressList()
                        // Start game from the first question
                        nextQuestion()
                    }
                    else finish()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // ===================== YOUTUBE PLAYER STUFF
    override fun onReady(youTubePlayer: YouTubePlayer) {
        // Keeps the player for later seeks and pauses, loads the video at ytPosition and reveals
        // the question view.
        this.youTubePlayer = youTubePlayer
        youTubePlayer.loadVideo(video.source_id, ytPosition )
        gameQuestion.visibility = View.VISIBLE
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
        ytState = state
        // Keeps the screen on while the video plays and releases it when the video ends.
        if (state == PlayerConstants.PlayerState.ENDED) {
            youTubePlayerView.setKeepScreenOn(false)
        } else if (state == PlayerConstants.PlayerState.PLAYING) {
            youTubePlayerView.setKeepScreenOn(true)
        }
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        // The slot index is copied so the range check confirms a valid slot before timeOut is
        // read. Once the second passes timeOut + 0.1, the player pauses, which ends the question's
        // clip.
        val currentQuestionIndexLoc = currentQuestionIndex
        if (currentQuestionIndexLoc >= 0 && currentQuestionIndexLoc < progressList.size) {
            ytCurrentSecond = second
            Log.i(TAG, "onCurrentSecond")
            Log.i(TAG, "SECONDS :" + ytCurrentSecond)
            Log.i(TAG, "index.timeIn :" + progressList[currentQuestionIndex].timeIn)
            Log.i(TAG, "index.timeOut :" + progressList[currentQuestionIndex].timeOut)

            if (second >= progressList[currentQuestionIndex].timeOut + 0.1) {
                Log.i(TAG, "PLAYER PAUSED")
                Log.i(TAG, progressList[currentQuestionIndex].timeIn.toString())
                Log.i(TAG, progressList[currentQuestionIndex].timeOut.toString())
                Log.i(TAG, second.toString())

                youTubePlayer.pause()
            }
        }
    }
    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
        ytVideoDuration = duration
    }
    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
    }
    override fun onPlaybackQualityChange(
        youTubePlayer: YouTubePlayer,
        playbackQuality: PlayerConstants.PlaybackQuality
    ) {
    }
    override fun onPlaybackRateChange(
        youTubePlayer: YouTubePlayer,
        playbackRate: PlayerConstants.PlaybackRate
    ) {
    }
    override fun onApiChange(youTubePlayer: YouTubePlayer) {
    }
    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {
    }
    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float) {
    }

    /**
     * In landscape the game panel gets half the display width; in portrait it stretches between
     * the parent's start and end edges.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val mainLayout: ConstraintLayout = findViewById(R.id.video_player_game_layout)
        val gamePanel: ConstraintLayout = findViewById(R.id.video_player_game_constraint_layout)
        val loadingPanelQuestion: TextView = findViewById(R.id.video_player_game_question)

        val display: Display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val displayWidth = size.x
        val displayHeight = size.y

        val set = ConstraintSet()
        set.clone(mainLayout) // layout id
        // In landscape
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            set.constrainWidth(gamePanel.id, displayWidth/2)
        }
        // In portrait
        else {
            set.constrainWidth(gamePanel.id, ConstraintSet.MATCH_CONSTRAINT)
            set.connect(gamePanel.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            set.connect(gamePanel.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        }
        set.applyTo(mainLayout) // apply the changes to the layout
    }
}
