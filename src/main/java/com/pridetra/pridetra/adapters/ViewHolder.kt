/*
 * Wraps one RecyclerView row and finds its search_term text view once, when the holder is built.
 */
package com.pridetra.pridetra.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pridetra.pridetra.R

class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val termText: TextView = view.findViewById(R.id.search_term)
}
