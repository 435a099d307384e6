/*
 * Shows a list of GameScore entries, each as a game type label, a points line and the date the
 * score was created. setGameScores swaps the list without notifying the RecyclerView. Rows are
 * display-only and have no click handling.
 */
package com.pridetra.pridetra.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pridetra.pridetra.R
import com.pridetra.pridetra.data.GameScore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GameScoreAdapter : RecyclerView.Adapter<GameScoreAdapter.ViewHolder>() {

    private var gameScore: List<GameScore> = ArrayList()

    fun setGameScores(gameScore: List<GameScore>) {
        this.gameScore = gameScore
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.game_score_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val score = gameScore[position]

        // Only the exact string "cloze" picks the open-answer label, and any other value shows the
        // multiple-choice label.
        val game_type = if (score.game_type == "cloze")
            R.string.game_type_open
        else
            R.string.game_type_multiple_choice

        holder.typeView.text = holder.mView.context.getString(game_type)
        holder.pointsView.text = holder.mView.context.getString(R.string.game_player_points, score.score)

        // A new formatter is built on every bind. Locale.US keeps month abbreviations in English
        // whatever the device locale is, and because no time zone is set, the device default is
        // used.
        val sdf = SimpleDateFormat("d MMM yyyy", Locale.US)
        // created_at is passed to Date(long), so it is read as milliseconds since the epoch.
        val date = Date(score.created_at)

        holder.dateView.text = sdf.format(date)

    }

    override fun getItemCount(): Int {
        return gameScore.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val typeView: TextView
        val pointsView: TextView
        val dateView: TextView

        init {
            typeView = mView.findViewById(R.id.game_score_type)
            pointsView = mView.findViewById(R.id.game_score_points)
            dateView = mView.findViewById(R.id.game_score_date)
        }

        override fun toString(): String {
            return super.toString() + " '" + typeView.text + "'"
        }
    }
}
