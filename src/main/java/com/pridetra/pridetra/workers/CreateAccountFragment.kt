/*
 * Shows the account sign-up form and turns its two taps into CreateAccountAction events for the
 * host. The host is kept as the listener from onAttach until onDetach, and onCreateView also sets
 * up the MainActivity toolbar. The create tap checks the password on the device and passes the
 * five field values on only when both checks pass.
 */
package com.pridetra.pridetra.workers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName

class CreateAccountFragment : Fragment(), PridetraFragment {
    override val fragmentName: FragmentName
        get() = FragmentName.CreateAccount
    override var toolbarTitle: String = ""
    private var listener: OnCreateAccountListener? = null


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
                             ): View? {
        val view = inflater.inflate(R.layout.fragment_create_account, container, false)
        // The host is cast to MainActivity, so this fragment only works inside that activity; a
        // null activity skips the toolbar setup.
        activity?.run {
            with(this as MainActivity) {
                setMainToolbar()
                navigationVisible(true)
                showProductIcon(false)
            }
        }

        view.findViewById<TextView>(R.id.account_support).setOnClickListener {
            listener?.onCreateAccountInteraction(CreateAccountAction.Contact)
        }
        // The fields are read when the tap happens, so the text sent is whatever the user has
        // typed by then.
        view.findViewById<TextView>(R.id.account_create).setOnClickListener {
            val username = view.findViewById<EditText>(R.id.account_username)
            val email = view.findViewById<EditText>(R.id.account_email)
            val firstname = view.findViewById<EditText>(R.id.account_firstname)
            val lastname = view.findViewById<EditText>(R.id.account_lastname)
            val pw1 = view.findViewById<EditText>(R.id.account_password)
            val pw2 = view.findViewById<EditText>(R.id.account_confirm)
            // Length is tested before equality, so a five-character password with a different
            // confirmation reports TooShort, not NotEqual.
            if (pw1.text.length < 6)
            // password should not be < 6 characters
                listener?.onCreateAccountInteraction(CreateAccountAction.TooShort)
            else if (pw1.text.toString() != pw2.text.toString())
            // password and confirmation should be equal
                listener?.onCreateAccountInteraction(CreateAccountAction.NotEqual)
            else
                listener?.onCreateAccountInteraction(CreateAccountAction.Create, username.text.toString(), email.text.toString(), firstname.text.toString(), lastname.text.toString(), pw1.text.toString())
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This runs before onCreateView, so listener is set before any click handler exists; a
        // host without the interface fails here with a RuntimeException.
        listener = if (context is OnCreateAccountListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnCreateAccountListener {
        /**
         * The defaults let Contact, TooShort and NotEqual be sent with only the action; only
         * Create fills in the strings.
         */
        fun onCreateAccountInteraction(action: CreateAccountAction, user: String = "", email: String = "", firstName: String = "", lastName: String = "", password: String = "")
    }


    companion object {
        fun newInstance() =
                CreateAccountFragment().apply { }
    }
}
