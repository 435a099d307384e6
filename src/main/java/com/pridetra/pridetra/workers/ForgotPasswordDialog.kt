/*
 * Shows a dialog where the user types an email to request a temporary password. Pressing OK passes
 * the text, with `result` as the callback, to `PridetraRepository.send_user_password`; Cancel just
 * closes the dialog. When the callback runs, `result` builds an `InformationDialog` with a success
 * or error header and the response message. It shows that dialog through the activity's fragment
 * manager and then dismisses this one. The lateinit views are bound in `onViewCreated`, so they
 * can only be used after that point.
 */
package com.pridetra.pridetra.workers

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.pridetra.pridetra.R
import com.pridetra.pridetra.data.MsgResponse
import com.pridetra.pridetra.repositories.PridetraRepository

class ForgotPasswordDialog : DialogFragment() {

    lateinit var okButton: Button
    lateinit var cancelButton: Button
    lateinit var emailField: EditText

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Defines the xml file for the fragment
        val view = inflater.inflate(R.layout.dialog_forgot_password, container)

        // set background to transparent, so it takes up all area, but corners are round
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        okButton = view.findViewById(R.id.ok_button)
        emailField = view.findViewById(R.id.email_edit_text)
        okButton.setOnClickListener {
            // The email is sent exactly as typed, even when it is empty. The function reference
            // lets the repository call back into this dialog with a `MsgResponse`.
            PridetraRepository.send_user_password(emailField.text.toString(), ::result)
        }

        cancelButton = view.findViewById(R.id.cancel_button)
        cancelButton.setOnClickListener {
            dismiss()
        }
    }

    companion object {
        fun newInstance(): ForgotPasswordDialog {
            return ForgotPasswordDialog()
        }
    }

    /**
     * The response can arrive after the fragment has been detached. In that case `getString`
     * throws `IllegalStateException`, and the catch below swallows it, so no dialog is shown.
     */
    fun result(msgResponse: MsgResponse) {
        try {
            val dialog = InformationDialog.newInstance()

            if(msgResponse.success) {
                dialog.header = getString(R.string.temp_password_sent)
            }
            else {
                dialog.header = getString(R.string.error)
            }
            // The header and message must be set before `show`, because `InformationDialog` copies
            // them into its views only in `onCreateView`.
            dialog.msg = msgResponse.msg

            activity?.supportFragmentManager?.let {
                dialog.show(it, "")
            }

            dismiss()
        }
        catch (e: IllegalStateException) {
            // fragment is no longer attached
        }
    }
}
