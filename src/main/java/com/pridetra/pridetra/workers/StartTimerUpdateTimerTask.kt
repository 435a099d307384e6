/*
 * Timer task that checks, on the UI thread, whether the VideoView has reached the current
 * question's timeOut and pauses it there.
 */
package com.pridetra.pridetra.workers

import java.util.TimerTask

class StartTimerUpdateTimerTask(var activity: VideoPlayerGameActivity) : TimerTask() {
    private class UpdateRunnable(private var task: StartTimerUpdateTimerTask) : Runnable {
        override fun run() {
            // Milliseconds shifted by CAPTION_BOUNDARY_MIN, then converted to seconds to match
            // timeOut.
            val progress = (task.activity.videoPlayerView.currentPosition + CAPTION_BOUNDARY_MIN)/1000.0
            if (task.activity.currentQuestionIndex >= 0 && progress >= task.activity.progressList[task.activity.currentQuestionIndex].timeOut) {
                task.activity.videoPlayerView.pause()
            }
        }
    }

    override fun run() {
        activity.runOnUiThread(UpdateRunnable(this))
    }
}
