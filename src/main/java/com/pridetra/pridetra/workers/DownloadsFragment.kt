/*
 * Lists the downloaded media items for the current product language and lets the user swipe one
 * away to delete it. onAttach takes the host as listener, and onCreateView builds the list, its
 * adapter and the swipe handler. onActivityCreated runs after the view exists; it loads the items
 * from RealmHelper, sorts them by the SORT_ORDER argument and hands them to the adapter. The swipe
 * callback later removes an item from Realm and from the adapter's list at the same time.
 */
package com.pridetra.pridetra.workers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pridetra.pridetra.R
import com.pridetra.pridetra.adapters.DownloadsAdapter
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.application.SortOrder
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.CaptionData
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.utils.RealmHelper
import com.pridetra.pridetra.utils.SwipeToDeleteCallback
import com.pridetra.pridetra.viewmodels.DownloadsViewModel

class DownloadsFragment : Fragment(), PridetraFragment {
    override val fragmentName: FragmentName
        get() = FragmentName.Downloads
    override var toolbarTitle: String = ""
    private var model: DownloadsViewModel? = null
    private var listener: OnDownloadsInteractionListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: DownloadsAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var no_downloads: TextView
    private lateinit var subscribeLayout: LinearLayout

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_item_list, container, false)
        recyclerView = view.findViewById(R.id.list)
        progressBar = view.findViewById(R.id.progressBar)
        no_downloads = view.findViewById(R.id.no_downloads)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // This is called after recyclerView is assigned, because the touch helper attaches to it
        // straight away.
        enableSwipeToDelete()
        progressBar.visibility = View.INVISIBLE
        no_downloads.visibility = View.INVISIBLE
        // listener was set in onAttach, which runs before onCreateView, so the adapter receives
        // the host rather than null.
        adapter = DownloadsAdapter(listener)
        recyclerView.adapter = adapter

        subscribeLayout = view.findViewById(R.id.subscribe_layout)
        // GONE hides the subscribe block without leaving space for it in the layout.
        subscribeLayout.visibility = View.GONE

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.run {
            with(this as MainActivity) {
                setMainToolbar()
                navigationVisible(true)
                showProductIcon(true)
                // Only items for Pridetra.product.product_lang_id are shown. With none, the empty
                // message appears and every menu flag is false. Otherwise only the fifth flag is
                // enabled.
                var files = RealmHelper().getAllMediaItems(Pridetra.product.product_lang_id).toMutableList()
                if (files.size == 0) {
                    no_downloads.visibility = View.VISIBLE
                    setMenuItems(false, false, false, false, false, false, false)
                } else {
                    no_downloads.visibility = View.INVISIBLE
                    setMenuItems(false, false, false, false, true, false, false)
                }

                var sort_order = SortOrder.NoOrder // default order
                // Without arguments the items keep the order RealmHelper returned. With arguments,
                // SORT_ORDER must hold a SortOrder name: a missing value throws at !! and an
                // unknown name throws in valueOf.
                arguments?.let {
                    sort_order = SortOrder.valueOf(it.getString(SORT_ORDER)!!)
                }
                when (sort_order) {
                    // sortBy sorts in ascending order and keeps ties in their previous order, so
                    // durations 300, 120, 600 become 120, 300, 600; lists of zero or one item are
                    // left as they are.
                    SortOrder.DownloadDate -> if (files.size > 1)
                        files.sortBy { it.downloadDate }
                    SortOrder.Duration -> if (files.size > 1)
                        files.sortBy { it.duration }
                    SortOrder.EpisodeName -> if (files.size > 1)
                        files.sortBy { it.episode_name }
                    else -> {
                    }
                }


                // The adapter gets the filtered and sorted list, so swipe positions index into
                // this order.
                adapter.setVideos(files)
            }
        }

    }


    /**
     * A host that does not implement OnDownloadsInteractionListener fails on attach with a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = if (context is OnDownloadsInteractionListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnDownloadsInteractionListener {
        fun onDownloadsInteraction(video: MediaItem, captions: CaptionData)
    }

    private fun enableSwipeToDelete() {
        // activity!! requires the fragment to be attached when the view is built, as it is during
        // onCreateView.
        val swipeHandler = object : SwipeToDeleteCallback(activity!!.applicationContext) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The position is taken before deletion so notifyItemRemoved targets the swiped
                // row. The adapter list then keeps the shown order, less the swiped video.
                val position = viewHolder.adapterPosition
                val item = adapter.videos[position]
                // The media item and its video data are both removed by the same media_id before
                // the row leaves the list.
                RealmHelper().removeMediaItem(item.media_id)
                RealmHelper().removeVideData(item.media_id)
                // Subtraction builds a new list without the first element equal to item, and that
                // list replaces the adapter's list.
                adapter.videos = adapter.videos - item
                adapter.notifyItemRemoved(position)
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    companion object {
        fun newInstance() =
                DownloadsFragment().apply { }
    }


}
