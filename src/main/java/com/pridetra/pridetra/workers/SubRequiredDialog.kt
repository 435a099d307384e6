/*
 * Shows a dialog saying a subscription is needed for the current product and offers two buttons:
 * one opens the test subscribe screen, the other closes the dialog. onCreateView builds the
 * message text. onViewCreated then wires both buttons, so they exist only once the view has been
 * created.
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
import com.pridetra.pridetra.application.Pridetra

class SubRequiredDialog : DialogFragment() {
    lateinit var startSubButton: TextView
    lateinit var dismissButton: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This uses the two-argument inflate; when container is null, the inflated layout root
        // itself is returned.
        val view = inflater.inflate(R.layout.dialog_sub_required, container)
        // Clears the dialog window's default background so only what the inflated layout draws is
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val subRequestText = view.findViewById<TextView>(R.id.sub_required_text)
        // The message is part one, a space, the product's language name, a space, then part two.
        val txt = getString(R.string.sub_download_part1) + " " +
                Pridetra.product.product_lang_name + " " + getString(R.string.sub_download_part2)
        subRequestText.text = txt
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        startSubButton = view.findViewById<TextView>(R.id.sub_required_button)
        startSubButton.setOnClickListener {
            val activity = activity
            // If the fragment is no longer attached, activity is null and the click does nothing,
            // leaving the dialog open.
            if (activity != null) {
                (activity as MainActivity).openTestSubscribeFragment()
                dismiss()
            }
        }

        dismissButton = view.findViewById<TextView>(R.id.dismiss_button)
        dismissButton.setOnClickListener {
            dismiss()
        }
    }

    companion object {

        fun newInstance(): SubRequiredDialog {
            return SubRequiredDialog()
        }
    }
}
