/*
 * Holds one quiz question with its answers, points and timing; Java serialization skips the timing
 * values and both views.
 */
package com.pridetra.pridetra.workers

import android.view.View
import android.widget.TextView
import java.io.Serializable

data class QuizItem (
    var question: String = "",
    @Transient var timeIn: Double = 0.0,
    @Transient var timeOut: Double = 0.0,
    var correctAnswer: String = "",
    var firstAnswer: String = "",
    var secondAnswer: String = "",
    var points: Int = 0,
    @Transient val questionNrView: TextView,
    @Transient val lineView: View,
) : Serializable
