/*
 * Displays a simple message dialog. Callers create an instance, set `header` and `msg`, then show
 * it. `onCreateView` copies both values into the title and message views, and the OK button
 * dismisses the dialog.
 */
package com.pridetra.pridetra.workers

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.pridetra.pridetra.R

class InformationDialog : DialogFragment() {

    /**
     * Both values default to empty text. They are read only when the view is created, so changing
     * them after the dialog is shown does not update the screen.
     */
    var header: String = ""
    var msg: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Defines the xml file for the fragment
        val view = inflater.inflate(R.layout.dialog_information, container)

        // set background to transparent, so it takes up all area, but corners are round
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        view.findViewById<TextView>(R.id.information_title).text = header
        view.findViewById<TextView>(R.id.information_msg).text = msg

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val okButton: Button = view.findViewById(R.id.information_ok_button)
        okButton.setOnClickListener {
            dismiss()
        }
    }

    companion object {
        fun newInstance(): InformationDialog {
           return InformationDialog()
        }
    }
}
