/*
 * Dialog offering three sort orders for downloads. Each option reopens the downloads screen in the
 * host MainActivity with the chosen SortOrder and then dismisses. Cancel just dismisses. The host
 * is cast to MainActivity when an option is tapped, so any other host fails there.
 */
package com.pridetra.pridetra.workers

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.SortOrder

/**
 * Public top-level constant, so other classes can use this key without referencing the dialog
 * class.
 */
const val SORT_ORDER = "SORT_ORDER"

class SortDialogFragment : DialogFragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_sortdialog, container)
        dialog?.let {
            // A transparent window background means only the layout's own drawing shows, without
            // the default dialog frame.
            it.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        val dateTextView = rootView.findViewById<TextView>(R.id.download_date)
        dateTextView.setOnClickListener {
            // The cast happens at tap time, so a host that is not a MainActivity throws
            // ClassCastException here.
            val mainActivity = activity as MainActivity
            mainActivity.openDownloadsFragment(SortOrder.DownloadDate)
            // Dismisses after opening the screen, so the dialog closes whichever order is chosen.
            dismiss()
        }

        val nameTextView = rootView.findViewById<TextView>(R.id.episode_name)
        nameTextView.setOnClickListener {
            val mainActivity = activity as MainActivity
            mainActivity.openDownloadsFragment(SortOrder.EpisodeName)
            dismiss()
        }

        val durationTextView = rootView.findViewById<TextView>(R.id.duration)
        durationTextView.setOnClickListener {
            val mainActivity = activity as MainActivity
            mainActivity.openDownloadsFragment(SortOrder.Duration)
            dismiss()
        }

        val cancelTextView = rootView.findViewById<TextView>(R.id.cancel)
        cancelTextView.setOnClickListener {
            dismiss()
        }

        return rootView
    }
}
