/*
 * Shows the detail screen for one video media item: its image, titles, info line, download and
 * vocabulary controls, and a radio group that switches between description, transcript, comments
 * and game scores. The caller sets video before the view is built, because onCreateView reads it
 * to fill the static views. onActivityCreated sets up the view model and observes the repository's
 * details and caption data, and onResume requests the details. Every observer update and every
 * radio change goes through onSegmentationClick, which swaps between one shared text view and one
 * shared recycler view.
 */
package com.pridetra.pridetra.workers

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.pridetra.pridetra.R
import com.pridetra.pridetra.adapters.CommentsAdapter
import com.pridetra.pridetra.adapters.GameScoreAdapter
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.CaptionData
import com.pridetra.pridetra.data.Comment
import com.pridetra.pridetra.data.GameScore
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.data.VideoData
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.utils.RealmHelper
import com.pridetra.pridetra.utils.PridetraCredentials
import com.pridetra.pridetra.viewmodels.VideoViewModel
import java.io.File

/**
 * Media Detail Fragment for Video Media Item.
 */
class VideoFragment : Fragment(), PridetraFragment {
    
    /**
     * Part of the PridetraFragment contract; this fragment keeps it empty.
     */
    override var toolbarTitle = ""

    override val fragmentName: FragmentName
        get() = FragmentName.VideoDetail


    /**
     * newInstance takes no arguments, so the caller assigns the item here before the view is
     * created; onCreateView and the lifecycle calls all read currentVideo.
     */
    var video: MediaItem
        get() = currentVideo
        set(video) { currentVideo = video}

    val mediaItem: MediaItem
        get() = currentVideo

    private lateinit var mContext: Context

    /**
     * Starts as a blank MediaItem so the lateinit-free reads never see null; downloadMediaItem
     * later rewrites its video_url and downloadDate.
     */
    private var currentVideo = MediaItem()
    private var listener: OnVideoDetailInteractionListener? = null
    private var commentListener: OnCommentInteractionListener? = null

    private lateinit var progressBar:       ProgressBar
    private lateinit var downloaded:        ImageView
    private lateinit var download:          ImageView
    private lateinit var vocabulary:        ImageView
    private lateinit var actionView:        TextView
    private lateinit var segmentationControl:   RadioGroup
    private lateinit var model: VideoViewModel
    private lateinit var commentsAdapter: CommentsAdapter
    private lateinit var gameScoreAdapter: GameScoreAdapter

    /**
     * Runs after onCreateView, so segmentationControl already exists when the observers below call
     * onSegmentationClick.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Configure Main Toolbar
        activity?.let {
            (it as MainActivity).apply {
                // The cast means the host activity must be a MainActivity; mContext is set only
                // here and is later used to read credentials.
                setMainToolbar()
                navigationVisible(true)
                showProductIcon(false)
                mContext = context
            }
        }

        // View Model
        model = ViewModelProviders.of(this).get(VideoViewModel::class.java)
        // Observe Details
        PridetraRepository.details.observe(viewLifecycleOwner, Observer {
            // Both observers only trigger a redraw of the selected tab; the data itself is read
            // back through the model.
            onSegmentationClick()
        })

        // Caption Data
        model.getCaptionData(Pridetra.product.product_id, currentVideo.media_id)
        PridetraRepository.captionData.observe(viewLifecycleOwner, Observer {
            onSegmentationClick()
        })

        // RV Divider
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        requireView()
            .findViewById<RecyclerView>(R.id.comments_recycler_view)
            .addItemDecoration(divider)
    }

    override fun onResume() {
        super.onResume()
        // Details are refetched on each resume; the details observer then refreshes the selected
        // tab.
        model.getDetails(Pridetra.product.product_id, currentVideo.media_id)
        // The full-series button belongs to the activity, so it is shown here only for
        // multi-segment videos and hidden again in onPause.
        if(currentVideo.max_segment > 1) {
            (activity as MainActivity).findViewById<Button>(R.id.fullSeriesButton).visibility = View.VISIBLE
        }
    }
    override fun onPause() {
        super.onPause()
        (activity as MainActivity).findViewById<Button>(R.id.fullSeriesButton).visibility = View.GONE
    }

    /**
     * Defaults to the text view with the list hidden; only the comments and points branches switch
     * to the list, and only when they have entries.
     */
    private fun onSegmentationClick() {
        requireView()
            .findViewById<TextView>(R.id.video_segmentation_text)
            .visibility = View.VISIBLE
        requireView()
            .findViewById<RecyclerView>(R.id.comments_recycler_view)
            .visibility = View.GONE
        // checkedRadioButtonId is -1 when nothing is checked, which matches no button id and falls
        // to the else branch.
        when (segmentationControl.checkedRadioButtonId) {
            requireView().findViewById<RadioButton>(R.id.video_control_description).id -> {
                updateSegmentationText(model.getDescription())
            }
            requireView().findViewById<RadioButton>(R.id.video_control_script).id -> {
                updateSegmentationText(model.getTranscript())
            }
            requireView().findViewById<RadioButton>(R.id.video_control_comment).id -> {
                val comments = model.getComments()
                if(comments.isNotEmpty()) {
                    requireView()
                        .findViewById<TextView>(R.id.video_segmentation_text)
                        .visibility = View.GONE
                    requireView()
                        .findViewById<RecyclerView>(R.id.comments_recycler_view)
                        .visibility = View.VISIBLE

                    // A fresh adapter is built on each redraw, replacing whatever adapter the
                    // shared list held before.
                    commentsAdapter = CommentsAdapter(commentListener)
                        requireView().findViewById<RecyclerView>(R.id.comments_recycler_view).adapter = commentsAdapter
                    commentsAdapter.setComments(comments)
                    commentsAdapter.notifyDataSetChanged()
                } else {
                    updateSegmentationText(getString(R.string.video_player_no_comments))
                }
            }
            requireView().findViewById<RadioButton>(R.id.video_control_point).id -> {
                // An empty stored username takes the scores from the local Realm store for this
                // media id; otherwise they come from the view model.
                if(PridetraCredentials(mContext).username == "") {
                    updateGameScores(RealmHelper().getGameScores(currentVideo.media_id))
                } else {
                    updateGameScores(model.getGameScores())
                }
            }
            else -> {
                // No known control is checked
                updateSegmentationText("")
            }
        }
    }

    /**
     * Uses the same recycler view as comments, so showing scores replaces the comments adapter; an
     * empty list shows the no-game text.
     */
    private fun updateGameScores(scores: List<GameScore>) {
        if(scores.isNotEmpty()) {
            requireView()
                .findViewById<TextView>(R.id.video_segmentation_text)
                .visibility = View.GONE
            requireView()
                .findViewById<RecyclerView>(R.id.comments_recycler_view)
                .visibility = View.VISIBLE

            gameScoreAdapter =
                GameScoreAdapter()
            requireView().findViewById<RecyclerView>(R.id.comments_recycler_view).adapter =
                gameScoreAdapter
            gameScoreAdapter.setGameScores(scores)
            gameScoreAdapter.notifyDataSetChanged()
        } else {

            updateSegmentationText(getString(R.string.video_player_no_game_played))
        }
    }

    private fun updateSegmentationText(text: String) {
        // Text is parsed as HTML, so description and transcript markup is rendered rather than
        // shown raw.
        val formattedText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        requireView()
            .findViewById<TextView>(R.id.video_segmentation_text)
            .text = formattedText
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // Any exception from the Realm lookup counts as not downloaded.
        val isDownloaded = try {RealmHelper().mediaItemDownloaded(currentVideo.media_id)} catch (e: Exception){false}

        val view = inflater.inflate(R.layout.fragment_video, container, false)
        val imageView = view.findViewById<ImageView>(R.id.video_image)

        // Picks the first non-empty URL in the order medium, cover, thumb; with none, the layout's
        // own image stays.
        if (currentVideo.img_medium_url != "") {
            Glide.with(view).load(currentVideo.img_medium_url).into(imageView)
        } else if (currentVideo.img_cover_url != "") {
            Glide.with(view).load(currentVideo.img_cover_url).into(imageView)
        } else if (currentVideo.img_thumb_url != "") {
            Glide.with(view).load(currentVideo.img_thumb_url).into(imageView)
        }
        val actionPlayView = view.findViewById<ImageView>(R.id.video_action_play)

        // The image and the play icon start playback the same way.
        imageView.setOnClickListener { startVideo() }
        actionPlayView.setOnClickListener { startVideo() }

        download = view.findViewById(R.id.video_image_download)
        download.setOnClickListener {
            (activity as MainActivity?)?.apply {
                // Only subscribed users reach the download; others get the subscription dialog.
                if(subscribedToProduct()) {
                    downloadMediaItem()
                } else {
                    openSubRequiredDialog()
                }
            }
        }
        this.downloaded     = view.findViewById(R.id.downloaded)
        this.progressBar    = view.findViewById(R.id.progressBar)
        this.actionView     = view.findViewById(R.id.video_action)



        // An empty video_url still shows the download button, but with the no-download text;
        // tapping it then lands in the dialog branch of downloadMediaItem.
        when {
            currentVideo.video_url.isEmpty() ->  {
                download.visibility = View.VISIBLE
                this.downloaded.visibility   = View.INVISIBLE
                this.actionView.text     = getString(R.string.image_description_no_download)

            }
            isDownloaded -> {
                download.visibility = View.INVISIBLE
                this.downloaded.visibility   = View.VISIBLE
                this.actionView.text     = getString(R.string.video_detail_downloaded)
            }
            else -> {
                download.visibility = View.VISIBLE
                this.downloaded.visibility   = View.INVISIBLE
                this.actionView.text     = getString(R.string.video_detail_download)
            }
        }

        vocabulary = view.findViewById(R.id.video_vocabulary)
        // Taps are ignored when no vocabulary exists; the control is dimmed to 0.3 alpha to show
        // this.
        vocabulary.setOnClickListener{if(currentVideo.vocabulary_available) {
            startVocabularyGame()
        }}
        view.findViewById<LinearLayout>(R.id.vocabulary_control).alpha =  if(currentVideo.vocabulary_available) 1.0f else 0.3f

        var episodeTitle = currentVideo.episode_name
        // For example, with max_segment 3 and segment 2 the subtitle becomes the episode name, the
        // localized part word and 2.
        if(currentVideo.max_segment > 1) {
            episodeTitle = "${currentVideo.episode_name} ${context?.getString(R.string.video_part)} ${currentVideo.segment}"
        }

        view.findViewById<TextView>(R.id.video_subtitle).text = episodeTitle
        view.findViewById<TextView>(R.id.video_title).text = currentVideo.program_name

        val recyclerView = view.findViewById<RecyclerView>(R.id.comments_recycler_view)
        if (recyclerView is RecyclerView) {
            recyclerView.layoutManager = LinearLayoutManager(context)
        }

        // Hours are dropped: a duration of 3725 seconds gives 62 % 60 = 2 minutes and 5 seconds.
        val minutes = (currentVideo.duration / 60) % 60
        val seconds = currentVideo.duration % 60

        view.findViewById<TextView>(R.id.video_info).text =
                getString(R.string.video_info,currentVideo.country, currentVideo.difficulty_label, minutes, seconds)

        segmentationControl = view.findViewById(R.id.video_control)
        // Every tab change, including ones made in code, redraws through onSegmentationClick.
        segmentationControl.setOnCheckedChangeListener { group, checkedId ->
            onSegmentationClick()
        }
        return view
    }

    fun startVideo(){
        val activity = activity as MainActivity
        // Demo and tutorial items play without a subscription; other items send unsubscribed users
        // to the free videos list with the subscribe layout flag set.
        if(!activity.subscribedToProduct() && !currentVideo.is_demo && !currentVideo.is_tutorial) {
            Pridetra.showSubscribeLayout = true
            val title = getString(R.string.title_subscription_required)
            activity.openVideoListFragment(title,"", Pridetra.freeVideosUrl)
        } else {
            // Playback is handed to the listener only once caption data has a value; before that,
            // the tap does nothing.
            PridetraRepository.captionData.value?.let { listener!!.onVideoDetailInteraction(currentVideo, it) }
        }
    }

    /**
     * The host context must implement both listener interfaces, or attaching throws a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnVideoDetailInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnVideoInteractionListener")
        }
        if (context is OnCommentInteractionListener) {
            commentListener = context
        } else {
            throw RuntimeException("$context must implement OnFeaturedFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Downloads into the app's data directory, then stores the item with its local path and its
     * caption JSON so it can be found offline.
     */
    private fun downloadMediaItem() {
        if(currentVideo.video_url.isNotEmpty()) {
            download.visibility     = View.INVISIBLE
            progressBar.visibility  = View.VISIBLE
            val videoUrl = Uri.parse((currentVideo.video_url))
            val segments = videoUrl.pathSegments
            // Joins the second-to-last path segment with the text after the first dot of the last
            // one; for a path ending in 123/clip.mp4 this gives 123.mp4. The URL needs at least
            // two path segments.
            val fileName = segments[segments.lastIndex-1] + "." + segments[segments.lastIndex].substringAfter(".")
            val outputFile = File(requireContext().applicationInfo.dataDir, fileName)
            
            Fuel.download(currentVideo.video_url)
                .fileDestination { _, _ -> outputFile }
                .progress { readBytes, totalBytes ->
                    val progress = readBytes.toFloat() / totalBytes.toFloat() * 100
                    // The bar is touched only while the fragment is visible, since the download
                    // can outlive the screen.
                    if (isVisible) {
                        progressBar.progress = progress.toInt()
                    }
                }
                .response { result ->
                    progressBar.visibility = View.INVISIBLE
                    // A failed download is neither shown nor stored; the download button comes back.
                    if (result is Result.Failure) {
                        download.visibility = View.VISIBLE
                        return@response
                    }
                    downloaded.visibility = View.VISIBLE
                    // The text needs the fragment attached; the download is stored either way.
                    if (isAdded) actionView.text = getString(R.string.video_detail_downloaded)

                    // Save video details in realm
                    currentVideo.video_url = outputFile.canonicalPath
                    currentVideo.downloadDate = System.currentTimeMillis()/1000L
                    RealmHelper().addMediaItem(currentVideo)

                    val videoData = VideoData()
                    videoData.media_id = currentVideo.media_id
                    // Captions come from the repository's latest JSON, so they belong to whatever
                    // caption data was last loaded.
                    videoData.captionDataJson = PridetraRepository.captionDataJson

                    RealmHelper().addVideoData(videoData)
                }
        } else {
            // Reached when the item has no remote URL; the dialog is shown only while an activity
            // is present.
            val dialog = InformationDialog.newInstance()
            dialog.header = getString(R.string.download_unavailable)
            dialog.msg = getString(R.string.download_unavailable_text)
            activity?.supportFragmentManager?.let { dialog.show(it, getString(R.string.download_unavailable)) }
            actionView.text = getString(R.string.image_description_no_download)
        }

    }

    /**
     * Hands only the media id to the activity, which opens the vocabulary screen.
     */
    private fun startVocabularyGame() {
        activity?.let {
            (it as MainActivity).openVocabularyFragment(currentVideo.media_id)
        }
    }

    /**
     * Implemented by the host activity; it receives the item together with its loaded captions to
     * start playback.
     */
    interface OnVideoDetailInteractionListener {
        fun onVideoDetailInteraction(video: MediaItem, captions: CaptionData)
    }
    /**
     * Implemented by the host activity and passed into CommentsAdapter for comment taps.
     */
    interface OnCommentInteractionListener {
        fun onCommentInteraction(comment: Comment)
    }

    companion object {

        /**
         * Returns an empty fragment; video must be assigned before it is shown.
         */
        fun newInstance(): VideoFragment {
            return VideoFragment()
        }
    }
}
