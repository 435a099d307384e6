/*
 * Lists downloaded MediaItem entries with a thumbnail, a title and a duration line. On a tap it
 * loads the stored caption data for that media and passes both to an optional listener. Binding
 * reads only the MediaItem. The click path creates a RealmHelper, looks up the video data by
 * media_id, deserializes its caption JSON with CaptionData.Deserializer, and then calls the
 * listener. setVideos replaces only the list reference and does not notify the RecyclerView.
 */
package com.pridetra.pridetra.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.CaptionData
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.utils.RealmHelper
import com.pridetra.pridetra.workers.DownloadsFragment

class DownloadsAdapter(private val mListener: DownloadsFragment.OnDownloadsInteractionListener?) :
    RecyclerView.Adapter<DownloadsAdapter.ViewHolder>() {

    internal var videos: List<MediaItem> = ArrayList()

    fun setVideos(videos: List<MediaItem>) {
        this.videos = videos
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.downloaded_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = videos[position]

        Glide.with(holder.mView).load(item.img_medium_url).into(holder.mImageView)

        var title = item.episode_name
        // The part label is added only for items with more than one segment. For example,
        // max_segment 3 and segment 2 give the episode name followed by the video_part string and
        // "2".
        if (item.max_segment > 1) {
            title += " " + holder.mView.context.getString(R.string.video_part) + " " + item.segment
        }

        holder.mTitleTextView.text = item.program_name + ": " + title

        // duration is treated as seconds. For example, 3725 gives min = 62 % 60 = 2 and sec = 5,
        // so whole hours are left out of the shown text.
        val min = item.duration / 60 % 60
        val sec = item.duration % 60
        // The language name comes from the application-wide Pridetra.product at bind time, not
        // from the item, so every row shows the same language name.
        holder.mInfoTextView.text = holder.mView.context.getString(
            R.string.video_download_info,
            min,
            sec,
            Pridetra.product.product_lang_name
        )

        holder.mView.tag = item
        holder.mView.setOnClickListener(mOnClickListener)
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    private val mOnClickListener = View.OnClickListener { view ->

        val item = view.tag as MediaItem

        val realmHelper = RealmHelper()
        val videoData = realmHelper.getVideoData(item.media_id)
        // When no video data is stored for this media_id, the tap ends here and the listener is
        // not called.
        if (videoData != null) {
            val deserializer = CaptionData.Deserializer()
            val data = deserializer.deserialize(videoData.captionDataJson)

            mListener?.onDownloadsInteraction(item, data)
        }
    }


    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val mTitleTextView: TextView
        val mImageView: ImageView
        val mInfoTextView: TextView

        init {
            mTitleTextView = mView.findViewById(R.id.downloaded_item_title)
            mImageView = mView.findViewById(R.id.downloaded_item_image)
            mInfoTextView = mView.findViewById(R.id.downloaded_item_info)
        }

        override fun toString(): String {
            return super.toString() + " '" + mTitleTextView.text + "'"
        }
    }
}
