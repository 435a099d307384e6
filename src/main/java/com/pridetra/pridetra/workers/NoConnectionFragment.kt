/*
 * Screen shown when content could not be loaded. Its try-again button calls
 * `MainActivity.initiate`, and it always reports `FragmentName.NoConnection` with an empty toolbar
 * title at start.
 */
package com.pridetra.pridetra.workers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName

class NoConnectionFragment : Fragment(), PridetraFragment {

    override val fragmentName: FragmentName get() {
        return FragmentName.NoConnection
    }

    override var toolbarTitle: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_no_connection, container, false)

        // The click handler is attached only if the fragment has an activity when the view is
        // inflated. The cast throws `ClassCastException` if the host is not `MainActivity`.
        if (activity != null) {
            val mainActivity = activity as MainActivity

            view.findViewById<Button>(R.id.try_again_button).setOnClickListener {
                mainActivity.initiate()
            }
        }

        return view
    }

    companion object {
        fun newInstance() = NoConnectionFragment()
    }
}
