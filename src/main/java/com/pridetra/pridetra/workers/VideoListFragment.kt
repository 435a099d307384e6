/*
 * Shows the videos for actionUrl and the current product in a list, with a sign-in prompt above it
 * when the app flags that a subscription is needed. onCreateView binds the views and wires up the
 * adapter and the log-in button. onActivityCreated then picks between the subscribe layout and
 * normal navigation, fetches the videos through the view model and, once that fetch calls back,
 * observes the video list for the life of the view. Taps on a video come back through
 * adapterInteraction, which remembers the tapped position for scrolling and hands the video to the
 * hosting activity.
 */
package com.pridetra.pridetra.workers

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.pridetra.pridetra.adapters.VideoListAdapter
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.viewmodels.VideoListModel

class VideoListFragment: Fragment(), PridetraFragment, VideoListAdapter.AdapterListener {

    override val fragmentName: FragmentName get() = FragmentName.VideoList

    override var toolbarTitle = ""


    /**
     * Set in onAttach and cleared in onDetach, so taps after detaching reach no one.
     */
    private var listener: OnVideoListInteractionListener? = null
    private lateinit var model: VideoListModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: VideoListAdapter
    /**
     * Read in onActivityCreated as the source passed to getVideos, so callers assign it after
     * newInstance and before the activity is created.
     */
    var actionUrl = ""
    /**
     * Index of the last tapped video, 0 until a tap. Each list update scrolls back to it.
     */
    private var position = 0
    
    private lateinit var subscribeLayout: LinearLayout
    private lateinit var subscribeView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_item_list, container, false)

        subscribeLayout = fragmentView.findViewById(R.id.subscribe_layout)
        subscribeView = fragmentView.findViewById(R.id.subscribeText)
        recyclerView = fragmentView.findViewById(R.id.list)
        progressBar = fragmentView.findViewById(R.id.progressBar)
        // Set up the list, hidden until the videos are loaded
        recyclerView.layoutManager = LinearLayoutManager(context)
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.INVISIBLE

        activity?.let {
            // The adapter reports taps back through this fragment's adapterInteraction.
            adapter = VideoListAdapter(activity as MainActivity, this)
        }

        recyclerView.adapter = adapter;

        val subscribeButton = fragmentView.findViewById<TextView>(R.id.subscribe_button)
        // The button label is the log-in string followed by the product's language name.
        subscribeButton.text = getString(R.string.log_in) + " " + Pridetra.product.product_lang_name
        subscribeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity?.let {
                    (it as MainActivity)
                    toolbarTitle = getString(R.string.title_free_videos)
                    val intent = Intent(it, SigninActivity::class.java)
                    it.startActivity(intent)
                }
            }
        })


        return fragmentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            val activity = it as MainActivity
            // The flag works once: it is cleared here, so the next creation shows the normal list
            // unless something sets it again. The prompt branch also hides navigation and the
            // product icon.
            if(Pridetra.showSubscribeLayout) {
                Pridetra.showSubscribeLayout = false
                subscribeLayout.visibility = View.VISIBLE
                toolbarTitle = getString(R.string.title_subscription_required)
                activity.navigationVisible(false)
                activity.showProductIcon(false)
                activity.setMainToolbar()
                subscribeView.text = getString(R.string.need_subscription_start) + " " + Pridetra.product.product_lang_name_localized + " " + getString(R.string.need_subscription_end)
            } else {
                subscribeLayout.visibility = View.GONE
                activity.navigationVisible(true)
                activity.showProductIcon(true)
                activity.setMainToolbar()
            }

            model = ViewModelProviders
                .of(this)
                .get(VideoListModel::class.java)

            // The list follows its videos as long as this view lasts.
            val viewOwner = viewLifecycleOwner
            // While a login request is pending nothing is fetched, so the spinner stays up and the
            // list stays invisible.
            if(!Pridetra.loginRequest) {
                model.getVideos(actionUrl, Pridetra.product.product_id) {
                    progressBar.visibility = View.INVISIBLE
                    recyclerView.visibility = View.VISIBLE
                    // Observation starts only after getVideos completes.
                    model.videos.observe(viewOwner, object : Observer<List<MediaItem>> {
                        override fun onChanged(data: List<MediaItem>?) {
                            // A null emission empties the adapter. Every update swaps the whole
                            // data set and redraws it.
                            adapter.setVideos(data ?: listOf())
                            adapter.notifyDataSetChanged()
                            // Return to the last tapped video
                            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                            // With position 7, item 7 is placed at the top with no offset. Before
                            // any tap, the list goes back to its first item.
                            layoutManager.scrollToPositionWithOffset(position, 0)
                        }
                    })
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, and any other context fails attachment with a
        // RuntimeException.
        if (context is OnVideoListInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFeaturedFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun adapterInteraction(video: MediaItem, position: Int) {
        // Stored before forwarding, so a later list update can scroll back to this item.
        this.position = position
        listener?.onVideoListInteraction(video)
    }


    interface OnVideoListInteractionListener {
        fun onVideoListInteraction(video: MediaItem)
    }

    companion object {

        fun newInstance() = VideoListFragment()
            
    }
}
