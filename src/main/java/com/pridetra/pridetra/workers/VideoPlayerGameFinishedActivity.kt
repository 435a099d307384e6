/*
 * Shows the end-of-game screen: it lists each question's score from the launching intent, sums
 * them into a point total and stores that total with the video id and game type. Each time the
 * activity resumes, storePoints either offers sign-in (when there is no username) or asks the
 * repository to sync stored scores, until one sync succeeds. The "again", "quit" and back actions
 * all go through close, which returns the retry flag to the caller and finishes.
 */
package com.pridetra.pridetra.workers

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pridetra.pridetra.R
import com.pridetra.pridetra.adapters.ScoreAdapter
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.utils.RealmHelper
import com.pridetra.pridetra.utils.PridetraCredentials

class VideoPlayerGameFinishedActivity: AppCompatActivity() {



    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView
    private lateinit var scores: List<QuizItem>
    /**
     * Starts at 0 and is summed once in onCreate, so it holds the total for this game only.
     */
    private var points = 0
    private var isBlankGame = false
    /**
     * Stays -1 when the launching intent carries no video id.
     */
    private var videoId = 0
    /**
     * Set only when a sync succeeds; after a failure it stays false, so the next onResume tries
     * again.
     */
    private var scoresSaved = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player_game_finished)

        // Both the score list and the points sum below read this list, so the extra must be
        // present.
        scores = intent.extras?.get(INTENT_EXTRA_GAME_SCORES) as List<QuizItem>

        viewManager = LinearLayoutManager(this)
        viewAdapter = ScoreAdapter(scores, this)

        recyclerView = findViewById<RecyclerView>(R.id.item_score_recyclerview).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        isBlankGame = intent.getBooleanExtra(INTENT_EXTRA_GAME_BLANK, false)
        videoId = intent.getIntExtra(INTENT_EXTRA_GAME_VIDEO_ID, -1)

        // Example: items worth 3, 0 and 5 give points = 8.
        scores.forEach { points += it.points }
        findViewById<TextView>(R.id.video_player_game_finished_header_points).text = getString(R.string.game_player_points, points)
        // Stored once here, with the label for the game type: "cloze" for blank games, "choice"
        // otherwise; each resume then only syncs what is stored.
        RealmHelper().addGameScore(videoId, if (isBlankGame) "cloze" else "choice", points)

        findViewById<TextView>(R.id.video_player_game_finished_again).setOnClickListener { close(true) }

        findViewById<TextView>(R.id.video_player_game_finished_quit).setOnClickListener { close(false) }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the sign-in screen, so credentials are
        // read again each time.
        storePoints(videoId, isBlankGame, points)
    }


    private fun close(retry: Boolean) {
        val returnIntent = Intent().apply {
            putExtra(INTENT_EXTRA_GAME_RETRY_RESULT, retry)
        }
        // The caller reads INTENT_EXTRA_GAME_RETRY_RESULT: true from "again", false from "quit" or
        // back.
        setResult(GAME_RESULT_CODE, returnIntent)
        finish()
    }

    private fun storePoints(videoId: Int, blankGame: Boolean, points: Int) {

        val saveScoresView = findViewById<TextView>(R.id.video_player_game_finished_store_score)

        val credentials = PridetraCredentials(this)
        // An empty username is treated as signed out, and no sync is attempted.
        if (credentials.username == "") {

            val text1 = resources.getString(R.string.game_player_game_over_start_signed_out)
            val text2 = resources.getString(R.string.game_player_game_over_end_signed_out)
            val join = "$text1 $text2"
            val signedOutText = SpannableString(join)

            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    // Opens sign-in. When this activity resumes afterward, storePoints runs again.
                    startActivity(Intent(this@VideoPlayerGameFinishedActivity, SigninActivity::class.java))
                }
            }

            // Only the first part is a link and bold; the space and the second part are plain
            // text.
            signedOutText.setSpan(clickableSpan, 0, text1.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            signedOutText.setSpan(StyleSpan(Typeface.BOLD), 0, text1.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            saveScoresView.text = signedOutText
            // Without this movement method the ClickableSpan would not receive taps.
            saveScoresView.movementMethod = LinkMovementMethod.getInstance()

        } else if (!scoresSaved) {
            var text = resources.getString(R.string.game_player_game_over_saving)

            // The callback gets true on success, which shows the success text in the OK colour;
            // false shows the failure text and leaves scoresSaved false.
            PridetraRepository.synchronizeScores {
                if (it) {
                    scoresSaved = true
                    text = resources.getString(R.string.game_player_game_over_successful)
                    saveScoresView.text = text
                    saveScoresView.setTextColor(ContextCompat.getColor(applicationContext, R.color.button_ok))
                } else {
                    text = resources.getString(R.string.game_player_game_over_failed)
                    saveScoresView.text = text
                }
            }
        }

    }

    /**
     * Back counts as quitting, with the retry flag false. The result must be set before
     * super.onBackPressed finishes the activity.
     */
    override fun onBackPressed() {
        close(false)
        super.onBackPressed()
    }
}
