/*
 * Shows a fixed set of rows for a single UserData, tags each row with the user's first name, and
 * reports a tapped row to the context that hosts the RecyclerView. The listener is taken from the
 * parent's context when a view holder is created, and it is cleared when the adapter is detached
 * from its RecyclerView.
 */
package com.pridetra.pridetra.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pridetra.pridetra.R
import com.pridetra.pridetra.data.UserData

class AccountAdapter(private val userData: UserData) : RecyclerView.Adapter<AccountAdapter.ViewHolder>() {

    private var listener: OnAccountItemInteractionListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.category_list_item, parent, false)

        // The hosting context must implement the interface, or creating a holder throws a
        // RuntimeException that names the context.
        if (context is OnAccountItemInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnAccountItemInteractionListener")
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val title = userData.first_name

        // The first name is kept as the view tag and read back on click, so the callback gets
        // whatever the tag holds when the row is tapped.
        holder.mView.tag = title
        holder.mView.setOnClickListener {
            listener!!.onAccountItemInteraction(holder.mView.tag.toString())
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        listener = null
    }

    /**
     * The count is always two, and because position is never read, both rows bind the same
     * first_name.
     */
    override fun getItemCount(): Int {
        return 2
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        override fun toString(): String {
            return ""
        }
    }

    interface OnAccountItemInteractionListener {
        fun onAccountItemInteraction(title: String)
    }
}
