/*
 * Renders settings entries as rows with a title and an image that marks the selected entry, and
 * passes the clicked entry to the parent view's Context. The listener is taken from that Context
 * when a view is created and cleared when the adapter is detached, so clicks reach it only between
 * those two points. Each row's view tag holds its SettingsItem, and the click handler reads it
 * back from there.
 */
package com.pridetra.pridetra.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pridetra.pridetra.R
import com.pridetra.pridetra.data.SettingsItem

class SettingsAdapter(private val mValues: List<SettingsItem>) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    private var listener: OnSettingItemInteractionListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context: Context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.settings_list_item, parent, false)

        // If the Context does not implement the listener interface, creating the first row throws
        // RuntimeException.
        if (context !is OnSettingItemInteractionListener)
            throw RuntimeException("$context must implement OnSettingItemInteractionListener")
        else
            listener = context

        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mTitle.text = item.title

        if (item.selected)
            holder.mImage.visibility = View.VISIBLE
        else
            holder.mImage.visibility = View.INVISIBLE

        with(holder.mView) {
            tag = item
            setOnClickListener {
                listener!!.onSettingItemInteraction(tag as SettingsItem)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        listener = null
    }

    override fun getItemCount(): Int = mValues.size

    interface OnSettingItemInteractionListener {
        fun onSettingItemInteraction(item: SettingsItem)
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTitle: TextView = mView.findViewById(R.id.settings_list_item_title)
        val mImage: ImageView = mView.findViewById(R.id.settings_list_item_image)

        override fun toString(): String {
            return super.toString() + " '" + mTitle.text + "'"
        }
    }
}
