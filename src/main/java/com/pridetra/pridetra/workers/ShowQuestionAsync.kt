/*
 * Anko doAsync body that builds the four answer choices for the current question off the UI thread
 * and then fills the four multiple-choice buttons on the UI thread. When fewer than four choices
 * come back, it skips the buttons and asks the activity for another question instead.
 */
package com.pridetra.pridetra.workers

import android.util.Log
import com.pridetra.pridetra.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread

class ShowQuestionAsync(var activity: VideoPlayerGameActivity) : (AnkoAsyncContext<VideoPlayerGameActivity>) -> Unit {
    /**
     * Runs on the UI thread and expects at least four strings. It resets each button to its
     * neutral background so the previous question's right or wrong colour is cleared.
     */
    private class ShowAnswers(var activity: VideoPlayerGameActivity, var answers: List<String>) : (VideoPlayerGameActivity) -> Unit {
        override fun invoke(it: VideoPlayerGameActivity) {
            Log.i(activity.GAMETAG, "ActivityUiThread")
            activity.answerMc1!!.text = answers[0]
            activity.answerMc1!!.setBackgroundResource(R.drawable.button_game_background)
            activity.answerMc2!!.text = answers[1]
            activity.answerMc2!!.setBackgroundResource(R.drawable.button_game_background)
            activity.answerMc3!!.text = answers[2]
            activity.answerMc3!!.setBackgroundResource(R.drawable.button_game_background)
            activity.answerMc4!!.text = answers[3]
            activity.answerMc4!!.setBackgroundResource(R.drawable.button_game_background)
        }
    }

    override fun invoke(asyncContext: AnkoAsyncContext<VideoPlayerGameActivity>) {
        val answerStrings = activity.generateDistractors(activity.progressList[activity.currentQuestionIndex].correctAnswer)
        if (answerStrings.size < 4) { // Not enough answer choices, so look for another question.
            activity.findAnotherQuestion()
            return
        }
        asyncContext.activityUiThread(ShowAnswers(activity, answerStrings))
    }

}
