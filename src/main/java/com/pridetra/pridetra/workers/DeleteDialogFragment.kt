/*
 * Presents a small dialog in which the download-date choice opens the downloads list sorted by
 * download date through MainActivity, and the cancel choice just closes the dialog.
 */
package com.pridetra.pridetra.workers

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.SortOrder

class DeleteDialogFragment : DialogFragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_deletedialog, container)
        // The window background is made transparent so that only the inflated layout's own drawing
        // shows.
        this.dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val download_date = view.findViewById(R.id.download_date) as TextView
        download_date.setOnClickListener {
            (activity as MainActivity).openDownloadsFragment(SortOrder.DownloadDate)
            // Dismissing after opening the downloads list stops the dialog from staying on top of
            // it.
            dismiss()
        }

        val cancel = view.findViewById(R.id.cancel) as TextView
        cancel.setOnClickListener {
            dismiss()
        }


        return view
    }


}
