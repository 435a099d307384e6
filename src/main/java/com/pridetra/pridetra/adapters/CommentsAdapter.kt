/*
 * Binds a replaceable list of Comment objects to rows that show an avatar, a name, the text and a
 * date, and passes a tapped comment to an optional listener. setComments only swaps the list
 * reference and does not notify the RecyclerView, so the caller has to trigger a refresh
 * afterwards. Each row keeps its Comment in the view tag, and one shared click listener reads it
 * back.
 */
package com.pridetra.pridetra.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pridetra.pridetra.R
import com.pridetra.pridetra.data.Comment
import com.pridetra.pridetra.utils.RoundedImageView
import com.pridetra.pridetra.workers.VideoFragment

class CommentsAdapter(private val mListener: VideoFragment.OnCommentInteractionListener?) :
    RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {

    /**
     * The list starts empty, so getItemCount returns 0 until setComments is called.
     */
    private var comments: List<Comment> = ArrayList()

    fun setComments(comments: List<Comment>) {
        this.comments = comments
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val comment = comments[position]

        val gravatarUrl = "https:${comment.gravatar_url}"
        Glide.with(holder.mView).load(gravatarUrl).into(holder.imageView)

        holder.nameView.text = comment.display_name
        holder.commentView.text = comment.comment
        holder.commentDateView.text = comment.display_date

        holder.mView.tag = comment
        holder.mView.setOnClickListener(mOnClickListener)
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    /**
     * All rows share this listener. The tapped comment comes from the tag set in onBindViewHolder,
     * and when the listener is null a tap does nothing.
     */
    private val mOnClickListener = View.OnClickListener { view ->

        val comment = view.tag as Comment

        mListener?.onCommentInteraction(comment)
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val imageView: ImageView
        val nameView: TextView
        val commentView: TextView
        val commentDateView: TextView

        init {
            // The view is looked up as RoundedImageView but stored as a plain ImageView, because
            // Glide only needs an ImageView target.
            imageView = mView.findViewById<RoundedImageView>(R.id.avatar)
            nameView = mView.findViewById(R.id.display_name)
            commentView = mView.findViewById(R.id.comment)
            commentDateView = mView.findViewById(R.id.comment_date)
        }

        override fun toString(): String {
            return super.toString() + " '" + commentView.text + "'"
        }
    }
}
