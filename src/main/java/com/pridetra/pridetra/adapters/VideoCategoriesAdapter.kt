/*
 * Lists video categories with a label and a sub-label, and on a click hands the category's label,
 * action and action URL to the parent view's Context. As in the settings list, the listener is
 * bound when a view is created and dropped when the adapter is detached.
 */
package com.pridetra.pridetra.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pridetra.pridetra.R
import com.pridetra.pridetra.data.Category

class VideoCategoriesAdapter(private val catList: List<Category>) : RecyclerView.Adapter<VideoCategoriesAdapter.ViewHolder>() {

    private var listener: OnVideoCategoriesInteractionListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context: Context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.category_list_item, parent, false)

        // Creating a view fails with RuntimeException when the Context is not an
        // OnVideoCategoriesInteractionListener.
        if (context !is OnVideoCategoriesInteractionListener)
            throw RuntimeException(context.toString() + " must implement OnVideoListItemInteractionListener")
        else
            listener = context

        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = catList[position]
        holder.mTitle.text = item.label
        holder.mCount.text = item.sub_label
        // The lambda captures this item, and a recycled holder gets a new listener on each bind,
        // so a click reports the category the row currently shows.
        holder.mView.setOnClickListener {
            listener!!.onVideoCategoriesInteraction(item.label, item.action, item.action_url)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        listener = null
    }

    override fun getItemCount(): Int = catList.size

    interface OnVideoCategoriesInteractionListener {
        /**
         * The three strings come straight from the Category, and the adapter does not check or
         * change them.
         */
        fun onVideoCategoriesInteraction(label: String, action: String, url: String)
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTitle: TextView = mView.findViewById(R.id.category_list_item_title)
        val mCount: TextView = mView.findViewById(R.id.category_list_item_count)

        override fun toString(): String {
            return ""
        }
    }
}
