/*
 * Shows a list of search terms and passes the clicked term to the hosting Context, which must
 * implement SearchTermInteractionListener.
 */
package com.pridetra.pridetra.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pridetra.pridetra.R
import com.pridetra.pridetra.data.SearchTerm

class SearchTermAdapter(var items: List<SearchTerm>, val context: Context) : RecyclerView.Adapter<ViewHolder>() {

    private var listener: SearchTermInteractionListener? = null

    fun changeItems(items: List<SearchTerm>) {
        this.items = items
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // The check runs on every view creation, so a Context that does not implement the listener
        // throws RuntimeException before any row is bound.
        if (context !is SearchTermInteractionListener)
            throw RuntimeException(context.toString() + " must implement OnVideoListItemInteractionListener")
        else
            listener = context

        val view = LayoutInflater.from(context).inflate(R.layout.search_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.termText?.text = items[position].term
        // The lambda reads items[position] at click time, so after changeItems the term comes from
        // the new list at the bound position.
        holder.view.setOnClickListener { listener!!.onSearchTermInteraction(items[position].term) }
    }
}
