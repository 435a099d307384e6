/*
 * Asks PridetraRepository to load one media item of the current product, then exposes the
 * repository's shared video LiveData.
 */
package com.pridetra.pridetra.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.repositories.PridetraRepository

class ItemViewModel : ViewModel() {

    private var item: LiveData<MediaItem>? = null

    fun getVideo(mediaId: Int) {
        PridetraRepository.getMediaItem(Pridetra.product.product_id, mediaId)
        // This holds the repository's own LiveData object. The no-argument getVideo() returns null
        // until this method has run.
        this.item = PridetraRepository.video
    }

    fun getVideo() : LiveData<MediaItem>? {
        return item
    }
}
