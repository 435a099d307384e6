/*
 * Loads media items for a URL through PridetraRepository, publishes them as LiveData, and then
 * runs the caller's callback.
 */
package com.pridetra.pridetra.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.repositories.PridetraRepository

class VideoListModel: ViewModel() {

    var videos = MutableLiveData<List<MediaItem>>()

    fun getVideos(url: String, productId: Int, callback: () -> Unit) {

        PridetraRepository.getVideos(url) {
            // The list is set before the callback runs, so the callback already sees the new
            // value.
            videos.value = it
            callback()
        }
    }
}
