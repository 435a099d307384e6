/*
 * Timer task that, when it fires, moves to the activity's UI thread and calls nextQuestionTimer to
 * advance the game.
 */
package com.pridetra.pridetra.workers

import java.util.TimerTask

class CheckBlankAnswerTimerTask(var activity: VideoPlayerGameActivity) : TimerTask() {
    private class NextQuestionRunnable(private val task: CheckBlankAnswerTimerTask) : Runnable {
        override fun run() {
            task.activity.nextQuestionTimer()
        }
    }

    override fun run() {
        activity.runOnUiThread(NextQuestionRunnable(this))
    }

}
