/*
 * Profile screen that only inflates its layout. It reports `FragmentName.Profile` and starts with
 * an empty toolbar title.
 */
package com.pridetra.pridetra.workers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName

class ProfileFragment : Fragment(), PridetraFragment {

    override val fragmentName: FragmentName get() {
        return FragmentName.Profile
    }

    override var toolbarTitle: String = ""

    /**
     * The layout is inflated with `attachToRoot` set to false, so the fragment manager adds the
     * returned view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (activity != null) {
            val mainActivity = activity as MainActivity

        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }
}
