/*
 * Shows a cut-down subscribe screen whose only action is a sign-in link. When its view is created,
 * it sets up MainActivity's main toolbar, navigation and product icon. It reports
 * FragmentName.Subscribe, the same name SubscribeFragment uses. Like that fragment, it requires
 * its host to implement its own one-method OnSubscribeListener, and it clears the listener on
 * detach.
 */
package com.pridetra.pridetra.workers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.data.UserData

class TestSubscribeFragment : Fragment(), PridetraFragment {
    override var toolbarTitle: String = ""

    override val fragmentName: FragmentName
        get() = FragmentName.Subscribe

    private var listener: OnSubscribeListener? = null

    var userData: UserData = UserData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Casts the host to MainActivity; a different host would throw here.
        activity?.let {
            val act = (it as MainActivity)
            act.setMainToolbar()
            act.navigationVisible(true)
            act.showProductIcon(true)
        }

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_test_subscribe, container, false)

        val loginText = view.findViewById<TextView>(R.id.subscribe_signin)
        loginText.setOnClickListener {
            // After detach the listener is null and the tap is ignored.
            listener?.onLoginInteraction()
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that lacks this listener throws a RuntimeException.
        if (context is OnSubscribeListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * A separate interface from SubscribeFragment's, with only the sign-in callback.
     */
    interface OnSubscribeListener {
        fun onLoginInteraction()
    }

    companion object {

        fun newInstance(): TestSubscribeFragment {
            return TestSubscribeFragment()
        }
    }
}
