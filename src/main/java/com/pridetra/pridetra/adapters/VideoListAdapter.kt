/*
 * Binds media items to video cards that show a cover image, a title, episode info, a duration, a
 * watched marker and a background colour taken from the item. setVideos swaps in a new list and,
 * when that list is empty, asks MainActivity to show its no-connection screen. Each bound card
 * carries a Pair of its item and position as its tag, and one shared click listener reads that
 * pair back and forwards it to the optional AdapterListener.
 */
package com.pridetra.pridetra.adapters

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pridetra.pridetra.R
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.workers.MainActivity

class VideoListAdapter(val context: MainActivity, private val listener: AdapterListener?) : RecyclerView.Adapter<VideoListAdapter.ViewHolder>() {

    private var videos: List<MediaItem> = ArrayList()
    private var videoView: ImageView? = null
    private val TAG = "VideoListAdapter"

    fun setVideos(videos: List<MediaItem>) {
        this.videos = videos
        if (videos.size == 0)
            context.openNoConnectionFragment()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_item, parent, false)

        videoView = view.findViewById(R.id.video_image)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = videos[position]

        Glide.with(holder.mView)
                .load(item.img_cover_url)
                .into(holder.imageView)

        holder.imageView.clipToOutline = true

        holder.titleTextView.text = item.program_name

        var subInfo = item.episode_name

        // Only multi-part videos get the part label. For example, with max_segment 3 and segment
        // 2, the video_part string and "2" are added after the episode name.
        if (item.max_segment > 1)
            subInfo = "${subInfo} ${context.getString(R.string.video_part)} ${item.segment}"

        holder.subtitleTextView.text = subInfo

        // The marker is hidden first because holders are recycled, so a card reused from a watched
        // video would otherwise keep showing it.
        holder.watchedCharmView.visibility = View.GONE

        // Color.parseColor throws IllegalArgumentException on a malformed value. The exception is
        // only logged, and the view keeps the background it already had.
        try {
            holder.videoView.setBackgroundColor(Color.parseColor("#${item.primary_color}"))
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "Color wrong :#${item.primary_color}")
        }

        if (item.last_watched > 0)
            holder.watchedCharmView.visibility = View.VISIBLE

        // For a whole-number duration in seconds, 3725 gives 62 rem 60 = 2 minutes and 5 seconds,
        // so full hours do not appear.
        val minutes = (item.duration / 60).rem(60)
        val seconds = item.duration.rem(60)

        holder.infoTextView.text = holder.mView.context.getString(R.string.video_info, item.country, item.difficulty_label, minutes, seconds)


        with(holder.mView) {
            tag = Pair(item, position)
            setOnClickListener(onClickListener)
        }
    }

    override fun getItemCount(): Int = videos.size

    inner class ViewHolder(  val mView: View) : RecyclerView.ViewHolder(mView) {
        val titleTextView: TextView = mView.findViewById(R.id.item_title)
        val subtitleTextView: TextView = mView.findViewById(R.id.item_subtitle)
        val imageView: ImageView = mView.findViewById(R.id.video_image)
        val infoTextView: TextView = mView.findViewById(R.id.item_info)
        val watchedCharmView: TextView = mView.findViewById(R.id.watched_charm)
        val videoView: ImageView = mView.findViewById(R.id.video_image)

        override fun toString(): String {
            return super.toString() + " '" + titleTextView.text + "'"
        }
    }

    private val onClickListener = View.OnClickListener { view ->
        val item = view.tag as? Pair<*,*>
        val video = item?.first as? MediaItem
        val position = item?.second as? Int
        // Tags that are not a Pair of MediaItem and Int are ignored, and when the listener is null
        // a click does nothing.
        if (video != null && position != null)
            listener?.adapterInteraction(video, position)

    }

    interface AdapterListener {
        fun adapterInteraction(video: MediaItem, position: Int)
    }
}
