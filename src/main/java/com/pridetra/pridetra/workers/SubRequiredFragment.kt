/*
 * Shows the subscription-required screen. During onCreateView it sets the host toolbar title
 * through MainActivity. In onViewCreated it embeds a VideoListFragment into the layout's child
 * container.
 */
package com.pridetra.pridetra.workers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName

class SubRequiredFragment : Fragment(), PridetraFragment {
    override var toolbarTitle: String = ""

    override val fragmentName: FragmentName
        get() = FragmentName.SubRequired

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // toolbarTitle is the empty string unless it is assigned before the view is created.
        activity?.let { (it as MainActivity).setToolbarTitle(toolbarTitle, this) }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sub_required, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val videoListFragment = VideoListFragment()
        // The child fragment manager ties the nested list's lifecycle to this fragment rather than
        // to the activity.
        val fragmentManager = childFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // replace swaps out whatever the container holds, so repeated view creation still leaves
        // one list there.
        transaction.replace(R.id.child_fragment_container, videoListFragment)
                .commit()
    }

    companion object {
        fun newInstance(): SubRequiredFragment {
            return SubRequiredFragment()
        }
    }
}
