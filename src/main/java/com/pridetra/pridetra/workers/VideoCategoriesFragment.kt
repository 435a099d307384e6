/*
 * Shows the video categories as a column of sections, each made of a spacer, a header and a
 * vertical list of that category's videos. The view starts with only the progress bar showing.
 * Once the activity exists, the fragment sets up the MainActivity toolbar and observes the view
 * model's category listings. Each emission replaces the fragment's own copy of the listings and,
 * if the view still exists, rebuilds the whole column from scratch through showData.
 */
package com.pridetra.pridetra.workers

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pridetra.pridetra.R
import com.pridetra.pridetra.adapters.VideoCategoriesAdapter
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.data.CategoryListing
import com.pridetra.pridetra.recyclerviews.RecyclerViewSmallDecoration
import com.pridetra.pridetra.viewmodels.VideoCategoriesViewModel

class VideoCategoriesFragment : Fragment(), PridetraFragment {

    override val fragmentName: FragmentName get() = FragmentName.VideoCategories

    override var toolbarTitle = ""

    private lateinit var viewModel: VideoCategoriesViewModel
    /**
     * Local copy of the latest emission, which showData reads from, so it is filled before each
     * rebuild.
     */
    private var categoryListings: MutableList<CategoryListing> = mutableListOf()
    private lateinit var videoLayout: LinearLayout
    private lateinit var progressBar: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_video_categories, container, false)
        videoLayout = fragmentView.findViewById(R.id.video_layout)
        progressBar = fragmentView.findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        // INVISIBLE keeps the column's space in the layout while the spinner shows, and showData
        // makes it visible again once a section is added.
        videoLayout.visibility = View.INVISIBLE

        return fragmentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The toolbar and navigation setup assumes the host is MainActivity, and the cast throws
        // for any other activity.
        activity?.let {
            (it as MainActivity).setMainToolbar()
            it.navigationVisible(true)
            it.showProductIcon(true)
        }

        viewModel = ViewModelProviders.of(this).get(VideoCategoriesViewModel::class.java)
        viewModel.getCategoryListings().observe(this, object : Observer<List<CategoryListing>?> {
            override fun onChanged(categoryListings: List<CategoryListing>?) {
                if (!this@VideoCategoriesFragment.categoryListings.isEmpty()) {
                    this@VideoCategoriesFragment.categoryListings.clear()
                }
                // The emitted list must be non-null because !! throws on null. Clearing first
                // keeps the copy equal to the latest emission instead of growing with each one.
                this@VideoCategoriesFragment.categoryListings.addAll(categoryListings!!)
                // Emissions that arrive when the view is gone only update the copy, and the column
                // is rebuilt on the next emission that finds a view.
                if (view != null) {
                    showData(requireView())
                }
            }
        })
    }

    private fun showData(view: View) {
        // Removing every child first keeps repeated rebuilds from stacking. With 3 listings the
        // column holds 9 children (a spacer, a header and a list per listing) however many times
        // this runs.
        videoLayout.removeAllViews()
        progressBar.visibility = View.INVISIBLE
        // With no listings the no-connection screen is opened and the loop below adds nothing, so
        // the column stays invisible.
        if (categoryListings.size == 0) {
            (activity as MainActivity).openNoConnectionFragment()
        }

        for (listing in categoryListings) {

            val tvSpacer = TextView(activity)
            val spacerHeight = resources.getDimension(R.dimen.video_list_header_spacing).toInt()
            val spacerParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                spacerHeight
            )
            tvSpacer.layoutParams = spacerParams
            videoLayout.addView(tvSpacer)

            val tvHeader = TextView(activity)

            val tvParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            tvHeader.layoutParams = tvParams
            tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            tvHeader.text = listing.header
            // setPadding takes pixels, so these 15s are not scaled by screen density, unlike the
            // 20sp text size above.
            tvHeader.setPadding(15, 15, 15, 15)

            videoLayout.addView(tvHeader)

            // Each section gets its own RecyclerView and its own adapter, bound to that listing's
            // list.
            val rv = RecyclerView(view.context)
            rv.setHasFixedSize(true)

            rv.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
            rv.addItemDecoration(RecyclerViewSmallDecoration())
            rv.adapter = VideoCategoriesAdapter(listing.list)

            videoLayout.addView(rv)

            // This is set inside the loop, so the column only becomes visible when at least one
            // section was added.
            videoLayout.visibility = View.VISIBLE
        }
    }

    companion object {
        fun newInstance() = VideoCategoriesFragment()
    }
}
