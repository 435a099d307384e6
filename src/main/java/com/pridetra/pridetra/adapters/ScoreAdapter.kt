package com.pridetra.pridetra.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pridetra.pridetra.R
import com.pridetra.pridetra.workers.QuizItem

/**
 * One row per QuizItem: the correct answer, the two given answers and the points. The context is
 * used only to resolve the answer colors.
 */
class ScoreAdapter(private val scores: List<QuizItem>, val context: Context) : RecyclerView.Adapter<ScoreAdapter.MyViewHolder>() {

    var count: Int = 0

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class MyViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val correct_answer_view: TextView = layout.findViewById(R.id.correct_answer)
        val first_answer_view: TextView = layout.findViewById(R.id.first_answer)
        val second_answer_view: TextView = layout.findViewById(R.id.second_answer)
        val points_view: TextView = layout.findViewById(R.id.points)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ScoreAdapter.MyViewHolder {
        // create a new view
        val view: ConstraintLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_score_view, parent, false) as ConstraintLayout
        return MyViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        count = position + 1


        val cAnswerLc = scores[position].correctAnswer.toLowerCase()
        val fAnswerLc = scores[position].firstAnswer.toLowerCase()
        val sAnswerLc = scores[position].secondAnswer.toLowerCase()

        // Answers are compared after lowercasing, so answers that differ only in letter case count
        // as a match and turn green. Any other difference turns red.
        if (fAnswerLc == cAnswerLc)
            holder.first_answer_view.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_light))
        else
            holder.first_answer_view.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light))

        // The second answer gets the same case-insensitive check against the correct answer,
        // independently of the first.
        if (sAnswerLc == cAnswerLc)
            holder.second_answer_view.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_light))
        else
            holder.second_answer_view.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light))

        // All three answers are displayed in lowercase, the same form used for the comparison
        // above.
        holder.correct_answer_view.text = "$count. $cAnswerLc"
        holder.first_answer_view.text = fAnswerLc
        holder.second_answer_view.text = sAnswerLc
        holder.points_view.text = scores[position].points.toString()

    }


    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = scores.size
}
